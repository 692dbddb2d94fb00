/*
 * Connects to a filesystem-namespace local socket and exchanges framed request/response packets
 * with the central process over it. Each outgoing frame is a 16-byte little-endian wire header
 * (CidWireHeader.getPackets) followed by a 9-byte data header and payload
 * (CidWireDataHeader.getPacket), written in one call. receiveMessage polls the input stream and
 * parses one frame from a single read, and sendAndReceiveMessage pairs a send with a receive,
 * checks that the reply matches the request, and turns indication replies into exceptions. The
 * constructors connect at once, so the streams exist before any send or receive. The frame id
 * counter is static and shared by every instance.
 */
package com.dralero.mid.imp.socketimp;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dralero.mid.exception.DraleroApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 封装socket代码，发送数据包接收数据包
 * 
 */
class AbstractDev {

	/**
	 * Shared by all instances; sendMessage resets it to 0 once it reaches 127, so ids in use run
	 * 0..126.
	 */
	private static byte Frame_Id = 0; // 帧ID号
	private static final byte Frame_Max_Id = 127; // 最大帧ID号
	/**
	 * Wire header layout: length(4), type(2), flags(2), seq(4), timeout(4), all little-endian.
	 */
	private static final int Header_len = 16; // 包头长度
	/**
	 * Data header layout: devid, method, indicate(4), packetid, length(2), followed by the
	 * payload.
	 */
	private static final int Data_Header_Len = 9; // 数据区包头长度
	private String SOCKET_ADDRESS = "/tmp/ct_midle_wire_unixsocket";
	private LocalSocketAddress sAddress; // socket通信地址
	private OutputStream out; // socket输出数据流
	private InputStream in; // socket输入数据流
	private LocalSocket socketfd; // socket通信
	/**
	 * Volatile so that a cancelCurrentRead call on another thread is seen by the polling loop in
	 * receiveMessage.
	 */
	private volatile boolean readcancel = false; // socket是否取消读取
	/**
	 * Milliseconds slept before each poll in receiveMessage; pauseReceive sets it to 300 and
	 * continueReceive sets it back to 10.
	 */
	private int pauseTime = 10; // 间隔时间
	private boolean isExternalPinpad = false;  //是否有外置密码键盘

	private static boolean DEBUG = false; // 是否是调试状态

	/**
	 * Milliseconds; receiveMessage uses it when called with -1, and the one-argument sendMessage
	 * and sendAndReceiveMessage write it into the header timeout field.
	 */
	private int time_out = 1500;

	/**
	 * 使用指定的socket地址连接中心进程
	 * 
	 * @param socket_address
	 * @throws Exception
	 */
	public AbstractDev(String socket_address) throws Exception {
		SOCKET_ADDRESS = socket_address;
		sAddress = new LocalSocketAddress(SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM);
		socketfd = new LocalSocket();
		connectSocket();
	}

	/**
	 * 使用默认的socket地址连接中心进程
	 * 
	 * @throws Exception
	 */
	public AbstractDev() throws Exception {
		sAddress = new LocalSocketAddress(SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM);
		socketfd = new LocalSocket();
		connectSocket();
	}

	/**
	 * socket超时
	 * 
	 * @param TimeOut
	 */
	public void setSocketTimeout(int TimeOut) {
		time_out = TimeOut;
	}
	
	public void setExternalPinpad(boolean isExternalPinpad){
		this.isExternalPinpad = isExternalPinpad;
	} 

	/**
	 * 取消读取阻塞
	 */
	public void cancelCurrentRead() { readcancel = true; }

	/**
	 * 发送数据到消息中心
	 * 
	 * @param dataheader
	 *            待发送的数据
	 * @throws Exception
	 */
	public void sendMessage(CidWireDataHeader dataheader, int timeout) throws Exception {
		// The wrap happens before the id is used, so 127 is never sent.
		if (Frame_Id >= Frame_Max_Id)
			Frame_Id = 0;
		// Stamps the id onto the caller's object, so sendAndReceiveMessage can later compare it
		// with the reply.
		dataheader.setPacketid(Frame_Id);
		byte[] data_header = dataheader.getPacket();

		CidWireHeader header_obj = new CidWireHeader();
		header_obj.usmsg_seq = Frame_Id;
		header_obj.usmsg_timeout = timeout;
		header_obj.usmsg_type = 0;
		header_obj.usmsg_flags = 0;
		// Counts the whole frame; for example, a 2-byte payload gives a 9+2 = 11-byte data area
		// and a length of 16+11 = 27.
		header_obj.usmsg_len = Header_len + data_header.length;

		byte[] header = header_obj.getPackets();

		int len1 = header.length;
		int len2 = data_header.length;

		byte[] message = new byte[len1 + len2];

		System.arraycopy(header, 0, message, 0, len1);
		System.arraycopy(data_header, 0, message, len1, len2);

		// Header and data go out in a single write rather than two separate ones.
		out.write(message);// 包头与数据区一次写出
		out.flush();

		// Incremented only after a successful write; if the write throws, the same id is used on
		// the next send.
		Frame_Id++;
	}

	/**
	 * Returns null when cancelled and throws on timeout or on a malformed frame. It treats one
	 * read of up to 2000 bytes as a whole frame, and bytes past the declared payload length are
	 * dropped.
	 */
	public synchronized CidWireDataHeader receiveMessage(int timeout) throws Exception {

		byte[] header = new byte[Header_len];
		byte[] recv = new byte[2000];
		
		// A value of 0 disables the socket's own read timeout; the time limit is enforced by the
		// loop below instead.
		socketfd.setSoTimeout(0);
		long begintime = new Date().getTime();
		while (true) {
			// The sleep comes before every check, so even a cancel waits at least pauseTime.
			Thread.sleep(pauseTime);
			try {
				if (readcancel) {
					readcancel = false;
					return null;
				}

				/**
				 * 通信超时判断
				 */
				long currenttime = new Date().getTime();
				// For example, with timeout -1 and the default 1500, the call throws once 1.5 s
				// pass with no data available.
				if ((currenttime - begintime) >= (timeout == -1 ? time_out : timeout)) {
					throw new DraleroApiException.SocketReadTimeoutException();
				}

				// Reading only when bytes are available keeps the loop from blocking, so cancel
				// and timeout can still be checked.
				if (in.available() <= 0) {
					continue;
				}
				int recv_len = in.read(recv);
				byte[] tempdata = new byte[recv_len];
				System.arraycopy(recv, 0, tempdata, 0, recv_len);

				// A 16-byte read fails here; reads of 17 to 24 bytes fail at the next check.
				if (recv_len <= Header_len)
					throw new DraleroApiException.InvalidPacketException("recv_len < Header_len ");

				CidWireHeader rheader_obj = new CidWireHeader();
				CidWireDataHeader rdata_header_obj = new CidWireDataHeader();

				// 收到的数据包如果少于 Header_len + Data_Header_Len 长度也认为数据包错误
				if (recv_len < (Header_len + Data_Header_Len))
					throw new DraleroApiException.InvalidPacketException();
				System.arraycopy(tempdata, 0, header, 0, Header_len);// 包头
				byte[] data_header = new byte[recv_len - Header_len];
				System.arraycopy(tempdata, Header_len, data_header, 0, recv_len - Header_len);// 数据区

				// ==========解析包头=============
				int headLen = header[0] | (header[1] << 8)
						| (header[2] << 16) | (header[3] << 24);
				short type = (short) (header[4] | (header[5] << 8));
				short flags = (short) ((0xff & header[6]) | ((0xff & header[7]) << 8));
				int seq = header[8] | (header[9] << 8)
						| (header[10] << 16) | (header[11] << 24);
				int tout = header[12] | (header[13] << 8)
						| (header[14] << 16) | (header[15] << 24);

				rheader_obj.setUsmsg_len(headLen);
				rheader_obj.setUsmsg_type(type);
				rheader_obj.setUsmsg_flags(flags);
				rheader_obj.setUsmsg_seq(seq);
				rheader_obj.setUsmsg_timeout(tout);

				// ==========解析数据区包头=============
				byte devid = data_header[0];
				byte method = data_header[1];
				// Each byte is masked, so indicate and length are rebuilt from unsigned bytes.
				int indicate = (data_header[2] & 0xff) | ((data_header[3] & 0xff) << 8)
						| ((data_header[4] & 0xff) << 16) | ((data_header[5] & 0xff) << 24);

				byte packetid = data_header[6];
				short length = (short) ((0xff & data_header[7]) | ((0xff & data_header[8]) << 8));
				// The declared payload must fit within the received bytes; for example, recv_len
				// 30 leaves a 14-byte data area, so length may be at most 5.
				if (length > data_header.length - Data_Header_Len)
					throw new DraleroApiException.InvalidPacketException();

				byte[] data = new byte[length];
				// 数据从数据区第9字节开始
				System.arraycopy(data_header, Data_Header_Len, data, 0, length);

				rdata_header_obj.setDevid(devid);
				rdata_header_obj.setMethod(method);
				rdata_header_obj.setIndicate(indicate);
				rdata_header_obj.setPacketid(packetid);
				rdata_header_obj.setLength(length);
				rdata_header_obj.setData(data);
				readcancel = false;
				return rdata_header_obj;
			} catch (Exception e) {
				readcancel = false;
				throw e;
			}
		}
	}

	/**
	 * Timeout is measured by the clock, so slower polling does not lengthen it; the checks only
	 * become coarser.
	 */
	public void pauseReceive() {
		pauseTime = 300;
	}

	public void continueReceive() {
		pauseTime = 10;
	}

	/**
	 * 发送接收数据
	 * 
	 * @param dataheader
	 *            要发送的数据
	 * @return 接收到的数据
	 * @throws Exception
	 */
	public synchronized CidWireDataHeader sendAndReceiveMessage(CidWireDataHeader dataheader)
			throws Exception {

		// Synchronized on the instance, like receiveMessage and closeSocket, so concurrent callers
		// of this method cannot interleave their request/response pairs.
		sendMessage(dataheader, this.time_out);
		CidWireDataHeader recvData = receiveMessage(-1);
		if (recvData == null) {
			return null;
		}

		// The reply must echo the request's packetid, devid and method; when the external pinpad
		// flag is set, a mismatch is accepted.
		if (dataheader.packetid != recvData.packetid || dataheader.devid != recvData.devid
				|| dataheader.method != recvData.method) {
			if(isExternalPinpad){  //如果是外置密码键盘 校验接口不需要检测报文序号和应用接口是否一致

			}else{
				throw new DraleroApiException.InvalidPacketException("dataheader.packetid is " + dataheader.packetid
						+ " , recvData.packetid is " + recvData.packetid
						+ ", dataheader.devid is " + dataheader.devid + " ,  recvData.devid is "
						+ recvData.devid + " , dataheader.method is " + dataheader.method
						+ " , recvData.method is " + recvData.method);
			}

		}
		// Bit 0 of indicate marks an event reply: data[0] is the event id and data[1] the device
		// id. Event 0x82 becomes a read timeout, and any other event an IndicationException.
		if ((recvData.getIndicate() & 1) == 1) {
			final int devId = recvData.getData()[1];
			final int eventId = recvData.getData()[0];
			// 如果是超时，返回 '读超时'
			if ((eventId & 0xff) == 0x82)
				throw new DraleroApiException.SocketReadTimeoutException();
			throw new DraleroApiException.IndicationException(devId, eventId);
		}
		return recvData;
	}

	public void sendMessage(CidWireDataHeader dataheader) throws Exception {
		sendMessage(dataheader, this.time_out);
	}

	/**
	 * 连接中心进程
	 * 
	 * @throws IOException
	 */
	public void connectSocket() throws IOException {
		// DEBUG is reset from whether the marker file exists on every connect.
		File debugFile = new File("/data/ct/debug");
		DEBUG = debugFile.exists();

		try {
			// On failure the socket is closed and the error is rethrown, so a constructor fails
			// instead of leaving an object without streams.
			socketfd.connect(sAddress);
		} catch (IOException e) {
			socketfd.close();
			throw e;
		}
		out = socketfd.getOutputStream();
		in = socketfd.getInputStream();
	}

	/**
	 * 关闭socket通信
	 */
	public synchronized void closeSocket() throws Exception {
		// Each close is tried separately and its errors are swallowed, so one failure does not
		// skip the rest.
		try {
			in.close();
		} catch (Exception e) {}
		try {
			out.close();
		} catch (Exception e) {}
		try {
			socketfd.close();
		} catch (Exception e) {}
	}

	/**
	 * socket消息头
	 * 
	 */
	public class CidWireHeader {
		int usmsg_len;
		short usmsg_type;
		short usmsg_flags;
		int usmsg_seq;
		int usmsg_timeout;

		/**
		 * Writes the five fields little-endian into 16 bytes; for example, usmsg_len 27 becomes 1B
		 * 00 00 00.
		 */
		public byte[] getPackets() {
			byte[] packets = null;

			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				bout.write(usmsg_len & 0xFF);
				bout.write((usmsg_len >> 8) & 0xFF);
				bout.write((usmsg_len >> (2 * 8)) & 0xFF);
				bout.write((usmsg_len >> (3 * 8)) & 0xFF);
				bout.write(usmsg_type & 0xFF);
				bout.write((usmsg_type >> 8) & 0xFF);
				
				bout.write(usmsg_flags & 0xFF);
				bout.write((usmsg_flags >> 8) & 0xFF);
				
				bout.write(usmsg_seq & 0xFF);
				bout.write((usmsg_seq >> (8)) & 0xFF);
				bout.write((usmsg_seq >> (2 * 8)) & 0xFF);
				bout.write((usmsg_seq >> (3 * 8)) & 0xFF);
				
				bout.write(usmsg_timeout & 0xFF);
				bout.write((usmsg_timeout >> (8)) & 0xFF);
				bout.write((usmsg_timeout >> (2 * 8)) & 0xFF);
				bout.write((usmsg_timeout >> (3 * 8)) & 0xFF);

				packets = bout.toByteArray();
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return packets;
		}

		public int getUsmsg_len() {
			return usmsg_len;
		}

		public void setUsmsg_len(int usmsgLen) {
			usmsg_len = usmsgLen;
		}

		public short getUsmsg_type() {
			return usmsg_type;
		}

		public void setUsmsg_type(short usmsgType) {
			usmsg_type = usmsgType;
		}

		public short getUsmsg_flags() {
			return usmsg_flags;
		}

		public void setUsmsg_flags(short usmsgFlags) {
			usmsg_flags = usmsgFlags;
		}

		public int getUsmsg_seq() {
			return usmsg_seq;
		}

		public void setUsmsg_seq(int usmsgSeq) {
			usmsg_seq = usmsgSeq;
		}

		public int getUsmsg_timeout() {
			return usmsg_timeout;
		}

		public void setUsmsg_timeout(int usmsgTimeout) {
			usmsg_timeout = usmsgTimeout;
		}
	}

	/**
	 * 消息体
	 * 
	 */
	public class CidWireDataHeader {
		private byte devid;
		private byte method;
		private int indicate = 0;
		private byte packetid = 0;
		private short length;
		private byte[] data = new byte[0];

		/**
		 * Writes the length field as stored rather than measuring data; the three-argument
		 * constructor and setData keep the two in step.
		 */
		public byte[] getPacket() {
			byte[] packet = null;

			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a negative byte
				// is written unchanged.
				bout.write(devid); // 设备ID
				bout.write(method); // 方法ID
				bout.write(indicate & 0xFF); // 状态
				bout.write((indicate >> 8) & 0xFF);
				bout.write((indicate >> (2 * 8)) & 0xFF);
				bout.write((indicate >> (3 * 8)) & 0xFF);

				bout.write(packetid);
				bout.write(length & 0xFF);
				bout.write((length >> 8) & 0xFF);

				bout.write(data);

				packet = bout.toByteArray();
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return packet;
		}

		public CidWireDataHeader() {}

		public CidWireDataHeader(byte devid, byte methodId) {
			this.devid = devid;
			this.method = methodId;
		}

		public CidWireDataHeader(byte devid, byte methodId, byte[] data) {
			this.devid = devid;
			this.method = methodId;
			// Cloned so that later changes to the caller's array do not alter the packet; the
			// length is cast to short.
			this.data = data.clone();
			this.length = (short) this.data.length;
		}

		public byte getDevid() {
			return devid;
		}

		public void setDevid(byte devid) {
			this.devid = devid;
		}

		public byte getMethod() {
			return method;
		}

		public void setMethod(byte method) {
			this.method = method;
		}

		public int getIndicate() {
			return indicate;
		}

		public void setIndicate(int indicate) {
			this.indicate = indicate;
		}

		public byte getPacketid() {
			return packetid;
		}

		public void setPacketid(byte packetid) {
			this.packetid = packetid;
		}

		public short getLength() {
			return length;
		}

		public void setLength(short length) {
			this.length = length;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data.clone();
			this.length = (short) this.data.length;
		}
	}
}
