/*
 * Stand-in for the pod server, on loopback: answers /ping (and <forwarder>/ping) with its version,
 * echoes the body sent to /echo, and publishes the forwarder path in /solvovio.rpc.config.
 */
package pod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PodServer extends Thread {

    static final String VERSION = "1.0";

    private ServerSocket server;
    private String forwarder;

    /**
     * args: the port, then optionally the forwarder path to publish.
     */
    public static void main(String[] args) throws IOException {
        new PodServer(Integer.parseInt(args[0]), (args.length > 1) ? args[1] : null).run();
    }

    public PodServer(int port, String forwarder) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.forwarder = forwarder;
    }

    public void run() {
        for (;;) {
            try {
                Socket sock = server.accept();
                try {
                    answer(sock.getInputStream(), sock.getOutputStream());
                } finally {
                    sock.close();
                }
            } catch (IOException x) {
                System.err.println("PodServer: "+x);
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String path = readLine(in).split(" ")[1];
        int length = 0;
        for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = in.readNBytes(length);
        String status = "200 OK";
        if (path.equals("/ping") || path.equals(forwarder+"/ping")) {
            body = ("version="+VERSION+"\n").getBytes("ISO-8859-1");
        } else if (path.equals("/solvovio.rpc.config") && forwarder != null) {
            body = ("forwarder="+forwarder+"\n").getBytes("ISO-8859-1");
        } else if (!path.equals("/echo")) {
            status = "404 Not Found";
            body = new byte[0];
        }
        String head = "HTTP/1.0 "+status+"\r\nContent-Length: "+body.length+"\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
