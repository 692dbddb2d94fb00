/*
 * Drives an external PIN pad over a socket by sending command frames and waiting for each reply
 * through sendAndReceiveMessage from AbstractDev. Each frame is a CidWireDataHeader built from
 * DEVICEID, a command byte and a payload that starts with port byte 1. Most key-using operations
 * follow the same order: select directory 1, fetch a random value from the pad, compute an auth
 * code with Native.getAuthCode over the command's own fields and that random, then send the
 * command with the code appended. The random is fetched again for every operation, so these steps
 * must run in order on one connection. The socket timeout is shared instance state: the PIN
 * methods switch to the caller's timeout and restore the default afterward.
 */
package com.dralero.mid.imp.socketimp;

import android.util.Log;

import com.dralero.mid.bean.ExternalPINpadUtil;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.util.HexUtil;

import java.io.ByteArrayOutputStream;

/**
 * Description:externalpinpad dev. 
 */

class ExternalPINPadDevSocketImp extends AbstractDev implements ExternalPINPadInf {

	/**
	 * Device id passed as the first constructor argument of every frame; it has the same value as
	 * PINPAD_SELECT_DIR, but the two fill different arguments.
	 */
	private static final byte DEVICEID=(byte)0x82;
	private static final byte PINPAD_OPEN = 1;
	private static final byte PINPAD_CLOSE = 2;
	private static final byte PINPAD_SELECT_DIR = (byte) 0x82;                         //选择目录
	private static final byte PINPAD_GET_RANDOM = (byte) 0x85;                         //获取随机数
	private static final byte PINPAD_DOWNLOAD_MKEY = (byte) 0x86;                      //下载主密钥
	private static final byte PINPAD_GET_VERSION = (byte) 0x88;                        //取版本信息
	private static final byte PINPAD_DISPERSE_WKEY = (byte) 0x89;                      //分散密钥
	private static final byte PINPAD_SELECT_PIK = (byte) 0x8A;                         //选择PIK密钥
	
	private static final byte PINPAD_GET_PIN_WITH_METHOD_ONE = (byte) 0x8B;            //获取PIN密码(模式一)
	private static final byte PINPAD_GET_PIN_WITH_METHOD_TWO = (byte) 0x8C;            //获取PIN密码(模式二)
	private static final byte PINPAD_CANCEL_GET_PIN = (byte) 0x8D;			           //取消获取PIN密码 
	private static final byte PINPAD_DISPLAY = (byte) 0x8E;                            //显示  
	private static final byte PINPAD_GET_MAC = (byte) 0x8F;				               //计算MAC
	private static final byte PINPAD_TRANS_ENCRYPT = (byte) 0x91;                      //传输加密数据                   
	private static final byte PINPAD_DATA_ENCRYPT = (byte) 0x92;                       //数据加密
	private static final byte PINPAD_CLEAR_WKEY = (byte) 0x93;			               //清除工作密钥
	/**
	 * Default timeout in milliseconds: 10*60*1000 = 600000, which is ten minutes. The constructor
	 * applies it, and the PIN methods restore it after each call.
	 */
	private int socket_timeout = 10*60*1000; //默认超时时间, GET_PIN 命令使用调用方传入的超时时间
		
	/**
	 * Applies the default timeout and marks the connection as an external PIN pad through
	 * AbstractDev before any command is sent.
	 */
	public ExternalPINPadDevSocketImp() throws Exception {
		
		this.setSocketTimeout(socket_timeout);
		this.setExternalPinpad(true);
	}
	
	/**                                                    
	 * 打开外接密码键盘, 波特率9600bps
 	 * 
	 * */
	@Override
	public void open() throws Exception {
		//设置打开外接密码键盘参数
		
		byte portId=1;
		// The baud rate goes out little-endian in four bytes: 9600 = 0x2580 becomes 0x80, 0x25,
		// 0x00, 0x00.
		int baudRate=9600;
		byte databit=0;
		byte paritybit=0;
		byte stopbit=0;
		
		// The open payload is 8 bytes: port, four baud bytes, data bit, parity bit and stop bit.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		//端口号
		bout.write(portId);
		bout.write(baudRate & 0xFF);
		bout.write((baudRate>>8) & 0xFF);
		bout.write((baudRate>>16) & 0xFF);
		bout.write((baudRate>>24) & 0xFF);
		//数据位
		bout.write(databit);
		//校验位
		bout.write(paritybit);
		//停止位
		bout.write(stopbit);
		
		// The reply body is not used; a failure reaches the caller only as an exception from
		// sendAndReceiveMessage.
		sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_OPEN, bout.toByteArray()));
		
	}
	
	

	@Override
	public void close() throws Exception {
		
		// Order matters: any pending read is cancelled first, the close command is sent next, and
		// the socket is closed only after the pad replies. If an earlier step throws, closeSocket
		// is skipped.
		try {
			/*
			 * 立即取消外接密码键盘可能存在的读操作
			 * 
			 * */
			cancelCurrentRead();
			
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_CLOSE, new byte[] {1}));
			
			closeSocket();
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * <p>Description: 更新工作秘钥 </p>
	 * 
	 */
	@Override
	public void updateWKey(byte mKeyID, byte wKeyID, byte type, byte[] key,
			byte[] useNo) throws Exception {
		
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		byte encryptType = 0;// 加密模式
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		
		// type picks the work-key type code sent to the pad: 0 gives 0x91, 1 gives 0x92 and 2
		// gives 0x93. Any other value throws before any traffic.
		if (type == 0) {
			encryptType = PINPAD_TRANS_ENCRYPT;
		} else if (type == 1) {
			encryptType = PINPAD_DATA_ENCRYPT;
		} else if (type == 2){
			encryptType = PINPAD_CLEAR_WKEY;
		} else {
			throw new Exception("type is illegal!!!");
		}

		//选择目录
		bout.reset();
		bout.write(portId);
		//目录号
		bout.write(1);
		
		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数
		try{
			// This random is used only for this call's auth code; a later operation fetches its
			// own.
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			byteRandom = response.getData();
		}catch(Exception e){
			throw e;
		}
		
		//计算认证码
		ByteArrayOutputStream datas = new ByteArrayOutputStream();
		
		datas.write(mKeyID);
		datas.write(wKeyID);
		datas.write(encryptType);
		datas.write(key);
		datas.write(useNo);
		// Auth mode 2 is computed over mKeyID, wKeyID, encryptType, key and useNo. These are the
		// same bytes, in the same order, that follow the port byte in the disperse payload below,
		// so both layouts must change together.
		byte[] authCode = Native.getAuthCode((byte)2, datas.toByteArray(), byteRandom);
				
		//分散密钥
		bout.reset();
		// Disperse payload: port, the authenticated fields and then the auth code.
		bout.write(portId);
		bout.write(mKeyID);//根密钥号
		bout.write(wKeyID);//工作密钥号
		bout.write(encryptType);//工作密钥类型
		bout.write(key);
		bout.write(useNo);//工作密钥使用号
		bout.write(authCode);//认证码
		
		try{
			
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_DISPERSE_WKEY, bout.toByteArray()));	
		}catch(Exception e){
			
			throw e;
		}
		
	}
	
	/**
	 * Cancels a pending local read and then tells the pad to stop PIN entry. The PIN methods also
	 * call it when their read times out.
	 */
	@Override
	public void cancelGetPin() throws Exception {
		
		try{
			/*
			 * 立即取消外接密码键盘可能存在的读操作
			 * 
			 * */
			cancelCurrentRead();
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_CANCEL_GET_PIN, new byte[] {1}));
		}catch(Exception e){
			
			throw e;
		}
		
	}
	
	/**
	 * Selects directory 1, gets a random and authenticates PIK selection, then sends the card
	 * number and tips, encrypted by Native against that same random. It then waits for PIN entry
	 * under the caller's timeout and returns the reply data.
	 */
	@Override
	public byte[] getPinModeOne(byte pKeyID, int min, int max, byte[] cardno, byte[] tips, int timeout)
			throws Exception {
		
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		int dir = 1;  //目录号
		// Written with write(int), so only the low byte 0x81 goes on the wire.
		int psnoIndex = 0x81;//PSNO下标
		byte[] text_offset = {0x0,0x0}; //串偏移长度,暂时置0
		
		
		//选择目录		
		bout.reset();
		bout.write(portId);
		//目录号
		bout.write(dir);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();
			 
		}catch(Exception e){
			throw e;
			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));
		
		//计算认证码
		ByteArrayOutputStream datas = new ByteArrayOutputStream();
		datas.write(pKeyID);
		datas.write(psnoIndex);
		datas.write(text_offset);
		
		// Auth mode 1 covers 4 bytes: pKeyID, 0x81 and the two zero offset bytes. These must match
		// the PIK payload after the port byte.
		byte[] authCode = Native.getAuthCode((byte)1, datas.toByteArray(),byteRandom);
		Log.d("epin","authCode:"+HexUtil.bcd2str(authCode));
		//选择pik密钥
		
		bout.reset();
		
		bout.write(portId);	
		bout.write(pKeyID);
		bout.write(psnoIndex);
		bout.write(text_offset);
		bout.write(authCode);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_PIK, bout.toByteArray()));
			Log.d("epin","选择PIK成功");
	
		}catch(Exception e){
			throw e;
		}
		
		//加密卡号
		byte[] enCardno = Native.getCardno(byteRandom, cardno);
		Log.d("epin","enCardno:"+HexUtil.bcd2str(enCardno));
		//加密提示信息
		byte[] etips = Native.getTips(byteRandom, tips);
		Log.d("epin","etips:"+HexUtil.bcd2str(etips));
		//获取密码
		setSocketTimeout(timeout);
		// The caller's timeout was set just above. The get-PIN payload is port, 0, 0x80, min, max,
		// then the encrypted card number and tips. min and max go through write(int), so only
		// their low byte is sent: 12 gives 0x0C, and 300 gives 0x2C.
		bout.reset();
		bout.write(portId);
		bout.write(0);
		bout.write(0x80);
		bout.write(min);
		bout.write(max);
		bout.write(enCardno);
		bout.write(etips);
		
		try{
			
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_PIN_WITH_METHOD_ONE, bout.toByteArray()));
			
		}catch(Exception e){
			// Only a read timeout triggers cleanup: cancelGetPin is sent, then receiveMessage(-1)
			// reads once more, and the timeout is rethrown. Other exceptions are rethrown without
			// this cleanup.
			if (e instanceof DraleroApiException.SocketReadTimeoutException){
				
				cancelGetPin();
				receiveMessage(-1);
			}
			
			throw e;
		}finally{
			// Runs on success and on failure, so later commands go back to the 600000 ms default
			// instead of the caller's value.
			setSocketTimeout(this.socket_timeout);
		}
		Log.d("epin","获得密文成功");
		
		// A null response yields null; otherwise the reply's data is returned as received.
		if(response==null){
			return null;
		}
		return response.getData();
	}

	/**
	 * Same steps and payload as getPinModeOne; only the command code differs, 0x8C instead of
	 * 0x8B.
	 */
	@Override
	public byte[] getPinModeTwo(byte pKeyID, int min, int max, byte[] cardno, byte[] tips,
			int timeout) throws Exception {
		
		
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		int dir = 1;  //目录号
		int psnoIndex = 0x81;//PSNO下标
		byte[] text_offset = {0x0,0x0}; //串偏移长度,暂时置0
		
		
		//选择目录		
		bout.reset();
		bout.write(portId);
		//目录号
		bout.write(dir);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();
			 
		}catch(Exception e){
			throw e;
			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));
		
		//计算认证码
		ByteArrayOutputStream datas = new ByteArrayOutputStream();
		datas.write(pKeyID);
		datas.write(psnoIndex);
		datas.write(text_offset);
		
		byte[] authCode = Native.getAuthCode((byte)1, datas.toByteArray(),byteRandom);
		Log.d("epin","authCode:"+HexUtil.bcd2str(authCode));
		//选择pik密钥
		
		bout.reset();
		
		bout.write(portId);	
		bout.write(pKeyID);
		bout.write(psnoIndex);
		bout.write(text_offset);
		bout.write(authCode);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_PIK, bout.toByteArray()));
			Log.d("epin","选择PIK成功");
	
		}catch(Exception e){
			throw e;
		}
		
		//加密卡号
		byte[] enCardno = Native.getCardno(byteRandom, cardno);
		Log.d("epin","enCardno:"+HexUtil.bcd2str(enCardno));
		//加密提示信息
		byte[] etips = Native.getTips(byteRandom, tips);
		Log.d("epin","etips:"+HexUtil.bcd2str(etips));
		//获取密码
		setSocketTimeout(timeout);
		bout.reset();
		bout.write(portId);
		bout.write(0);
		bout.write(0x80);
		bout.write(min);
		bout.write(max);
		bout.write(enCardno);
		bout.write(etips);
		
		try{
			
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_PIN_WITH_METHOD_TWO, bout.toByteArray()));
			
		}catch(Exception e){
			if (e instanceof DraleroApiException.SocketReadTimeoutException){
				
				cancelGetPin();
				receiveMessage(-1);
			}
			
			throw e;
		}finally{
			setSocketTimeout(this.socket_timeout);
		}
		Log.d("epin","获得密文成功");
		
		if(response==null){
			return null;
		}
		return response.getData();
		
	}

	/**
	 * The MAC input mab is first sent with the 0x91 command, with two zero bytes after the port.
	 * The MAC command then names the key and data index and carries an auth code. The reply loses
	 * its last 8 bytes.
	 */
	@Override
	public byte[] getMac(byte wKeyID, byte[] mab, byte type, byte mode)
			throws Exception {
		
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		byte pkeyId = 0;
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		int dir = 1;  //目录号				
		bout.reset();
		bout.write(portId);
		//目录号
		bout.write(dir);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();
			 
		}catch(Exception e){
			throw e;
			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));
		bout.reset();
		bout.write(portId);//端口号
		bout.write(0);
		bout.write(0);
		bout.write(mab);//所有输入数据
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_TRANS_ENCRYPT, bout.toByteArray()));
			Log.d("epin","传输数据成功:");
		}catch(Exception e){
			throw e;
		}
		// type 0 to 5 maps to key index 2 to 7. Any other type leaves pkeyId at 0.
		if(type == 0){
			pkeyId = 2;
		}else if(type == 1){
			pkeyId = 3;
		}else if(type == 2){
			pkeyId = 4;
		}else if(type == 3){
			pkeyId = 5;
		}else if(type == 4){
			pkeyId = 6;
		}else if(type == 5){
			pkeyId = 7;
		}
		byte mode0 = 0;
		if(mode==0){
			mode0 = 0;
		}else{
			mode0 = (byte) 0x80;
		}
		// Bit 0x80 carries the mode. For example, type 1 with a non-zero mode gives 3 | 0x80 =
		// 0x83, and with mode 0 it gives 0x03.
		byte dataindex = (byte) (pkeyId | mode0);
		ByteArrayOutputStream datas = new ByteArrayOutputStream();
		datas.write(wKeyID);
		datas.write(0x80);
		datas.write(dataindex);
		// Auth covers wKeyID, 0x80 and dataindex, the same three bytes that follow the port in the
		// MAC payload.
		byte[] authCode = Native.getAuthCode((byte)1, datas.toByteArray(),byteRandom);
		Log.d("epin","authCode:"+HexUtil.bcd2str(authCode));
		
		//获取mac
		bout.reset();
		bout.write(portId);
		bout.write(wKeyID);
		bout.write(0x80);
		bout.write(dataindex);
		bout.write(authCode);	
		
		CidWireDataHeader macResponse;
		
		try{
			macResponse = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_MAC, bout.toByteArray()));
			Log.d("epin","authCode:"+HexUtil.bcd2str(macResponse.getData()));
			
		}catch(Exception e){
			throw e;
		}
		
		//去掉末尾8字节
		byte[] mac = new byte[macResponse.getData().length-8];
		// The reply must hold at least 8 bytes, and the last 8 are dropped: a 16-byte reply
		// returns its first 8. A shorter reply makes the array size negative and throws
		// NegativeArraySizeException.
		System.arraycopy(macResponse.getData(), 0, mac, 0, macResponse.getData().length-8);
		
		return mac;
		
	}

	/**
	 * Sends one command, then slices the reply into the arrays already held by a new version
	 * object and stores them back through the setters.
	 */
	@Override
	public ExternalPINpadUtil.ExternalPINPadVersion getVersion() throws Exception {
		
		ExternalPINpadUtil.ExternalPINPadVersion version = new ExternalPINpadUtil.ExternalPINPadVersion();
		CidWireDataHeader response;
		byte[] data;
		byte[] hardware;
		byte[] sn;
		byte[] id;
		byte[] ax;
		byte[] no;
		byte[] firm;
		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_VERSION,new byte[] {1}));
			 data = response.getData();
			 hardware = version.getHardware();
			 sn = version.getSn();
			 id = version.getId();
			 ax = version.getAx();
			 no = version.getNo();
			 firm = version.getFirm();
			 // Fixed layout: hardware at 0–7, sn at 8–23, id at 24–31, ax at 32–39, no at 40–41,
			 // firm at 42–49. The reply needs at least 50 bytes, and each target array must
			 // already be that long; otherwise arraycopy throws IndexOutOfBoundsException.
			 System.arraycopy(data, 0, hardware, 0, 8);
			 System.arraycopy(data, 8, sn, 0, 16);
			 System.arraycopy(data, 24, id, 0, 8);
			 System.arraycopy(data, 32, ax, 0, 8);
			 System.arraycopy(data, 40, no, 0, 2);
			 System.arraycopy(data, 42, firm, 0, 8);
			 
			 version.setAx(ax);
			 version.setHardware(hardware);
			 version.setFirm(firm);
			 version.setId(id);
			 version.setNo(no);
			 version.setSn(sn);
			 
		}catch(Exception e){
			throw e;
		}
		
		
		return version;
	}

	/**
	 * Encrypts ciphertext against a fresh random with Native.getDisplayTips, then sends it for one
	 * display line with an auth code over the line byte and the encrypted text.
	 */
	@Override
	public void display(int lineNum, byte[] ciphertext, byte type)
			throws Exception {
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		int dir = 1;  //目录号
		bout.reset();
		bout.write(portId);
		//目录号
		bout.write(dir);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();
			 
		}catch(Exception e){
			throw e;
			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));
		
		
		// Only lineNum 1 uses the first line; any other value, including 0, goes to the second
		// line.
		if(lineNum == 1){
			//数据要进行加密,然后调用so进行认证
			byte[] tips = Native.getDisplayTips(byteRandom, ciphertext);
			Log.d("epin","tips:"+HexUtil.bcd2str(tips));
			ByteArrayOutputStream datasLineOne = new ByteArrayOutputStream();
			// type 0 gives line byte 0; any other type sets bit 0x80, giving 0x80.
			byte line = 0;
			if(type == 0){
				line = 0;
			}else{
				line = (byte) (0x80);
			}
			datasLineOne.write(line);
			datasLineOne.write(tips);
			byte[] authCode = Native.getAuthCode((byte)1, datasLineOne.toByteArray(),byteRandom);
			Log.d("epin","authCodeLineOne:"+HexUtil.bcd2str(authCode));
			
			bout.reset();
			bout.write(portId);
			bout.write(line);
			bout.write(tips);
			bout.write(authCode);
			
			try{
				sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_DISPLAY, bout.toByteArray()));
			Log.d("epin","显示成功");
			}catch(Exception e){
				throw e;
			}
			
		}else{
			
			//数据要进行加密,然后调用so进行认证
			byte[] tips = Native.getDisplayTips(byteRandom, ciphertext);
			Log.d("epin","tipsLineOne:"+HexUtil.bcd2str(tips));
			ByteArrayOutputStream datasLineTwo = new ByteArrayOutputStream();
			// Second line: type 0 gives 1, otherwise 0x81. Both branches are otherwise identical.
			byte line = 0;
			if(type == 0){
				line = 1;
			}else{
				line = (byte) (0x81);
			}
			datasLineTwo.write(line);
			datasLineTwo.write(tips);
			byte[] authCode = Native.getAuthCode((byte)1, datasLineTwo.toByteArray(),byteRandom);
			Log.d("epin","authCodeLineOne:"+HexUtil.bcd2str(authCode));
			
			bout.reset();
			bout.write(portId);
			bout.write(line);
			bout.write(tips);
			bout.write(authCode);
			
			try{
				sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_DISPLAY, bout.toByteArray()));
			Log.d("epin","显示成功");
			}catch(Exception e){
				throw e;
			}
			
			
		}		
			
	}

	/**
	 * Same transfer-then-command pattern as getMac: the data goes out with 0x91, then 0x92 runs
	 * with the chosen key and mode, and the last 8 reply bytes are dropped.
	 */
	@Override
	public byte[] encryptData(byte wKeyID, byte mode, byte[] data)
			throws Exception {
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		int dir = 1;  //目录号				
		bout.reset();
		bout.write(portId);
		//目录号
		bout.write(dir);
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();
			 
		}catch(Exception e){
			throw e;
			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));
		bout.reset();
		bout.write(portId);//端口号
		bout.write(0);
		bout.write(0);
		bout.write(data);//所有输入数据
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_TRANS_ENCRYPT, bout.toByteArray()));
			Log.d("epin","传输数据成功:");
		}catch(Exception e){
			throw e;
		}
		// mode 0 gives 0xA0; every other mode gives 0x80.
		byte mode0 = 0;
		if(mode==0){
			mode0 = (byte) 0xA0;
		}else{
			mode0 = (byte) 0x80;
		}		
		ByteArrayOutputStream datas = new ByteArrayOutputStream();
		datas.write(wKeyID);
		datas.write(mode0);
		byte[] authCode = Native.getAuthCode((byte)1, datas.toByteArray(),byteRandom);
		Log.d("epin","authCode:"+HexUtil.bcd2str(authCode));
		
		//数据加密
		bout.reset();
		bout.write(portId);
		bout.write(wKeyID);
		bout.write(mode0);	
		bout.write(authCode);		
		CidWireDataHeader encryptResponse;		
		try{
			encryptResponse = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_DATA_ENCRYPT, bout.toByteArray()));
			Log.d("epin","authCode:"+HexUtil.bcd2str(encryptResponse.getData()));
			
		}catch(Exception e){
			throw e;
		}		
		//去掉末尾8字节
		byte[] encrypt = new byte[encryptResponse.getData().length-8];
		// As in getMac, a reply under 8 bytes throws NegativeArraySizeException.
		System.arraycopy(encryptResponse.getData(), 0, encrypt, 0, encryptResponse.getData().length-8);
		return encrypt;
		
	}

	/**
	 * Clears work keys with a selector chosen by mode; the auth code covers exactly the selector
	 * bytes sent.
	 */
	@Override
	public void clearWKey(byte mode, byte wKeyID) throws Exception {

		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		int dir = 1;  //目录号			
		bout.reset();		
		bout.write(portId);		
		bout.write(dir);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
		Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();			 
		}catch(Exception e){
			throw e;			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));		
		ByteArrayOutputStream datas = new ByteArrayOutputStream();		
	
		// Modes 0–2 send the selector 0, 1 or 2 alone. Modes 3–5 send 0x80, 0x81 or 0x82 followed
		// by wKeyID, and mode 6 sends 0xFF. Any other mode writes nothing, so the auth code covers
		// no bytes.
		if(mode==0){
			datas.write(0);
		}else if(mode ==1){
			datas.write(1);
		}else if(mode ==2){
			datas.write(2);
		}else if(mode ==3){
			datas.write(0x80);
			datas.write(wKeyID);
		}else if(mode ==4){
			datas.write(0x81);
			datas.write(wKeyID);
		}else if(mode ==5){
			datas.write(0x82);
			datas.write(wKeyID);
		}else if(mode ==6){
			datas.write(0xFF);
		}
		byte[] authCode = Native.getAuthCode((byte)1, datas.toByteArray(),byteRandom);
		Log.d("epin","authCode:"+HexUtil.bcd2str(authCode));
		// This chain repeats the one above byte for byte; the two must stay in step, or the auth
		// code will not match the payload.
		bout.reset();
		bout.write(portId);	
		if(mode==0){
			bout.write(0);
		}else if(mode ==1){
			bout.write(1);
		}else if(mode ==2){
			bout.write(2);
		}else if(mode ==3){
			bout.write(0x80);
			bout.write(wKeyID);
		}else if(mode ==4){
			bout.write(0x81);
			bout.write(wKeyID);
		}else if(mode ==5){
			bout.write(0x82);
			bout.write(wKeyID);
		}else if(mode ==6){
			bout.write(0xFF);
		}			
		bout.write(authCode);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_CLEAR_WKEY, bout.toByteArray()));
			Log.d("epin","成功:");
	
		}catch(Exception e){
			throw e;
		}
	}
	

	/**
	 * Downloads a master key in three frames that share one random; each frame gets its own auth
	 * code (mode 3), because only the part number changes between them.
	 */
	@Override
	public void downloadMkey(byte mKeyID, byte mode, byte[] key) throws Exception {
		byte portId=1;
		CidWireDataHeader response;
		byte[] byteRandom; //随机数
		// Part numbers sent in the three frames, in order.
		byte[] cno = {1,2,3};
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();	
		int dir = 1;  //目录号				
		bout.reset();		
		bout.write(portId);		
		bout.write(dir);
		
		try{
			sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_SELECT_DIR, bout.toByteArray()));
			Log.d("epin","选择目录成功");
		}catch(Exception e){
			throw e;
		}
		
		//获取随机数		
		try{
			response = sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_GET_RANDOM, new byte[] {1}));
			 byteRandom = response.getData();			 
		}catch(Exception e){
			throw e;			
		}
		Log.d("epin","random:"+HexUtil.bcd2str(byteRandom));		
		ByteArrayOutputStream datas = new ByteArrayOutputStream();		
	
		byte mode0 = 0;
		// mode 0, 1 and 2 map to 0x82, 0x81 and 0x80. Any other mode leaves 0.
		if(mode==0){
			mode0 = (byte)0x82;
		}else if(mode ==1){
			mode0 = (byte)0x81;
		}else if(mode ==2){
			mode0 = (byte)0x80;
		}
		//主密钥分三次下载
		for(int i=0;i<3;i++){
			// Reset for each part so that each auth code covers only mKeyID, mode0, that part
			// number and key, the same bytes that follow the port in the frame.
			datas.reset();
			datas.write(mKeyID);
			datas.write(mode0);
			datas.write(cno[i]);
			datas.write(key);
			
			byte[] authCode = Native.getAuthCode((byte)3, datas.toByteArray(),byteRandom);
			Log.d("epin","authCode:"+HexUtil.bcd2str(authCode));
			
			//下载主密钥
			bout.reset();
			bout.write(portId);
			bout.write(mKeyID);//主密钥号
			bout.write(mode0);
			bout.write(cno[i]);
			bout.write(key);
			bout.write(authCode);//认证码
			
			try{
				// A failure on any part throws at once, so the later parts are not sent.
				sendAndReceiveMessage(new CidWireDataHeader(DEVICEID, PINPAD_DOWNLOAD_MKEY, bout.toByteArray()));
				Log.d("epin","成功 "+i);
		
			}catch(Exception e){
				throw e;
			}
			
		}
		
		
	}

}
