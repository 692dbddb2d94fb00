package com.dralero.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's shell monitor on /tmp/shell_monitor_sock: takes one command a
 * connection, keeps it in {@link #commands}, answers the one byte 0, and runs nothing.
 */
public class ShellMonitorStub {
    public static final String SOCKET = "/tmp/shell_monitor_sock";
    private static ShellMonitorStub running;

    public final List<String> commands = new CopyOnWriteArrayList<>();

    /** Starts the stand-in in this process once; later calls return the one running. */
    public static synchronized ShellMonitorStub start() throws IOException {
        if (running == null) {
            ServerSocketChannel server = MiddlewareStub.listen(SOCKET);
            ShellMonitorStub stub = new ShellMonitorStub();
            MiddlewareStub.daemon("shell-monitor-stub", () -> stub.serve(server));
            running = stub;
        }
        return running;
    }

    private void serve(ServerSocketChannel server) {
        while (true) {
            try (SocketChannel client = server.accept()) {
                ByteBuffer cmd = ByteBuffer.allocate(4096);
                if (client.read(cmd) > 0) {
                    commands.add(new String(cmd.array(), 0, cmd.position()));
                    client.write(ByteBuffer.wrap(new byte[] {0}));
                }
                while (client.read(cmd.clear()) >= 0) {
                    // wait for the client to close its end
                }
            } catch (IOException e) {
                if (!server.isOpen()) {
                    return;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ShellMonitorStub stub = start();
        System.out.println("shell monitor stand-in on " + SOCKET);
        for (int seen = 0; ; Thread.sleep(200)) {
            while (seen < stub.commands.size()) {
                System.out.println("command: " + stub.commands.get(seen++));
            }
        }
    }
}
