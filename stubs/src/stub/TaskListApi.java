package stub;

/**
 * The stand-in's endpoints for the task lists (screenTask).
 */
class TaskListApi {

    static void register(StubServer server) {
    }
}
