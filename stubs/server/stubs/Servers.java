/*
 * Starts every stand-in server on the loopback harness (StubServer) with each part's handlers, for
 * the start command and the tests that reach a server.
 */
package stubs;

public final class Servers {
    private static boolean started;

    private Servers() {}

    public static synchronized StubServer startAll() {
        StubServer https = StubServer.https();
        if (!started) {
            started = true;
            StemServers.register(https);
            AiServers.register(https);
            MusicServers.install(https);
            SupportServers.register(https);
        }
        return https;
    }
}
