/*
 * Probes a server from the browser and reports the result to the page. init reads the applet
 * parameters and builds a per-instance id. start launches one worker thread. Its run method asks a
 * JumpApplet helper for a pod URL while a second thread, running the same run method, does an echo
 * exchange over a raw socket. The worker then reads module versions, picks a transport code, times
 * a copy test on the 1.0.2 Microsoft VM, sets ready, and passes getURL's result to a page
 * JavaScript method when jsMethod is set.
 */
package solvovio.apps.aud;

import com.ms.util.SystemVersionManager;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

import netscape.javascript.JSObject;

import solvovio.apps.jump.JumpApplet;
import solvovio.client.Module;
import solvovio.debuglog.DebugLog;

public class CheckApplet extends Applet implements Runnable{
    /**
     * Filled once in the static block from system properties; if anything there throws, the flags
     * not yet set stay false and msjvmBuild stays null.
     */
    private static boolean isMicrosoftVm, isMsJvm102, isNetscape, isOldNetscape;
    private static String msjvmBuild;
    static final boolean oldNetscape;
    static {
        try {
            String vmVendor = System.getProperty("java.vendor");
            String vmVersion = System.getProperty("java.version");
            isMicrosoftVm = vmVendor.startsWith("Microsoft");
            isNetscape = vmVendor.startsWith("Netscape");
            if (isMicrosoftVm) {
                isMsJvm102 = "1.0.2".equals(vmVersion);
                msjvmBuild = SystemVersionManager.getVMVersion().getProperty("BuildIncrement");
            }
            if (isNetscape) {
                String browserVersion = System.getProperty("browser.version");
                // compareTo is a string comparison, so "3.04" sorts below "4" and counts as old,
                // while "4.5" does not.
                isOldNetscape = (browserVersion != null) && browserVersion.compareTo("4")<0;
            }
        } catch (Throwable ignore) {
        }
        // Copied after the try so the final field is assigned exactly once, whether or not the
        // block above threw.
        oldNetscape = isOldNetscape;
        // Only on Netscape below version 4: loads the three helper classes and calls isReady and
        // getURL once on a throwaway instance, ignoring every failure. On an instance that never
        // ran init, failurePage is null, so getURL gives the query alone.
        if(oldNetscape) {
            try {
                Class.forName("solvovio.apps.jump.JumpApplet");
                Class.forName("solvovio.client.Module");
                Class.forName("solvovio.debuglog.DebugLog");
            } catch (ClassNotFoundException e) {
            }
            CheckApplet dummy = new CheckApplet();
            try {
                dummy.isReady();
            } catch (Exception e2) {
            }
            try {
                dummy.getURL();
            } catch (Exception e) {
            }
        }
    }

    
    DebugLog debugLog;
    private URL codeBase;
    private String pwuid, pwPortText;
    private String eName, successPage, failurePage;
    private String successMsg, failureMsg;
    private String jsMethod;
    private String host;
    private int pwPort;

    private boolean echoOk = false;
    private boolean jitEnabled = false;
    private boolean ready = false;

    private static long seed;
    private static String seedText;
    private static Object lock;
    /**
     * Shared by all instances of the class; incremented under lock so each init gets a distinct
     * number, starting at 1.
     */
    private static int counter;
    private static int nextCounter() {
        synchronized(lock) {
            return ++counter;
        }
    }

    private Object jsWindow;
    private Label statusLabel = new Label("Initializing ...");

    /**
     * Passes one string to the page function named by jsMethod; init calls it with an empty string
     * right after getting the window, and run calls it with getURL's result once all checks
     * finish.
     */
    private void callJs(String methodArgs) {
        debugLog.log("jsCall: "+jsMethod+"(\""+methodArgs+"\")");
        String[] args = {methodArgs};
        JSObject win = (JSObject) jsWindow;
        win.call(jsMethod, args);
    }

    public void init() {
        debugLog = new DebugLog(this);
        String vid = getParameter("vid");
        // Example: vid "abc", seedText "k3f9" and the first instance give "abc_k3f9_1"; an absent
        // vid parameter makes the id start with "null_".
        pwuid = vid+"_"+seedText+"_"+nextCounter();
        pwPortText = getParameter("pw.port");
        eName = getParameter("pw.eName");
        successPage = getParameter("success");
        failurePage = getParameter("failure");
        successMsg = getParameter("successMsg");
        failureMsg = getParameter("failureMsg");
        jsMethod = getParameter("jsMethod");
        codeBase = getCodeBase();
        host = codeBase.getHost();
        debugLog.log(host+":"+pwPortText+" "+eName+" "+pwuid);
        // A missing or non-numeric pw.port becomes -1, which makes run skip both the echo test and
        // the JumpApplet probe.
        try {
            pwPort = Integer.parseInt(pwPortText);
        } catch (Exception e) {
            debugLog.log("bad port: "+e);
            pwPort = -1;
        }
        setBackground(Color.white);
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, statusLabel);
        if (jsMethod != null) {
            try {
                jsWindow = JSObject.getWindow(this);
                callJs("");
            } catch (Exception e) {
                String err = "No jsWindow: "+e;
                System.err.println("*** "+err);
                debugLog.log(err);
            }
        }
    }

    private Thread worker;
    private URL podUrl;
    private int mediaVersion, captureVersion, browserUpdateVersion;
    private String transport;

    /**
     * Synchronized with the null check so only one worker is ever created; worker is never reset,
     * so a later start after stop launches nothing new.
     */
    public synchronized void start() {
        debugLog.log("start()");
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
            debugLog.log("worker.start()");
        }
    }

    public void stop() {
        debugLog.log("stop()");
    }

    public void run() {
        // Both the worker and the echo thread it forks run this method; comparing against worker
        // tells their roles apart.
        if (worker == Thread.currentThread()) {
            debugLog.log("run()");
            statusLabel.setText("Contacting server at "+host+":"+pwPort+" ...");
            Thread echo = null;
            if (pwPort > 0) {
                // start concurrent echo test
                echo = new Thread(this);
                echo.start();
                JumpApplet jump = new JumpApplet();
                // Blocks until the helper finds a pod URL or both of its probe threads finish;
                // null means neither found one.
                podUrl = jump.runTests(this, pwPort, false);
                // The forwarder name stays the transport value only when the echo test failed and
                // no pod URL was found.
                transport = jump.getForwarder();
                debugLog.log("podURL "+podUrl);
                debugLog.log("forwarder "+transport);
            }
            // Each version is -1 when the module is absent or the lookup throws.
            mediaVersion = moduleVersion("media");
            captureVersion = moduleVersion("capture");
            browserUpdateVersion = moduleVersion("browserupdate");

            // Gives the echo test up to a second more; a port that drops packets must not hold
            // up the result until the connect times out.
            if (echo != null) {
                try {echo.join(1000);} catch (InterruptedException x) {}
            }
            if (echoOk) {
                transport = "D";
            } else if (podUrl != null) {
                int port = podUrl.getPort();
                transport = (port >= 0 && port != 80) ? "T" : "F";
            }
            
            if (isMsJvm102) {
                statusLabel.setText("Checking for Java JIT compiler...");
                jitEnabled = testJit();
            }

            // Set before callJs so a page that polls isReady after the callback sees the final
            // values that getURL reports.
            ready = true;
            String message = (podUrl != null) ? successMsg : failureMsg;
            // With no message parameter the label shows the pod URL, or "null" when none was
            // found.
            statusLabel.setText((message != null) ? message : ""+podUrl);
            if (jsMethod != null) {
                callJs(getURL());
            }
        } else {
            // Echo thread: its result lands in echoOk, which the worker reads after the join; if
            // the join timed out the field is still false.
            echoOk = echoTest(host, pwPort);
        }
    }

    private int moduleVersion(String name) {
        int version = -1;
        try {
            Module moduleObj = Module.getModule(name);
            if (moduleObj != null) {
                version = moduleObj.getVersion();
            }
        } catch (Throwable x) {
            debugLog.log("moduleVersion(\""+name+"\") caught "+x);
        }
        debugLog.log(name+" version "+version);
        return version;
    }

    public boolean booleanValue() {
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public String getURL() {
        String url = (podUrl == null) ?
            (failurePage != null ? failurePage : "") :
            podUrl+eName+"/"+successPage;
        String sep = (url.indexOf("?") < 0) ? "?" : "&";
        url += sep+"pwuid="+pwuid+
            "&transport="+(transport != null ? transport : "")+
            "&JIT="+(jitEnabled ? "T" : "F")+
            "&media="+mediaVersion+
            "&capture="+captureVersion+
        	"&browserupdate="+browserUpdateVersion;

        return (msjvmBuild == null) ? url : url+"&msjvm="+msjvmBuild;
    }

    /**
     * Sends an HTTP/1.0 GET /echo with a short body, reads until the server closes the stream, and
     * returns true only when the reply ends with that body; any exception gives false.
     */
    private boolean echoTest(String host, int port) {
        boolean rval = false;
        try {
            Socket sock = new Socket(host, port);
            debugLog.log("socket open "+host+":"+port);
            try {
                String body = "<Test\0>";
                OutputStream out = sock.getOutputStream();
                String req = "GET /echo HTTP/1.0\r\nContent-length: "+body.length()+"\r\n\r\n"+body;
                byte[] data = new byte[req.length()];
                // This getBytes form keeps the low byte of each char; the request is ASCII plus
                // one NUL, so the byte count matches req.length() and the declared Content-length.
                // The same array is reused as the read buffer.
                req.getBytes(0, data.length, data, 0);
                out.write(data);
                out.flush();
                debugLog.log("socket write");
                InputStream in = sock.getInputStream();
                StringBuffer reply = new StringBuffer();
                for (;;) {
                    int nin = in.read(data);
                    if (nin < 0) {
                        break;
                    }
                    // A high byte of 0 maps each byte to the char of the same value, so the body
                    // comparison works byte for byte.
                    String rep = new String(data, 0, 0, nin);
                    debugLog.logSafely("socket read \"", rep, "\"");
                    reply.append(rep);
                }
                rval = reply.toString().endsWith(body);
            } finally {
                sock.close();
            }
        } catch (Exception x) {
        }
        return rval;
    }

    private static final int SAMPLE_SIZE = 10000;
    private static final int INITIAL_REPS = 4;
    private static final int MIN_TICKS = 5;
    private static final float RATIO_THRESHOLD = 6.5f;
    private static final float RATIO_MARGIN = 1.5f;
    private static final int RETRY_LIMIT = 5;

    /**
     * Compares the time per repetition of System.arraycopy with an element-by-element loop over
     * 10000 longs. A loop/copy ratio below 6.5 returns true. Ratios from 5.0 to 8.0 are measured
     * again up to five times, and after that the last ratio decides. The outer for runs only once.
     */
    private boolean testJit() {
        int i;
        long firstEpoch;
        for (;;) {
            long quantum, minTime;
            long[] src = new long[SAMPLE_SIZE];
            long[] dst = new long[SAMPLE_SIZE];
            quantum = calibrate(src, dst);
            // Each timed run must span at least five clock ticks; with a 10 ms quantum, minTime is
            // 50 ms.
            minTime = quantum*MIN_TICKS;

            // pause for one clock quantum before measuring
            try {Thread.sleep(quantum);} catch (InterruptedException x) {}
            // Touches elements 0, 1000, ..., 9000 before timing.
            for (i=0; i<src.length; i+=src.length/10) {
                src[i] = dst[i] = i;
            }
            float ratio = 0.0f;
            debugLog.log("testJIT()");
            for (i=0; i<RETRY_LIMIT; i++) {
                long copy = 0;
                int reps = INITIAL_REPS;
                // reps doubles until one batch takes at least minTime. It is also doubled after
                // that last batch, as loopReps is below, so the factor of two cancels in ratio.
                while (copy < minTime) { // system arraycopy
                    firstEpoch = System.currentTimeMillis();
                    for (int j=reps; j>0; j--) {
                        System.arraycopy(src, 0, dst, 0, src.length);
                    }
                    copy = System.currentTimeMillis()-firstEpoch;
                    reps *= 2;
                }

                long loop = 0;
                int loopReps = INITIAL_REPS;
                while (loop < minTime) { // element-by-element loop
                    firstEpoch = System.currentTimeMillis();
                    for (int j=loopReps; j>0; j--) {
                        for (int k=src.length; --k>=0;) {
                            src[k] = dst[k];
                        }
                    }
                    loop = System.currentTimeMillis()-firstEpoch;
                    loopReps *= 2;
                }
                float copyTime = (float)copy/reps;
                float loopTime = (float)loop/loopReps;
                ratio = loopTime/copyTime;
                debugLog.log("quantum = "+quantum+", minTime = "+minTime);
                debugLog.log("copy = "+copy+"/"+reps+" = "+copyTime);
                debugLog.log("loop = "+loop+"/"+loopReps+" = "+loopTime);
                debugLog.log("ratio: "+ratio);
                // Example: a ratio of 6.0 is within 1.5 of the threshold and is retried; 9.0 ends
                // the loop with JIT reported off.
                if (Math.abs(ratio - RATIO_THRESHOLD) < RATIO_MARGIN) {
                    debugLog.log("ratio too close to threshhold ("+RATIO_THRESHOLD+"); trying again...");
                } else {
                    debugLog.log("JIT is " + (ratio > RATIO_THRESHOLD ? "OFF" : "ON"));
                    break;
                }
            }
            if (ratio < RATIO_THRESHOLD) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Spins on array copies until currentTimeMillis changes. Because readings move by whole ticks,
     * the difference is the clock's granularity, for example 10 ms.
     */
    private long calibrate(long[] src, long[] dst) {
        long firstEpoch = System.currentTimeMillis(), lastEpoch;

        // spin until the clock ticks
        for (;;) {
            lastEpoch = System.currentTimeMillis();
            if (lastEpoch != firstEpoch) break;

            System.arraycopy(src, 0, dst, 0, src.length);
        }

        return lastEpoch-firstEpoch;
    }

    static {
        // Masks a random int to an unsigned value from 0 to 4294967295, giving base-36 text of up
        // to seven characters. This block runs after the first static block, so lock exists only
        // once class initialization completes.
        seed = new Random().nextInt() &0xFFFFFFFFL;
        seedText = Long.toString(seed, 36);
        lock = new Object();
    }
}
