package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.types.ZPEMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Connects a running program to a debugger listening on a TCP port. Events are sent one per line
 * as {@code event {payload}}; at a break point the debugger answers with a line holding 0 to
 * resume, 1 to step or 2 to stop.
 */
public class ZPEDebugger {

    private final int port;
    private PrintWriter out;
    private BufferedReader in;

    /**
     * The debugger is the runtime's before it connects, so the runtime can still report a failed
     * connection through it.
     */
    public ZPEDebugger(ZPERuntimeEnvironment runtime, String host, int port) throws IOException {
        runtime.debugger = this;
        this.port = port;
        Socket socket = new Socket(host, port);
        out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        runtime.isDebugging = true;
    }

    public void sendDebugEvent(String event, String payload) {
        if (out == null) {
            throw new ZPERuntimeException("The debugger on port " + port + " could not be reached.");
        }
        out.println(event + " {" + payload + "}");
    }

    /**
     * Reports a break point with the visible variables and waits for the debugger's answer.
     *
     * @return 0 to resume, 1 to step, 2 to stop
     */
    public int onBreakpoint(ZPEMap variables) throws IOException {
        sendDebugEvent("breakpoint", "variables : " + variables);
        String answer = in.readLine();
        return answer == null ? 2 : Integer.parseInt(answer.trim());
    }
}
