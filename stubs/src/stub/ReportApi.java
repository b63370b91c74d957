package stub;

/**
 * The stand-in's endpoints for child tasks, progress reports and their history.
 */
class ReportApi {

    static void register(StubServer server) {
    }
}
