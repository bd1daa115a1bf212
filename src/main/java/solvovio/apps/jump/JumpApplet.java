/*
 * Finds a server base URL, "pod/" under a ping URL, by racing two probes, and as a standalone
 * applet opens a page beneath it. runTests forks thread 1, which pings host:port directly and
 * forks thread 2; thread 2 waits briefly, then reads a forwarder path from a config file and pings
 * through it. Both threads report into the shared podUrl field under the instance monitor, where
 * thread 1 always wins. finished counts completed probes, and runTests waits for a result or both
 * finishes. waitFor adds timer threads that wake waiters at a deadline.
 */
package solvovio.apps.jump;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;

import solvovio.debuglog.DebugLog;

public class JumpApplet extends Applet implements Runnable {

    private static long seed;
    private static String seedText;
    /**
     * Static and incremented in init, so each applet instance in this class loader gets the next
     * number as instanceId.
     */
    private static int instanceCount;
    static {
        seed = new Random().nextInt() &0xFFFFFFFFL;
        seedText = Long.toString(seed, 36);
    }

    private void logLine(String line) {
        System.err.println("*Jump."+instanceId+"  "+line);
    }

    DebugLog debugLog;

    private URL codeBase;
    private String instanceId;
    private String pwuid;
    private int port;

    private URL podBase;

    private Label statusLabel;
    /**
     * Captured at construction and sent as time0 in the opened URL.
     */
    private long startTime = System.currentTimeMillis();

    public void init() {
        instanceId = String.valueOf(++instanceCount);
        debugLog = new DebugLog(this);
        pwuid = getParameter("pwuid");
        // An explicit pwuid parameter wins; otherwise prefix_seedText_instanceId is built. Without
        // either, pwuid stays null and no query is added.
        if (pwuid == null) {
            String pwuidPrefix = getParameter("pwuidPrefix");
            if (pwuidPrefix != null) {
                pwuid = pwuidPrefix+"_"+seedText+"_"+instanceId;
            }
        }
        // A missing or bad pw.port leaves port at 0, which start reports as "Bad pw.port
        // parameter".
        try {
            port = Integer.parseInt(getParameter("pw.port"));
        } catch (Exception e) {
            debugLog.log("bad pw.port, "+e);
        }
        String hello = getParameter("hello");
        if (hello != null) {
            logLine(hello);
        }
        codeBase = getCodeBase();
        setLayout(new BorderLayout());
        statusLabel = new Label("", Label.CENTER);
        add(BorderLayout.CENTER, statusLabel);
    }

    public void start() {
        String reason = null;
        final String eName = getParameter("pw.eName");
        String url = getParameter("url");
        String target = getParameter("target");
        String bye = getParameter("bye");

        debugLog.log("start()");
        if (port <= 0) {
            reason = "Bad pw.port parameter";
        } else if (eName == null) {
            reason = "Missing pw.eName parameter";
        } else if (podBase == null) {
            logLine("start "+eName+" "+port+" "+codeBase);
            statusLabel.setText("Contacting server...");
            // runTests keeps its thread state in the helper's own fields, so a fresh instance is
            // used; this applet supplies the code base.
            podBase = (new JumpApplet()).runTests(this, port, false);
            if (podBase == null) {
                reason = "Unable to contact server";
            }
        }

        // Example: eName "ev", url "page.html" and pwuid "p_k3_1" give
        // "ev/page.html?pwuid=p_k3_1&time0=<startTime>", resolved against podBase; a url that
        // already has "?" gets "&".
        if (reason == null && url != null) {
            // open the url
            StringBuffer spec = new StringBuffer(50);
            spec.append(eName);
            if (!url.startsWith("/")) spec.append("/");
            spec.append(url);
            char sep = (url.indexOf('?') < 0) ? '?' : '&';
            if (pwuid != null) {
                spec.append(sep).append("pwuid=").append(pwuid);
                spec.append('&').append("time0=").append(startTime);
            }
            try {
                url = spec.toString();
                URL abs = new URL(podBase, url);
                debugLog.log("showDoc "+abs);
                if (target == null) target = "_self";
                logLine(target+"  "+abs);
                getAppletContext().showDocument(abs, target);
            } catch (IOException x) {
                reason = "Bad URL";
            }
        }
        debugLog.log("done "+reason);
        // A failure reason replaces any bye text in the status label.
        if (reason != null) {
            bye = reason;
            logLine(reason);
        }
        if (bye != null) {
            statusLabel.setText(bye);
        }
    }

    public void stop() {
        debugLog.log("stop");
    }

    /**
     * Times super.removeNotify and logs the duration even when it throws.
     */
    public void removeNotify() {
        long time0 = 0;
        long time1 = 0;
        try {
            time0 = System.currentTimeMillis();
            super.removeNotify();
        } finally {
            time1 = System.currentTimeMillis();
            logLine("remove took "+(time1-time0));
        }
    }

    public String toString() {
        String myHash = Integer.toHexString(hashCode());
        return (forApplet == null) ?
            "JumpApplet@"+myHash+" from "+getDocumentBase() :
            "JumpApplet helper@"+myHash+" for @"+Integer.toHexString(forApplet.hashCode());
    }

    private Applet forApplet;
    private boolean force;
    private URL podUrl;
    private String forwarder;
    private int threadCount;
    private int finished;
    private long deadline;

    private void fork() {
        debugLog.log("fork()");
        (new Thread(this)).start();
    }

    private String readProperty(String key, InputStream in) throws IOException {
        debugLog.log("reading for "+key);
        Properties p = new Properties();
        p.load(new BufferedInputStream(in));
        String value = p.getProperty(key);
        debugLog.log(key+"="+value);
        return value;
    }

    /**
     * Synchronized, so wait releases the monitor for the probe threads. The loop ends once podUrl
     * is set, or only when both probes finish if forceBoth is true; null means neither succeeded.
     */
    public synchronized URL runTests(Applet app, int portNum, boolean forceBoth) {
        forApplet = app;
        codeBase = app.getCodeBase();
        port = portNum;
        force = forceBoth;
        debugLog = new DebugLog(this);
        finished = 0;
        threadCount = 0;
        fork();

        // spin until we win or the losers are eliminated
        while ((podUrl == null || force) && finished < 2) {
            try {
                wait();
            } catch (InterruptedException x) {}
        }
        debugLog.log("runTests() completed");
        return podUrl;
    }

    public String getForwarder() {
        return forwarder;
    }

    /**
     * Caller must hold the monitor. Only when no probe has finished, it sets a deadline and forks
     * a timer thread, then waits until a probe finishes or the deadline passes.
     */
    private void waitFor(int millis) {
        if (finished == 0) {
            deadline = System.currentTimeMillis()+millis;
            debugLog.log("waiting "+millis);
            fork();
            while (finished == 0 && System.currentTimeMillis() < deadline) {
                try {
                    wait();
                } catch (InterruptedException x) {}
            }
            debugLog.log("done waiting");
        }
    }

    /**
     * Thread roles follow start order. Thread 1 pings host:port and forks 2. Thread 2 waits up to
     * 250 ms for 1, then tries the forwarder named in solvovio.rpc.config. Threads 3 and later
     * are timers that wake waiters at the deadline; a timer exits once a later fork bumps
     * threadCount.
     */
    public void run() {
        // Roles come from start order. A later fork raises threadCount, and a waiting timer sees
        // the change and exits.
        int instance = ++threadCount;
        if (instance > 2) {
            // wait to be cancelled
            for (;;) {
                if (instance != threadCount) {
                    // cancelled
                    debugLog.log("thread "+instance+" cancelled");
                    return;
                }
                // The timer sleeps until the deadline, then notifies all waiters so waitFor can
                // stop waiting.
                long delay = deadline-System.currentTimeMillis();
                if (delay <= 0) {
                    synchronized(this) {
                        notifyAll();
                    }
                    debugLog.log("thread "+instance+" done");
                    return;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException x) {}
            }
        }
        if (instance == 2) {
            // wait for deadline or until thread 1 completed
            synchronized(this) {
                waitFor(250);
            }
        }
        InputStream pingIn = null;
        URL podUrl = null;
        try {
            String host = codeBase.getHost();
            URL pingUrl = null;
            if (instance == 1) {
                fork();
                pingUrl = new URL("http", host, port, "/ping");
                debugLog.log("try "+pingUrl);
                // non-1.0.2 Microsoft VMs get a few retries with "Connection: Close"
                boolean msVmNot102 = false;
                try {
                    String vendor = System.getProperty("java.vendor", "");
                    String javaVersion = System.getProperty("java.version", "");
                    msVmNot102 =
                        (vendor.indexOf("Microsoft") >= 0) && !javaVersion.equals("1.0.2");
                }catch (Throwable t) {
                }

                // If all four attempts fail, pingIn stays null and thread 1 finishes with no
                // result.
                if (msVmNot102) {
                    boolean connected = false;
                    for (int i=0; i<4 && !connected; i++)
                        try {
                            URLConnection con = pingUrl.openConnection();
                            con.setRequestProperty("Connection", "Close");
                            pingIn = con.getInputStream();
                            connected = true;
                        } catch (IOException x) {
                            debugLog.log("bb45! "+x);
                        }
                } else {
                    pingIn = pingUrl.openStream();
                }
            } else if (force || this.podUrl == null) {
                // search for podUrl using solvovio.rpc.config
                URL cfgUrl = new URL(codeBase, "../solvovio.rpc.config");
                debugLog.log("try "+cfgUrl);
                InputStream cfgIn = cfgUrl.openStream();
                try {
                    forwarder = readProperty("forwarder", cfgIn);
                } finally {
                    cfgIn.close();
                }
                if (forwarder != null) {
                    cfgUrl = new URL(codeBase, forwarder+"/ping");
                    // keep the code base host with the forwarder's protocol and port
                    pingUrl = new URL(cfgUrl.getProtocol(), host, cfgUrl.getPort(), cfgUrl.getFile());
                    if (force || this.podUrl == null) {
                        debugLog.log("try "+pingUrl);
                        URLConnection con = pingUrl.openConnection();
                        con.setUseCaches(false);
                        pingIn = con.getInputStream();
                    }
                }
            }
            if (pingIn != null && readProperty("version", pingIn) != null) {
                podUrl = new URL(pingUrl, "pod/");
            }
        } catch (IOException x) {
            debugLog.log("thread "+instance+" error: "+x);
        }
        synchronized(this) {
            debugLog.log("thread "+instance+" podURL="+podUrl);
            if (podUrl != null) {
                if (instance == 2) {
                    // give #1 a chance to succeed
                    waitFor(100);
                }
                // Thread 1 always stores its result, overriding thread 2; thread 2 stores only
                // when nothing is set yet.
                if (instance != 1 && this.podUrl != null) {
                    debugLog.log("thread "+instance+" loses");
                } else {
                    debugLog.log("thread "+instance+" wins");
                    this.podUrl = podUrl;
                }
            }
            // Counts each finished probe thread, with or without a result; timers never count.
            // notifyAll wakes runTests and any waitFor.
            finished++;
            notifyAll();
        }
        // Closed after the monitor is released, so closing cannot hold up the waiting threads.
        if (pingIn != null) {
            try {
                pingIn.close();
            } catch (IOException x) {
                debugLog.log("thread "+instance+" error closing: "+x);
            }
        }
    }
}
