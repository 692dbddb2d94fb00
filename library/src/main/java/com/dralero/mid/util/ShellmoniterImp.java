package com.dralero.mid.util;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ShellmoniterImp {
    private boolean readflag = true;

    private final static String SOCKET_ADDRESS = "/tmp/shell_monitor_sock"; // 业务与通道通讯管道
    private static final LocalSocketAddress sAddress = new LocalSocketAddress(
            SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM);
    private LocalSocket socketfd;
    private OutputStream out;
    private InputStream in;
    // 超时未收到应答时返回的默认值为1
    private byte[] buffer = {1};

    public void open() throws Exception {
        socketfd = new LocalSocket();
        socketfd.connect(sAddress);
        in = socketfd.getInputStream();
        out = socketfd.getOutputStream();
    }

    /**
     * Each call opens a new connection, sends cmd, and polls for up to 5 seconds for one reply
     * byte. buffer is set to 1 before each send, so a timeout or error returns 1. The byte is
     * sign-extended to int.
     */
    public int excuteCmd(String cmd) {
        buffer[0] = 1;
        try {
            open();
            out.write(cmd.getBytes());
            out.flush();
            long startTime = System.currentTimeMillis();
            while (true) {
                long endTime = System.currentTimeMillis();
                if (endTime - startTime > 5 * 1000) {
                    break;
                }
                if (in.available() > 0) {
                    in.read(buffer);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Close failures, including those after a failed open, are printed and swallowed.
                close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return buffer[0];

    }

    public void close() throws Exception {
        if (in != null)
            in.close();
        if (out != null)
            out.close();
        socketfd.close();
    }
}
