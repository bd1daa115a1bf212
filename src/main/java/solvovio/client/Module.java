package solvovio.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An installed client module: one whose solvovio/client/<name>.properties is on the class path.
 */
public class Module {

    private int version;

    private Module(int version) {
        this.version = version;
    }

    /**
     * Returns null when the module is not installed.
     */
    public static Module getModule(String name) throws IOException {
        InputStream in = Module.class.getResourceAsStream("/solvovio/client/"+name+".properties");
        if (in == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return new Module(Integer.parseInt(p.getProperty("version")));
    }

    public int getVersion() {
        return version;
    }
}
