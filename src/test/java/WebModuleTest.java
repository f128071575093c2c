/*
 * Tests VelocityWebServerModule in two ways: by handing it request objects for .ywp pages written
 * into one temporary folder, and by sending real HTTP requests to a VelocityWebServer started once
 * on that same folder. The helper page writes a page and returns its path, request wraps that path
 * with a query, an optional Content-Type, a body and cookies, and handle passes the request to the
 * module's handle with the shared root and server. Page output is checked for GET, SERVER and POST
 * values, session cookies and their expiry, page-set headers, compiled .yep pages, early ends and
 * malformed JSON. The server and folder are static and shared by every test, while the module is
 * an instance field.
 */
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.velocity.core.VelocityWebServer;
import solnotra.vws.VelocityHandlerData;
import solnotra.vws.VelocityServerRequest;
import solnotra.zpe.zen.YASSExecutablePage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Serves pages through VelocityWebServerModule, with request objects and through the stand-in
 * server.
 */
class WebModuleTest {

    /**
     * Static, so it is created before startServer runs and every test writes its pages into the
     * same folder the server serves.
     */
    @TempDir
    static Path root;
    static VelocityWebServer server;
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * module with an empty sessions map; the count check after session expiry depends on that.
     */
    final VelocityWebServerModule module = new VelocityWebServerModule();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 is passed here, so the HTTP test reads the real port back through getPort instead
        // of assuming one.
        server = new VelocityWebServer(root.toString(), 0);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    static String page(String name, String source) throws Exception {
        Path file = root.resolve(name);
        Files.writeString(file, source);
        return file.toString();
    }

    static VelocityServerRequest request(String file, String query, String contentType, String body, Map<String, String> cookies) {
        Map<String, String> headers = new HashMap<>();
        // With a null content type no header is added at all, which is how the GET and session
        // tests send a request without a body type.
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        return new VelocityServerRequest("127.0.0.1", file, headers, query, body, cookies);
    }

    VelocityHandlerData handle(VelocityServerRequest request) {
        return module.handle(request, new HashMap<>(), root.toString(), server);
    }

    @Test
    void pagePrintsGetAndServerValues() throws Exception {
        String file = page("get.ywp", "<h1><?yas print(\"Hi \" & $_GET[\"name\"]) ?></h1>\n<?yas print($_SERVER[\"REMOTE_ADDRESS\"]) ?>");
        VelocityHandlerData result = handle(request(file, "name=Ada%20L", null, "", new HashMap<>()));
        assertEquals(200, result.getStatus());
        // The %20 in the query arrives decoded as a space, and print adds a newline after its
        // text, so "\n" lands inside the h1 and after the address; text outside the yas tags is
        // copied as written.
        assertEquals("<h1>Hi Ada L\n</h1>\n127.0.0.1\n", result.getContent());
    }

    @Test
    void formPostIsReadThroughPost() throws Exception {
        String file = page("form.ywp", "<?yas print($_POST[\"name\"] & \" is \" & $_POST[\"age\"]) ?>");
        VelocityHandlerData result = handle(request(file, "", "application/x-www-form-urlencoded", "name=Bob&age=42", new HashMap<>()));
        assertEquals("Bob is 42\n", result.getContent());
    }

    @Test
    void jsonPostIsReadThroughPostAndPostRaw() throws Exception {
        String file = page("json.ywp", "<?yas print($_POST[\"user\"])\nprint($_POST_RAW) ?>");
        String body = "{\"user\": \"carol\", \"tags\": [1, 2.5, true, null]}";
        VelocityHandlerData result = handle(request(file, "", "application/json; charset=utf-8", body, new HashMap<>()));
        assertEquals("carol\n" + body + "\n", result.getContent());
    }

    @Test
    void sessionCounterGoesUpWithTheCookieAndStartsAgainWithout() throws Exception {
        String file = page("counter.ywp", "<?yas\n$count = $_SESSION[\"count\"]\nif ($count) {\n  $count = $count + 1\n} else {\n  $count = 1\n}\n"
                + "$_SESSION[\"count\"] = $count\nprint($count)\n?>");
        VelocityHandlerData first = handle(request(file, "", null, "", new HashMap<>()));
        // The session id issued on the first response is sent back as a cookie, so the next two
        // requests reach the same session and count 2 and 3.
        Map<String, String> cookies = Map.of("ZPESESSIONID", first.getCookies().get("ZPESESSIONID"));
        assertEquals("1\n", first.getContent());
        assertEquals("2\n", handle(request(file, "", null, "", cookies)).getContent());
        assertEquals("3\n", handle(request(file, "", null, "", cookies)).getContent());
        // Setting each session's private lastAccessed to 0 through reflection makes it look idle
        // since the epoch, so the next request without a cookie starts at 1 again.
        for (Object session : module.sessions.values()) {
            Field lastAccessed = session.getClass().getDeclaredField("lastAccessed");
            lastAccessed.setAccessible(true);
            lastAccessed.setLong(session, 0);
        }
        assertEquals("1\n", handle(request(file, "", null, "", new HashMap<>())).getContent());
        // The idle session is dropped, leaving the one just started
        assertEquals(1, module.sessions.size());
    }

    @Test
    void headerAndCookieSetByThePageAreSent() throws Exception {
        String file = page("headers.ywp", "<?yas set_header(\"X-Page\", \"yes\")\nset_cookie(\"theme\", \"dark\") ?>done");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // handleStreaming writes the whole raw HTTP response, status line and headers included,
        // into out, which lets the test check the header text itself.
        assertTrue(module.handleStreaming(request(file, "", null, "", new HashMap<>()), new HashMap<>(), root.toString(), server, out, false));
        String response = out.toString(StandardCharsets.UTF_8);
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
        assertTrue(response.contains("\r\nX-Page: yes\r\n"), response);
        assertTrue(response.contains("\r\nSet-Cookie: theme=dark;"), response);
        assertTrue(response.contains("\r\nConnection: close\r\n"), response);
        // The body follows the blank line that ends the headers, so "done" must come straight
        // after CRLF CRLF.
        assertTrue(response.endsWith("\r\n\r\ndone"), response);
    }

    @Test
    void compiledPageIsServed() throws Exception {
        String source = page("compiled.ywp", "<p><?yas echo(\"compiled \" & $_GET[\"n\"]) ?></p>");
        String compiled = YASSExecutablePage.compile(source);
        // Deleting the source means the served output can only come from the .yep file that
        // compile wrote beside it; echo adds no newline, unlike print.
        Files.delete(Path.of(source));
        assertEquals(root.resolve("compiled.yep").toString(), compiled);
        assertEquals("<p>compiled 7</p>", handle(request(compiled, "n=7", null, "", new HashMap<>())).getContent());
    }

    @Test
    void compiledPageEndsAtAnErrorOrExitLikeItsSource() throws Exception {
        String error = page("error.ywp", "<p>x</p><?yas set_header(\"X-Only\") ?><p>y</p>");
        String exit = page("exit.ywp", "<?yas echo(\"a\"); exit(0); echo(\"b\") ?>");
        // set_header with one argument ends the page with an error line, so "<p>x</p>" is kept and
        // "<p>y</p>" never appears.
        assertEquals("<p>x</p>Error: set_header needs a name and a value\n", handle(request(YASSExecutablePage.compile(error), "", null, "", new HashMap<>())).getContent());
        assertEquals("a", handle(request(YASSExecutablePage.compile(exit), "", null, "", new HashMap<>())).getContent());
        // exit(0) stops output after "a" both in the compiled page and when the source page is run
        // directly.
        assertEquals("a", handle(request(exit, "", null, "", new HashMap<>())).getContent());
    }

    @Test
    void malformedJsonPostIsAnswered500() throws Exception {
        String file = page("bad.ywp", "<?yas print($_POST_RAW) ?>");
        // The body "{\"user\": " stops mid-object, so the request is answered with status 500 and
        // a message naming JSON.
        VelocityHandlerData result = handle(request(file, "", "application/json", "{\"user\": ", new HashMap<>()));
        assertEquals(500, result.getStatus());
        assertTrue(result.getErrorMessage().contains("JSON"), result.getErrorMessage());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        module.handleStreaming(request(file, "", "application/json", "[1,", new HashMap<>()), new HashMap<>(), root.toString(), server, out, true);
        // The streaming path reports the same kind of failure through its status line.
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
    }

    @Test
    void standInServerServesPagesAndFiles() throws Exception {
        page("server.ywp", "<b><?yas print($_GET[\"q\"] & \" \" & $_POST[\"a\"]) ?></b>");
        page("plain.txt", "as it is");
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        HttpResponse<String> pageResponse = client.send(HttpRequest.newBuilder(URI.create(base + "server.ywp?q=x"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("a=b")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, pageResponse.statusCode());
        assertEquals("<b>x b\n</b>", pageResponse.body());
        // The HTTP path sets a session cookie even though this page never touches the session.
        assertTrue(pageResponse.headers().firstValue("Set-Cookie").orElse("").startsWith("ZPESESSIONID="));
        // A non-page file comes back exactly as written, while a missing .ywp path is answered
        // 404.
        HttpResponse<String> fileResponse = client.send(HttpRequest.newBuilder(URI.create(base + "plain.txt")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("as it is", fileResponse.body());
        assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "none.ywp")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
