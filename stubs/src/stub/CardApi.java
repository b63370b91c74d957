package stub;

/**
 * The stand-in's endpoints for bank cards and feedback.
 */
class CardApi {

    static void register(StubServer server) {
    }
}
