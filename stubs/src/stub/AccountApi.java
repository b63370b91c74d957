package stub;

/**
 * The stand-in's endpoints for register, log in, reset the password, the device and the real name.
 */
class AccountApi {

    static void register(StubServer server) {
    }
}
