/*
 * Base checked exception for the library, with nested subclasses for invalid packets, device
 * operations, printer errors, socket read timeout and cancel, and device indications. Subclasses
 * that carry a message or id override printStackTrace to write that detail to standard error
 * before the usual trace.
 */
package com.dralero.mid.exception;

/**
 * 
 *          说明: 库接口异常信息类
 */
public class DraleroApiException  extends Exception {

	/**
	 * 
	 *          说明: 数据报文非法
	 */
	public static class InvalidPacketException extends DraleroApiException {
		/**
		 * The message is kept in this field rather than passed to super, so getMessage does not
		 * return it; only printStackTrace prints it, and only when it is set.
		 */
		String msg=null;
		public InvalidPacketException() {
		}
		public InvalidPacketException(String msg) {
			this.msg=msg;
		}
		
		public void printStackTrace(){
			if(msg!=null){
				System.err.println(msg);
			}
			super.printStackTrace();
		}
	}

	/**
	 * 说明: 设备操作异常
	 */
	public static class DevOperateException extends DraleroApiException {
	}
	
	/**
	 * 说明: 打印机异常
	 */
	public static class PrinterException extends DraleroApiException {
		private int eventId = 0;
		public PrinterException() {
		}
		public PrinterException(int exceptionId) {
		 // Only the low byte is kept, so -1 becomes 255 and 0x1FF becomes 255.
		 this.eventId=exceptionId & 0xff;
		}
		public int getEventId(){
			return eventId;
		}

		public void printStackTrace(){
			System.err.println("An exception occurs by printer , The error id is  " + eventId
					+ " ,please refer to error list");
			super.printStackTrace();
		}
	}
	
	/**
	 * 说明: Socket读数据超时
	 */
	public static class SocketReadTimeoutException extends DraleroApiException {
	}
	
	/**
	 * 说明: 命令取消异常
	 */
	public static class SocketReadCancelException extends DraleroApiException {
	}
	
	/**
	 * 说明: 设备指示事件异常
	 */
	public static class IndicationException extends DraleroApiException {
		private int devId = -1;
		private int eventId= -1;
		public IndicationException() {			
		}
		
		public IndicationException(int devId,int eventId) {	
			// Both ids keep only their low byte; the -1 defaults remain only when the no-argument
			// constructor is used.
			this.devId=devId & 0xff;
			this.eventId=eventId & 0xff;
		}

		public int getDevId() {
			return devId;
		}

		public int getEventId() {
			return eventId;
		}
		
		public void printStackTrace(){
			System.err.println("An exception occurs by device : " + devId
					+ "  , The error id is  0x" + Integer.toHexString(eventId)
					+ " ,please refer to error list");
			super.printStackTrace();
		}
	}

}
