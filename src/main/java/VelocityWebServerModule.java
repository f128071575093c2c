/*
 * Runs server-side pages for the web server and turns each request into a page result. handle
 * gathers server details, request headers, query and body values and a cookie-keyed session into a
 * variable map. It runs the page from its compiled form or, failing that, from source, then
 * returns status, headers, output and cookies. handleStreaming wraps handle and writes that result
 * as a raw HTTP/1.1 response. The sessions map is shared by every call and holds each session's
 * data between requests.
 */
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.velocity.core.VelocityWebServer;
import solnotra.vws.VelocityHandlerData;
import solnotra.vws.VelocityRequestHandler;
import solnotra.vws.VelocityServerRequest;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENWebParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VelocityWebServerModule implements VelocityRequestHandler {

	/**
	 * Keyed by the session ID sent in the ZPESESSIONID cookie; entries are created, refreshed and
	 * pruned only inside handle.
	 */
	Map<String, ZPESession> sessions = new ConcurrentHashMap<>();
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, so a session idle for more than 30 minutes counts as expired.
	 */
	private final static long SESSION_TIMEOUT = 1000 * 60 * 30;

	private class ZPESession{
		ZPEMap data = new ZPEMap();
		String id;
		long lastAccessed;
	}

	@Override
	public VelocityHandlerData handle(
			VelocityServerRequest request,
			Map<String, String> mainProperties,
			String documentRoot,
			VelocityWebServer server
	) {
		try {
			VelocityHandlerData result = new VelocityHandlerData();
			// A new parser per request, so headers, cookies and session read back after the run
			// belong to this request only.
			ZENWebParser zenWebParser = new ZENWebParser(5);

			HashMap<String, ZPEType> variables = new HashMap<>();
			ZPEMap $_SERVER = new ZPEMap();
			$_SERVER.put("REMOTE_ADDRESS", request.getRemoteAddress());
			$_SERVER.put("SCRIPT", request.getFile());
			$_SERVER.put("SERVER_SOFTWARE", "VWS");
			$_SERVER.put("VELOCITY_MAJOR_VERSION", server.getServerMajorVersion());
			$_SERVER.put("VELOCITY_MINOR_VERSION", server.getServerMinorVersion());
			$_SERVER.put("VELOCITY_BUILD_NUMBER", server.getServerBuildNumber());
			$_SERVER.put("VELOCITY_BUILD_DATE", server.getServerBuildDate());
			$_SERVER.put("VELOCITY_BUILD_TIME", server.getServerBuildTime());
			$_SERVER.put("VELOCITY_VERSION_NAME", server.getVersionName());
			$_SERVER.put("DOCUMENT_ROOT", documentRoot);

			variables.put("@@SERVER", $_SERVER);

			ZPEMap $_HEADERS = new ZPEMap();

			for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
				$_HEADERS.put(entry.getKey(), entry.getValue());
			}

			variables.put("@@REQUEST_HEADERS", $_HEADERS);

			ZPEMap $_GET = ZPEHelperFunctions.queryToMap(request.getQueryString());
			variables.put("@@GET", $_GET);

			// A missing Content-Type defaults to "", so such bodies take the query-string branch
			// and @@POST_RAW is not set.
			String ct = request.getHeaders().getOrDefault("Content-Type", "");
			if(ct.startsWith("application/json")){ //  application/json
				variables.put("@@POST_RAW", new ZPEString(request.getPOSTString()));
				variables.put("@@POST", ZenithJSONParser.json_decode(request.getPOSTString()));
			}
			else {
				variables.put("@@POST", ZPEHelperFunctions.queryToMap(request.getPOSTString()));
			}

			String sessionId = null;


			if(request.getCookies().containsKey("ZPESESSIONID")){
				sessionId = request.getCookies().get("ZPESESSIONID");
			}

			boolean newSession = false;

			// A cookie naming an ID that is no longer in the map, such as one pruned after the
			// timeout, gets a fresh UUID; newSession later sends that ID back as a cookie.
			if(sessionId == null || sessionId.isEmpty() || !sessions.containsKey(sessionId)) {
				sessionId = UUID.randomUUID().toString();
				ZPESession session = new ZPESession();
				session.id = sessionId;
				session.lastAccessed = System.currentTimeMillis();
				sessions.put(sessionId, session);
				newSession = true;
			}

			// This runs after the creation branch, so a session just created has lastAccessed
			// equal to now and is never cleared here. An expired session that no other request has
			// dropped yet keeps its ID and cookie but starts with an empty map.
			if(sessions.get(sessionId).lastAccessed + SESSION_TIMEOUT < System.currentTimeMillis()){
				sessions.get(sessionId).data = new ZPEMap();
			}

			// lastAccessed is refreshed before the prune below, so the current session is never
			// removed by it.
			ZPEMap $_SESSION = sessions.get(sessionId).data;
			sessions.get(sessionId).lastAccessed = System.currentTimeMillis();
			// Other sessions idle for longer than the timeout are dropped; their clients start new ones.
			sessions.values().removeIf(s -> s.lastAccessed + SESSION_TIMEOUT < System.currentTimeMillis());

			variables.put("@@SESSION", $_SESSION);

			String output;

			try{
				// The compiled page is tried first. If it cannot be loaded, the file is parsed as
				// UTF-8 source; an error or exit() while it runs ends the page in runCompiledWebpage.
				output = zenWebParser.runCompiledWebpage(
						YASSExecutablePage.load(request.getFile()).getStructure(),
						variables
				);
			}catch(Exception e){
				// If loading the compiled page fails, the source is parsed instead.
				String content = FileHelperFunctions.readFileAsString(request.getFile(), "utf-8");
				output = zenWebParser.parse(content, variables);
			}

			// The page's own headers come first; the two fixed headers are appended after them.
			List<VelocityHandlerData.Header> headers = zenWebParser.getHeaders();

			headers.add(new VelocityHandlerData.Header(
					"Content-Type", "text/html; charset=utf-8"
			));
			headers.add(new VelocityHandlerData.Header(
					"Powered-By",
					"ZPE/YASS 1.14.7 build " + ZPE.getBuildVersion() +
							" (" + ZPE.getVersionName() + ") © A Smith July 2026"
			));

			HashMap<String, String> cookiesout = zenWebParser.getCookies();

			// The cookie is sent only when the session was just created; existing clients already
			// hold their ID.
			if(newSession){
				cookiesout.put("ZPESESSIONID", sessionId);
			}

			String http_header = "200";

			result.setStatus(HelperFunctions.stringToInteger(http_header));
			result.setHeaders(headers);
			result.setContent(output);
			result.setCookies(cookiesout);

			// The parser's session map replaces the stored one, so changes the page made are kept
			// for the next request.
			sessions.get(sessionId).data = zenWebParser.getSession();

			return result;
		} catch (Exception e) {
			// Any failure above gives a bare 500 carrying only the exception message, with no
			// headers, cookies or content.
			VelocityHandlerData fail = new VelocityHandlerData();
			fail.setStatus(500);
			fail.setErrorMessage(e.getMessage());
			return fail;
		}
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public boolean handleStreaming(
			VelocityServerRequest request,
			Map<String, String> mainProperties,
			String documentRoot,
			VelocityWebServer server,
			OutputStream out,
			boolean keepAlive
	) {
		try {
			// Buffered result from handle; a failed handle arrives here as status 500 with null
			// headers, cookies and content.
			VelocityHandlerData result = handle(request, mainProperties, documentRoot, server);
			int status = result.getStatus();
			// A status left unset or non-positive is sent as 200.
			if (status <= 0) {
				status = 200;
			}

			StringBuilder response = new StringBuilder();
			response.append("HTTP/1.1 ").append(status).append(" ").append(statusText(status)).append("\r\n");
			boolean hasContentType = false;
			boolean hasConnection = false;
			if (result.getHeaders() != null) {
				for (VelocityHandlerData.Header header : result.getHeaders()) {
					if (header == null || header.getName() == null || header.getValue() == null) {
						continue;
					}
					if (header.getName().equalsIgnoreCase("Content-Type")) {
						hasContentType = true;
					}
					if (header.getName().equalsIgnoreCase("Connection")) {
						hasConnection = true;
					}
					response.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
				}
			}
			// Added only when no header named Content-Type came back; for the failure result this
			// is the only content type sent.
			if (!hasContentType) {
				response.append("Content-Type: text/html; charset=utf-8\r\n");
			}
			if (result.getCookies() != null) {
				for (String cookieName : result.getCookies().keySet()) {
					// Each cookie, e.g. ZPESESSIONID=<uuid>, gets the fixed attributes Path=/,
					// HttpOnly and SameSite=Lax.
					String cookie = cookieName + "=" + result.getCookies().get(cookieName) + "; Path=/; HttpOnly; SameSite=Lax";
					response.append("Set-Cookie: ").append(cookie).append("\r\n");
				}
			}

			// Content-Length counts UTF-8 bytes, not characters: a body "é" is one char but two
			// bytes; null content gives 0.
			byte[] body = result.getContent() == null ? new byte[0] : result.getContent().getBytes(StandardCharsets.UTF_8);
			response.append("Content-Length: ").append(body.length).append("\r\n");
			if (!hasConnection) {
				// Chosen from keepAlive, unless a Connection header was already written above.
				response.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
			}
			response.append("\r\n");

			// Header block and body are written separately, then flushed; a write failure prints
			// the trace and returns false.
			out.write(response.toString().getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
	}

	/**
	 * Maps 200, 400, 403, 404 and 500 to their reason phrases; any other code falls to the default
	 * branch.
	 */
	private String statusText(int status) {
		switch (status) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 500: return "Internal Server Error";
			default: return "OK";
		}
	}

	@Override
	public String[] getExtensions() {
		// Files ending in these extensions are routed to this handler.
		return new String[]{".ywp", ".yep"};
	}

	@Override
	public boolean load(Map<String, String> mainProperties) {
		// Always reports successful loading; mainProperties is not read.
		System.out.println("Loaded ZPE Velocity Web Server Module");
		return true;
	}
}
