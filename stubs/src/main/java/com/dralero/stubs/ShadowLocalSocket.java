/*
 * Connects to the address name as a file-system socket path whatever its namespace, unlike
 * Android's LocalSocket, whose default namespace is abstract; reads and writes poll a non-blocking
 * channel every 2 ms instead of blocking.
 */
package com.dralero.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Stand-in bridge for Robolectric, which gives android.net.LocalSocket no real socket: connects a
 * LocalSocket to the file-system socket it names through a JDK Unix domain SocketChannel. The
 * input stream answers available() with the bytes that have really arrived, as the library polls
 * available() and takes one read as one packet.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private final ByteBuffer pending = ByteBuffer.allocate(8192).flip();
    private boolean eof;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
        channel.configureBlocking(false);
    }

    /**
     * The timeout is ignored in this stub, so reads wait without limit, unlike Android, where it
     * bounds how long a read blocks.
     */
    @Implementation
    protected void setSoTimeout(int timeout) {
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() throws IOException {
                synchronized (pending) {
                    if (!pending.hasRemaining() && !eof) {
                        pending.clear();
                        eof = channel.read(pending) < 0;
                        pending.flip();
                    }
                    return pending.remaining();
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (available() == 0) {
                    if (eof) {
                        return -1;
                    }
                    pause();
                }
                synchronized (pending) {
                    int n = Math.min(len, pending.remaining());
                    pending.get(b, off, n);
                    return n;
                }
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer out = ByteBuffer.wrap(b, off, len);
                while (out.hasRemaining()) {
                    if (channel.write(out) == 0) {
                        pause();
                    }
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    private static void pause() throws InterruptedIOException {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }
}
