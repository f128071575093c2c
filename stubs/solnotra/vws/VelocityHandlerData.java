// Stand-in for the web server host's response type (solnotra.vws.VelocityHandlerData), which
// cannot be had here. It holds only what VelocityWebServerModule sets and reads.
package solnotra.vws;

import java.util.List;
import java.util.Map;

/**
 * The response a handler gives for a request.
 */
public class VelocityHandlerData {

    /**
     * One response header.
     */
    public static class Header {

        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    private int status;
    private List<Header> headers;
    private String content;
    private Map<String, String> cookies;
    private String errorMessage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the cookies to set, name to value
     */
    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
