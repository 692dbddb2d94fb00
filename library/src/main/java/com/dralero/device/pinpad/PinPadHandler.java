/*
 * Delivers PIN pad messages to one listener, choosing the listener method by the message's what
 * code.
 */
package com.dralero.device.pinpad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dralero.device.pinpad.dao.PinPadListener;

/**
 * 在主线程把密码键盘消息交给监听器: 0 PIN块, 2 按键, 3 取消, 4 错误, 5 显示
 */
public class PinPadHandler extends Handler {
	public static class MessageFiled {
		public static final String READPINLEN = "readPinLen";
	}

	private PinPadListener listener;

	public PinPadHandler(PinPadListener listener) {
		// Binding to the main looper makes every listener call run on the main thread, whichever
		// thread sent the message.
		super(Looper.getMainLooper());
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other code, including 1, is dropped, and displayEnd is never called from here.
		switch (msg.what) {
		case 0:
			listener.onPinBlock((byte[]) msg.obj);
			break;
		case 2:
			// If the bundle has no READPINLEN entry, Bundle.getInt yields 0.
			listener.onKeyPress(msg.getData().getInt(MessageFiled.READPINLEN));
			break;
		case 3:
			listener.onCancel((String) msg.obj);
			break;
		case 4:
			listener.onError((String) msg.obj);
			break;
		case 5:
			listener.onDisplay(msg.getData().getString("firstLine"),
					msg.getData().getString("secondLine"));
			break;
		default:
			break;
		}
	}
}
