// Stand-in for the web server host's request type (solnotra.vws.VelocityServerRequest), which
// cannot be had here. It holds only what VelocityWebServerModule reads.
package solnotra.vws;

import java.util.Map;

/**
 * One HTTP request as the server hands it to a handler.
 */
public class VelocityServerRequest {

    private final String remoteAddress;
    private final String file;
    private final Map<String, String> headers;
    private final String queryString;
    private final String postString;
    private final Map<String, String> cookies;

    /**
     * @param remoteAddress the client's address
     * @param file          the path of the requested file on disk
     * @param headers       the request headers
     * @param queryString   the part of the URL after '?', or an empty string
     * @param postString    the request body, or an empty string
     * @param cookies       the cookies the client sent
     */
    public VelocityServerRequest(String remoteAddress, String file, Map<String, String> headers, String queryString, String postString, Map<String, String> cookies) {
        this.remoteAddress = remoteAddress;
        this.file = file;
        this.headers = headers;
        this.queryString = queryString;
        this.postString = postString;
        this.cookies = cookies;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getFile() {
        return file;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getPOSTString() {
        return postString;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }
}
