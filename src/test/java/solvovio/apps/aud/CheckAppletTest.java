package solvovio.apps.aud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ms.util.SystemVersionManager;

import solvovio.apps.PodTestCase;

public class CheckAppletTest extends PodTestCase {

    @Test
    public void directCheckHandsThePageTheSuccessUrl() throws Exception {
        int port = startPod(null);
        CheckApplet check = host(new CheckApplet(), port, "vid=v7", "pw.port="+port, "pw.eName=demo",
            "success=ok.html", "failure=http://pages/failed.html", "successMsg=Passed", "jsMethod=done");
        await(() -> printed().contains("done(\"http") && printed().contains("<Test\\u0000>\""));
        assertTrue(check.isReady());
        String url = check.getURL();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:"+port+"/pod/demo/ok\\.html\\?pwuid=v7_\\w+_\\d+"
            +"&transport=[DT]&JIT=F&media=7&capture=-1&browserupdate=-1"));
        assertTrue(printed().contains("done(\""+url+"\")"));
        assertTrue(printed().contains("<Test\\u0000>\""));
        assertEquals("Passed", label(check));
    }

    @Test
    public void failedCheckHandsThePageTheFailureUrl() throws Exception {
        int dead = freePort();
        CheckApplet failed = host(new CheckApplet(), dead, "vid=v8", "pw.port="+dead, "pw.eName=demo",
            "success=ok.html", "failure=http://pages/failed.html", "failureMsg=Failed");
        // the label is set just after isReady turns true
        await(() -> "Failed".equals(label(failed)));
        assertTrue(failed.getURL(), failed.getURL().startsWith("http://pages/failed.html?pwuid=v8_"));
        assertEquals("Failed", label(failed));

        // without failureMsg and failure, the page's method still hears of the failure
        CheckApplet check = host(new CheckApplet(), dead, "vid=v9", "pw.port=x", "pw.eName=demo",
            "success=ok.html", "jsMethod=failed");
        await(() -> printed().contains("failed(\"?"));
        assertTrue(check.getURL(), check.getURL().startsWith("?pwuid=v9_"));
        assertTrue(printed().contains("failed(\""+check.getURL()+"\")"));
    }

    @Test
    public void msVm102AddsJitAndBuild() throws Exception {
        int port = startPod(null);
        String vendor = System.getProperty("java.vendor");
        String version = System.getProperty("java.version");
        System.setProperty("java.vendor", "Microsoft Corp.");
        System.setProperty("java.version", "1.0.2");
        try {
            // A fresh class loader, so that CheckApplet's class is first loaded on this "VM".
            URL classes = CheckApplet.class.getProtectionDomain().getCodeSource().getLocation();
            ClassLoader vm = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
            Class<?> checkClass = vm.loadClass(CheckApplet.class.getName());
            host((Applet) checkClass.getDeclaredConstructor().newInstance(), port, "vid=ms", "pw.port="+port,
                "pw.eName=demo", "success=ok.html", "jsMethod=msDone");
            await(() -> printed().contains("msDone(\"http"));
        } finally {
            System.setProperty("java.vendor", vendor);
            System.setProperty("java.version", version);
        }
        String build = SystemVersionManager.getVMVersion().getProperty("BuildIncrement");
        assertTrue(printed(), Pattern.compile("msDone\\(\"http://127\\.0\\.0\\.1:"+port+"/pod/demo/ok\\.html\\?"
            +"pwuid=ms_\\w+_1&transport=[DT]&JIT=[TF]&media=-1&capture=-1&browserupdate=-1&msjvm="+build+"\"\\)")
            .matcher(printed()).find());
    }
}
