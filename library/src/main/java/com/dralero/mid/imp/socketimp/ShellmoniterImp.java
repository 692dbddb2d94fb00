package com.dralero.mid.imp.socketimp;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dralero.mid.inf.ShellMoniter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shell监控接口实现
 *
 */
class ShellmoniterImp implements ShellMoniter {
	private LocalSocket socketfd;
	private InputStream in;
	private OutputStream out;
	private boolean readflag = true;
	private static final String SOCKET_ADDRESS = "/tmp/shell_monitor_sock";
	private static final LocalSocketAddress sAddress = new LocalSocketAddress(
			SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM);
	/**
	 * One-byte reply buffer. Each call sets it to 1 before it sends, so 1 is what a failed call
	 * returns.
	 */
	private byte[] buffer = new byte[] { 1 };

	public void open() throws Exception {
		socketfd = new LocalSocket();
		socketfd.connect(sAddress);
		in = socketfd.getInputStream();
		out = socketfd.getOutputStream();
	}

	/**
	 * 通过本地socket发送命令.
	 * 
	 * @param cmd
	 */
	public int excuteCmd(String cmd)

	{
		// Each command opens a new connection and closes it in finally. It polls for up to 5
		// seconds and reads one byte. On timeout or error the value returned is 1.
		buffer[0] = 1;
		try {
			open();
			out.write(cmd.getBytes());
			out.flush();
			long startTime = System.currentTimeMillis();
			while (true) {
				// 防止后台5s没有返回而出现线程阻塞的问题.
				long endTime = System.currentTimeMillis();
				if (endTime - startTime > 5000) {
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
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buffer[0];

	}

	/**
	 * 关闭应用监控连接
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception {
		if (in != null)
			in.close();
		if (out != null)
			out.close();
		socketfd.close();
	}
}
