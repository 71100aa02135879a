package itcp.com.renhold;

import java.io.File;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the backend stand-in for the test run, in a process of its own (Robolectric changes the
 * test JVM's security providers, which a server in it would then use). One already listening on
 * the port, started by hand, is used as it is.
 */
public class BackendListener extends RunListener {

    private Process backend;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        backend = new ProcessBuilder(java, "-cp", "target/test-classes", "backend.Backend", "target/backend/server.p12")
                .redirectErrorStream(true).redirectOutput(new File("target/backend/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the backend stand-in did not start");
    }

    @Override
    public void testRunFinished(Result result) {
        backend.destroy();
    }
}
