/*
 * Stand-in for a browser with the Java plug-in: runs one applet in a Frame with the given
 * parameters, and prints each showDocument on standard output.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletHost extends WindowAdapter implements AppletStub, AppletContext {

    private Applet applet;
    private URL base;
    private Hashtable params;
    private Frame frame;
    private boolean active;

    /**
     * args: the applet's class name, the page's base URL, then name=value parameters.
     */
    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        new AppletHost(applet, new URL(args[1]), parameters(args, 2));
    }

    /**
     * The applet parameters given as name=value in args, from args[first] on.
     */
    public static Hashtable parameters(String[] args, int first) {
        Hashtable params = new Hashtable();
        for (int i=first; i<args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq+1));
        }
        return params;
    }

    public AppletHost(Applet applet, URL base, Hashtable params) {
        this.applet = applet;
        this.base = base;
        this.params = params;
        applet.setStub(this);
        frame = new Frame(applet.getClass().getName());
        frame.addWindowListener(this);
        frame.add(applet);
        frame.setSize(400, 100);
        frame.setVisible(true);
        applet.init();
        applet.validate();
        active = true;
        applet.start();
    }

    /**
     * Leaves the page: the applet is stopped, destroyed and taken off the frame.
     */
    public void windowClosing(WindowEvent e) {
        active = false;
        applet.stop();
        applet.destroy();
        frame.remove(applet);
        frame.dispose();
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return base;
    }

    /**
     * The code base always equals the document base here; a browser takes it from the applet tag's
     * codebase, which can differ.
     */
    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return (String) params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument "+target+" "+url);
        // A browser replaces the page; here a _self target closes the frame at once, stopping and
        // destroying the applet, and other targets are only printed.
        if (target.equals("_self")) {
            windowClosing(null);
        }
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    /**
     * Gives null here, where a browser gives an enumeration of the page's applets.
     */
    public Enumeration getApplets() {
        return null;
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }
}
