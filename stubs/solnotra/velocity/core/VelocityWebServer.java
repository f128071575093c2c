// Stand-in for the web server host (solnotra.velocity.core.VelocityWebServer), which cannot be had
// here: a small HTTP/1.1 server on 127.0.0.1 that serves a document root, hands .ywp and .yep
// files to VelocityWebServerModule and sends other files as they are.
package solnotra.velocity.core;

import solnotra.vws.VelocityRequestHandler;
import solnotra.vws.VelocityServerRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves the files of a document root over HTTP/1.1 on the loopback address. Each connection has
 * its own thread and is kept open between requests unless the client asks to close it; requests
 * reach the handler one at a time.
 * <p>
 * Usage: {@code java -cp target/zpe.jar solnotra.velocity.core.VelocityWebServer ROOT PORT}
 */
public class VelocityWebServer {

    /**
     * How long an idle kept-alive connection stays open, in milliseconds
     */
    private static final int IDLE_TIMEOUT = 30000;

    private final String documentRoot;
    private final ServerSocket serverSocket;
    private final Map<String, String> mainProperties = new HashMap<>();
    private final VelocityRequestHandler handler;

    /**
     * Binds the server to 127.0.0.1 and loads the handler of .ywp and .yep files.
     *
     * @param documentRoot the folder whose files are served
     * @param port         the port, or 0 for any free one
     */
    public VelocityWebServer(String documentRoot, int port) throws Exception {
        this.documentRoot = new File(documentRoot).getCanonicalPath();
        // The handler lives in the default package, so it can only be reached by name.
        handler = (VelocityRequestHandler) Class.forName("VelocityWebServerModule").getDeclaredConstructor().newInstance();
        if (!handler.load(mainProperties)) {
            throw new IllegalStateException("The handler did not load");
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: VelocityWebServer ROOT PORT");
            System.exit(2);
        }
        VelocityWebServer server = new VelocityWebServer(args[0], Integer.parseInt(args[1]));
        server.start();
        System.out.println("Serving " + server.documentRoot + " on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Starts accepting connections on a background thread.
     */
    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread connection = new Thread(() -> serve(socket), "VelocityWebServer-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // The socket was closed by stop().
                }
            }
        }, "VelocityWebServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops accepting connections.
     */
    public void stop() throws IOException {
        serverSocket.close();
    }

    public String getServerMajorVersion() {
        return "1";
    }

    public String getServerMinorVersion() {
        return "0";
    }

    public String getServerBuildNumber() {
        return "1";
    }

    public String getServerBuildDate() {
        return "2026-01-01";
    }

    public String getServerBuildTime() {
        return "00:00";
    }

    public String getVersionName() {
        return "stand-in";
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(IDLE_TIMEOUT);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            boolean keepAlive = true;
            while (keepAlive) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                String[] parts = requestLine.split(" ");
                if (parts.length != 3) {
                    sendStatus(out, 400, "Bad Request", false);
                    return;
                }
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0").trim()));

                String connection = headers.getOrDefault("Connection", "");
                keepAlive = parts[2].equals("HTTP/1.1") ? !connection.equalsIgnoreCase("close") : connection.equalsIgnoreCase("keep-alive");

                String target = parts[1];
                int question = target.indexOf('?');
                String path = URLDecoder.decode(question < 0 ? target : target.substring(0, question), StandardCharsets.UTF_8);
                String query = question < 0 ? "" : target.substring(question + 1);
                File file = new File(documentRoot, path);
                if (!file.getCanonicalPath().startsWith(documentRoot + File.separator) || !file.isFile()) {
                    sendStatus(out, 404, "Not Found", keepAlive);
                    continue;
                }

                if (isHandled(file.getName())) {
                    VelocityServerRequest request = new VelocityServerRequest(
                            socket.getInetAddress().getHostAddress(), file.getPath(), headers, query,
                            new String(body, StandardCharsets.UTF_8), parseCookies(headers.get("Cookie")));
                    boolean written;
                    synchronized (handler) {
                        written = handler.handleStreaming(request, mainProperties, documentRoot, this, out, keepAlive);
                    }
                    if (!written) {
                        return;
                    }
                } else {
                    byte[] content = Files.readAllBytes(file.toPath());
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                            + "\r\nContent-Length: " + content.length + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close")
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(content);
                    out.flush();
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away, stayed idle too long or sent a request that cannot be read.
        }
    }

    private boolean isHandled(String name) {
        for (String extension : handler.getExtensions()) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static void sendStatus(OutputStream out, int status, String text, boolean keepAlive) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + text + "\r\nContent-Type: text/plain\r\nContent-Length: " + text.length()
                + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n" + text).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Splits a Cookie header such as {@code a=1; b=2}.
     */
    private static Map<String, String> parseCookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        if (header != null) {
            for (String pair : header.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        }
        return cookies;
    }

    /**
     * Reads one line of the request head, without its CR LF.
     *
     * @return the line, or null at the end of the stream
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
