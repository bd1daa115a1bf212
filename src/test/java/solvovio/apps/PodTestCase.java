package solvovio.apps;

import java.applet.Applet;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import browser.AppletHost;
import pod.PodServer;

/**
 * Runs applets in the browser stand-in against the pod server stand-in, keeping what they print.
 */
public abstract class PodTestCase {

    private PrintStream stdout;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capturePrinted() {
        stdout = System.out;
        // Each byte goes to both the saved stream and the buffer; autoflush is on, so println
        // output reaches the console as it is written.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                stdout.write(b);
                printed.write(b);
            }
        }, true));
    }

    @After
    public void restorePrinted() {
        System.setOut(stdout);
    }

    protected String printed() {
        return printed.toString();
    }

    protected static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The socket is closed before its port is returned, so nothing listens there: callers
        // either bind the pod to it or use it as a dead port that refuses connections.
        socket.close();
        return socket.getLocalPort();
    }

    protected static int startPod(String forwarder) throws IOException {
        int port = freePort();
        PodServer pod = new PodServer(port, forwarder);
        pod.setDaemon(true);
        pod.start();
        return port;
    }

    /**
     * Runs the applet on a page under the code base http://127.0.0.1:port/applets/.
     */
    protected static <T extends Applet> T host(T applet, int port, String... params) throws IOException {
        // Each param must hold an '='; parameters(params, 0) cuts at indexOf('='), so a param
        // without one throws StringIndexOutOfBoundsException. The AppletHost constructor runs init
        // and start before returning.
        new AppletHost(applet, new URL("http://127.0.0.1:"+port+"/applets/"), AppletHost.parameters(params, 0));
        return applet;
    }

    protected static String label(Applet applet) {
        // A ClassCastException follows if the applet's first component is not a Label.
        return ((Label) applet.getComponent(0)).getText();
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about 10 seconds, then returns quietly; a timeout
        // shows only in the caller's later asserts.
        for (int i=0; i<100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
