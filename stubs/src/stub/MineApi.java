package stub;

/**
 * The stand-in's endpoints for my tasks, my favourites and recruit posts.
 */
class MineApi {

    static void register(StubServer server) {
    }
}
