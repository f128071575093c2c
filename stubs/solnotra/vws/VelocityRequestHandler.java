// Stand-in for the web server host's handler API (solnotra.vws.VelocityRequestHandler), which
// cannot be had here. It declares only what VelocityWebServerModule and the stand-in server use.
package solnotra.vws;

import solnotra.velocity.core.VelocityWebServer;

import java.io.OutputStream;
import java.util.Map;

/**
 * A request handler that the web server loads for the file extensions it names.
 */
public interface VelocityRequestHandler {

    /**
     * Called once when the server loads the handler.
     *
     * @param mainProperties the server's settings
     * @return true when the handler is ready
     */
    boolean load(Map<String, String> mainProperties);

    /**
     * @return the file extensions the handler serves, such as ".ywp"
     */
    String[] getExtensions();

    /**
     * Answers a request.
     *
     * @return the status, headers, cookies and content to send
     */
    VelocityHandlerData handle(VelocityServerRequest request, Map<String, String> mainProperties, String documentRoot, VelocityWebServer server);

    /**
     * @return true when the handler writes whole responses itself through handleStreaming
     */
    boolean supportsStreaming();

    /**
     * Answers a request by writing the whole HTTP response to the connection.
     *
     * @param out       the connection's output
     * @param keepAlive true when the server keeps the connection open after this response
     * @return false when the response could not be written
     */
    boolean handleStreaming(VelocityServerRequest request, Map<String, String> mainProperties, String documentRoot, VelocityWebServer server, OutputStream out, boolean keepAlive);
}
