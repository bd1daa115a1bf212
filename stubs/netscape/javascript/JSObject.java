/*
 * Stand-in for the browser's JavaScript bridge netscape.javascript.JSObject. The window stands for
 * the page: each call is printed on standard output as name("arg", ...).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        StringBuffer line = new StringBuffer(methodName).append('(');
        for (int i=0; i<args.length; i++) {
            line.append((i > 0) ? ", \"" : "\"").append(args[i]).append('"');
        }
        System.out.println(line.append(')'));
        return null;
    }
}
