/*
 * Drives a PIN pad over the socket link that AbstractDev provides. Each command is a
 * CidWireDataHeader built from device id 1, a method id and an optional payload. Most operations
 * are one request and one reply. getPin instead loops over key events until the PIN is done, the
 * entry is cancelled, a timeout occurs or nothing arrives. cancelGetPin and confirmGetPin share
 * one method id and differ only in the payload byte. close always releases the socket.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.util.KeyEventCallBack;

import org.apache.log4j.Logger;

/**
 * PINPAD设备实现类
 *
 */
class PinPadDevSocketImp extends AbstractDev implements PINPadDevInf {
	private static final Logger log = Logger.getLogger(PinPadDevSocketImp.class);
	/**
	 * This field is static, so setInputTimeOut changes the key-event wait for every PIN pad
	 * instance, not just one.
	 */
	private static int keyEvent_Timeout = 60 * 1000;
	private static final byte IPinPadDevId = 1;
	private static final byte IPinPadOpenMethodId = 1;
	private static final byte IPinPadCloseMethodId = 2;
	private static final byte IPinPadGetPINMethodId = 9;
	private static final byte IPinPadCancelGetPinMethodId = 10;
	// MAC运算
	private static final byte IPinPadEncryptDataMethodId = 16;
	private static final byte IPinPadGetMacMethodId = 15;
	// 设备测试
	private static final byte IPinPadConnectionTestMethodId = 19;
	// 设备随机数
	private static final byte IPinPadGetRandomMethodId = 22;
	//注入密钥
	private static final byte IPinPadDownloadKEK_WKMethodId = 24;

	/**
	 * 创建PINPAD设备对象
	 *
	 * @throws Exception
	 */
	public PinPadDevSocketImp() throws Exception {
		super();

	}

	@Override
	public void open() throws Exception {
		log.debug("正在打开密码键盘......");
		sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId, IPinPadOpenMethodId));
		log.debug("密码键盘打开成功......");
	}

	@Override
	public void close() throws Exception {
		log.debug("正在关闭密码键盘......");
		try {
			sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId, IPinPadCloseMethodId));
			log.debug("关闭密码键盘成功......");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			log.debug("关闭socket连接......");
			// closeSocket runs in finally, so it runs whether or not the close command succeeded.
			closeSocket();
			log.debug("关闭socket连接成功");
		}
	}

	/**
	 * Sends the PIN command and then reads key events, each waited for up to keyEvent_Timeout. The
	 * first data byte is the event id, the second is ret and the third is the PIN length. Event
	 * 0x89 throws a timeout exception, ret 0 returns the PIN block, ret 1 ends the entry, and ret
	 * 2 reports progress through the callback and keeps looping.
	 */
	@Override
	public byte[] getPin(PINPadUtil.GetPINCmd cmd, KeyEventCallBack callBack) throws Exception {
		byte[] data = cmd.getCmd();
		byte[] pinBlock = null;
		// 获取输入次数
		cmd.getInputTimes();
		log.debug("PIN输入......");
		sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId, IPinPadGetPINMethodId, data));
		log.debug("PIN输入设置成功......");
		// PIN键盘输入
		log.debug("监听PIN输入......");
		while (true) {
			CidWireDataHeader keyEvent = receiveMessage(keyEvent_Timeout);

			// 接收到交互类事件
			// 交互事件格式为 0x02 + ret + pinLen. +提示信息1(可不存在)+提示信息2(key_state) enable=1，不能输入按键
			// +提示信息3（pwd_state）. Enable=1，PIN输入正确且结束 .+提示信息4(cur_input_numbers) pinLen=
			// 输入密码长度
			if (keyEvent == null) {
				// pinBlock is still null here, so a missing event returns null.
				return pinBlock;
			}

			data = keyEvent.getData();

			// 处理按键超时事件
			int eventID = data[0] & 0xff;

			if (eventID == 0x89) {
				throw new DraleroApiException.SocketReadTimeoutException();
			}

			// ret返回值
			// ret：0：PIN输入正确，且输入结束
			// ret：1：取消PIN输入
			// ret：2：请再次输入
			byte ret = data[1];

			// PIN长度
			byte PINLen = data[2];
			// 输入正确，输入结束
			if (ret == 0) {
				// For example, data {id, 0, 8, b0..b7} gives an 8-byte block copied from index 3.
				pinBlock = new byte[PINLen];
				// PINBLOCK
				System.arraycopy(data, 3, pinBlock, 0, PINLen);
				return pinBlock;
			}
			// 取消输入
			else if (ret == 1) {
				// 第四个字节为取消输入次数
				if (data.length >= 4) {
					// A fourth byte equal to 4 raises IndicationException code 14. Any other
					// count, or no fourth byte at all, returns null.
					byte cancelCount = data[3];
					if (cancelCount != 4) {
						return null;
					}
					// 抛出取消输入超过4次异常
					else if (cancelCount == 4) {
						throw new DraleroApiException.IndicationException(IPinPadDevId, 14);
					}
				} else {
					return null;
				}
			}
			// 请再次输入
			else if (ret == 2) {
				// Hint bytes follow the PIN bytes. The second hint byte chooses the message: 0x30
				// means the input is too short and 0x31 asks for input again. Any other value
				// leaves mes null. For example, PINLen 4 and a length of 9 give 2 hint bytes
				// starting at index 7.
				byte[] mesBytes = null;
				String mes = null;
				if (data.length > PINLen + 3) {
					mesBytes = new byte[data.length - PINLen - 3];
					System.arraycopy(data, PINLen + 3, mesBytes, 0, mesBytes.length);
					switch (mesBytes[1]) {
					case 0x30:
						mes = new String("输入长度不够".getBytes("gb2312"), "gb2312");
						break;
					case 0x31:
						mes = new String("请再次输入......".getBytes("gb2312"), "gb2312");
						break;
					default:
						break;
					}
				}

				// 收到请再次输入时触发回调函数通知用户进度
				callBack.excute(PINLen, mes);
			}
		}

	}

	@Override
	public void cancelGetPin() throws Exception {
		// 本地cancel
		cancelCurrentRead();
		// 通知后台cancel
		log.debug("正在取消PIN输入......");

		// Payload 0x01 marks a cancel. confirmGetPin sends 0x02 with the same method id.
		sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId, IPinPadCancelGetPinMethodId, new byte[] { 0x01 }));
		log.debug("取消PIN输入成功......");
	}

	@Override
	public void confirmGetPin() throws Exception {
		log.debug("正在确认PIN输入......");

		// sendMessage is used here with a 5-second timeout, so no reply is awaited, unlike the
		// cancel path.
		sendMessage(new CidWireDataHeader(IPinPadDevId, IPinPadCancelGetPinMethodId, new byte[] { 0x02 }), 5 * 1000);

		log.debug("确认PIN输入成功......");

	}

	@Override
	public byte[] getMac(PINPadUtil.GetMacCmd gmc) throws Exception {
		log.debug("MAC计算......");

		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
				IPinPadGetMacMethodId, gmc.getCmd()));

		byte[] result = response.getData();
		log.debug("MAC计算完成......");

		return result;
	}

	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		log.debug("传输加密......");

		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
				IPinPadEncryptDataMethodId, data));

		byte[] result = response.getData();
		log.debug("加密完成返回.....");

		return result;
	}

	/*
	 * **获取版本号**
	 */
	@Override
	public PINPadUtil.GetPINPadVersion getPinpadVer() throws Exception {
		// Uses the connection-test method id. The reply must hold at least 128 bytes: boot
		// software at 0, boot hardware at 16, boot build time at 32 (32 bytes), then app software
		// at 64, app hardware at 80 and app build time at 96 (32 bytes).
		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
				IPinPadConnectionTestMethodId));

		byte[] data = response.getData();
		byte[] bootHardVer = new byte[16];
		byte[] bootSoftVer = new byte[16];
		byte[] bootBuildTime = new byte[32];
		byte[] appHardVer = new byte[16];
		byte[] appSoftVer = new byte[16];
		byte[] appBuildTime = new byte[32];

		// 返回数据格式
		// Boot软件版本 + Boot硬件版本 + Boot构建日期 +
		// APP软件版本 +APP硬件版本 + APP构建日期 +

		System.arraycopy(data, 0, bootSoftVer, 0, bootSoftVer.length);
		System.arraycopy(data, 16, bootHardVer, 0, bootHardVer.length);
		System.arraycopy(data, 32, bootBuildTime, 0, bootBuildTime.length);
		System.arraycopy(data, 64, appSoftVer, 0, appSoftVer.length);
		System.arraycopy(data, 80, appHardVer, 0, appHardVer.length);
		System.arraycopy(data, 96, appBuildTime, 0, appBuildTime.length);

		PINPadUtil.GetPINPadVersion ver = new PINPadUtil.GetPINPadVersion();

		ver.setBootHardVer(bootHardVer);
		ver.setBootSoftVer(bootSoftVer);
		ver.setBootBuildTime(bootBuildTime);
		ver.setAppHardVer(appHardVer);
		ver.setAppSoftVer(appSoftVer);
		ver.setAppBuildTime(appBuildTime);
		return ver;
	}

	/*
	 * **获取随机数**
	 */
	@Override
	public byte[] getRandom() throws Exception {
		log.debug("取随机数......");
		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
				IPinPadGetRandomMethodId));

		byte[] result = response.getData();
		log.debug("取随机数完成......");

		return result;
	}

	@Override
	public void downloadKEK_WK(byte[] data) throws Exception {
		log.debug("更新密钥");

		sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId, IPinPadDownloadKEK_WKMethodId, data));

		log.debug("更新密钥成功");
    }

	@Override
	public void setInputTimeOut(int timeout) {
		// This writes the static timeout shared by all instances.
		keyEvent_Timeout = timeout;
	}

}
