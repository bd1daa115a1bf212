package solvovio.apps.jump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.util.regex.Pattern;

import org.junit.Test;

import solvovio.apps.PodTestCase;

public class JumpAppletTest extends PodTestCase {

    @Test
    public void runTestsFindsThePodThroughTheForwarder() throws Exception {
        int port = startPod("/fwd");
        Applet page = host(new Applet(), port);
        JumpApplet jump = new JumpApplet();
        // The port passed to runTests is fresh and unused, so the lookup can only succeed through
        // /fwd on the pod's port; the ""+ turns a null result into "null", which the assertion
        // message then shows.
        assertEquals("http://127.0.0.1:"+port+"/fwd/pod/", ""+jump.runTests(page, freePort(), false));
        assertEquals("/fwd", jump.getForwarder());
        // with force, both are tried and the direct one wins
        assertEquals("http://127.0.0.1:"+port+"/pod/", ""+new JumpApplet().runTests(page, port, true));
    }

    @Test
    public void jumpShowsThePageUnderThePod() throws Exception {
        int port = startPod(null);
        JumpApplet jump = host(new JumpApplet(), port, "pw.port="+port, "pw.eName=demo", "url=index.html",
            "pwuidPrefix=p7", "bye=Bye");
        // With (?m), ^ and $ match at line ends, so the whole printed showDocument line must
        // match, with target _self.
        assertTrue(printed(), Pattern.compile("(?m)^showDocument _self http://127\\.0\\.0\\.1:"+port
            +"/pod/demo/index\\.html\\?pwuid=p7_\\w+_\\d+&time0=\\d+$").matcher(printed()).find());
        // The label is read after showDocument with target _self has closed the host frame.
        assertEquals("Bye", label(jump));
    }

    @Test
    public void jumpFailuresShowTheReason() throws Exception {
        int dead = freePort();
        // "x" is not a number, so the port cannot be parsed.
        assertEquals("Bad pw.port parameter",
            label(host(new JumpApplet(), dead, "pw.port=x", "pw.eName=demo", "url=index.html")));
        assertEquals("Missing pw.eName parameter",
            label(host(new JumpApplet(), dead, "pw.port="+dead, "url=index.html")));
        // Both parameters are valid, but nothing listens on the dead port.
        assertEquals("Unable to contact server",
            label(host(new JumpApplet(), dead, "pw.port="+dead, "pw.eName=demo", "url=index.html", "bye=Bye")));
        // No failing case redirects the page.
        assertFalse(printed().contains("showDocument"));
    }
}
