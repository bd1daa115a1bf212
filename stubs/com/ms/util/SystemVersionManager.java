/*
 * Stand-in for Microsoft's VM API com.ms.util.SystemVersionManager, which only that VM holds.
 * It answers from the running VM's own version.
 */
package com.ms.util;

import java.util.Properties;

public class SystemVersionManager {

    public static Properties getVMVersion() {
        Properties p = new Properties();
        p.put("BuildIncrement", String.valueOf(Runtime.version().build().orElse(0)));
        return p;
    }
}
