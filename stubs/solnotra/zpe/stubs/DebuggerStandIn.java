/*
 * STAND-IN, not a real debugger: the debugger of an IDE is a host program that cannot be had
 * here. This plain one listens on 127.0.0.1 for one program started with --debug PORT, prints
 * each event line it sends and answers each breakpoint with a line read from standard input
 * (0 resume, 1 step, 2 stop), or always with the answer given on its command line.
 *
 * Usage: java -cp target/zpe.jar solnotra.zpe.stubs.DebuggerStandIn PORT [ANSWER]
 */
package solnotra.zpe.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A console debugger that the program connects to.
 */
public class DebuggerStandIn {

    public static void main(String[] args) throws IOException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Debugger stand-in listening on 127.0.0.1:" + server.getLocalPort());
            try (Socket program = server.accept()) {
                BufferedReader events = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter answers = new PrintWriter(new OutputStreamWriter(program.getOutputStream(), StandardCharsets.UTF_8), true);
                String event;
                while ((event = events.readLine()) != null) {
                    System.out.println(event);
                    if (event.startsWith("breakpoint ")) {
                        System.out.println("Answer 0 to resume, 1 to step, 2 to stop:");
                        String answer = args.length > 1 ? args[1] : console.readLine();
                        answers.println(answer == null ? "2" : answer.trim());
                    }
                }
            }
        }
    }
}
