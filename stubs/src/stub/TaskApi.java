package stub;

/**
 * The stand-in's endpoints for a task's details, applying, the real-name gate and favourites.
 */
class TaskApi {

    static void register(StubServer server) {
    }
}
