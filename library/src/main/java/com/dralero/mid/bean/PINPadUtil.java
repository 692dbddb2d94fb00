package com.dralero.mid.bean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PINPadUtil {
	
	
	public static class EDSCmd{

		private byte enryptMode;
		private byte enryptOrDecrypt;
		private byte enrypt3DES;
		private byte enryptMAC;
		private byte[] packData;
		private byte[] mac;
		public static byte MODE_ENCRYPT_COMMUNICATION = 0;
		public static byte MODE_ENCRYPT_STORAGE = 1;
		public static byte MODE_ENCRYPT = 0;
		public static byte MODE_DECRYPT = 1;
		public static byte MODE_3DES = 1;
		public static byte MODE_MAC = 1;
		public  EDSCmd() {
			enrypt3DES = 0;
			enryptMAC = 0;
		}
		/**
		 * 加密模式
		 * @param enryptMode the enryptMode to set
		 */
		public void setEnryptMode(byte enryptMode) {
			this.enryptMode = enryptMode;
		}
		/**
		 * 加密、解密模式
		 * @param enryptOrDecrypt the enryptOrDecrypt to set
		 */
		public void setEnryptOrDecrypt(byte enryptOrDecrypt) {
			this.enryptOrDecrypt = enryptOrDecrypt;
		}
		/**
		 * 3DES模式开关
		 * @param enrypt3des the enrypt3DES to set
		 */
		public void setEnrypt3DES(byte enrypt3des) {
			enrypt3DES = enrypt3des;
		}
		/**
		 * 计算MAC开关
		 * @param enryptMAC the enryptMAC to set
		 */
		public void setEnryptMAC(byte enryptMAC) {
			this.enryptMAC = enryptMAC;
		}
		/**
		 * 加解密数据包
		 * @param packData the packData to set
		 */
		public void setPackData(byte[] packData) {
			this.packData = packData;
		}
		/**
		 * 待校验或校验数据
		 * @param mac the mac to set
		 */
		public void setMac(byte[] mac) {
			this.mac = mac;
		}
		/**
		 * 加密模式
		 * 加解密操作
		 * 是否为3DES加密模式
		 * 是否计算MAC
		 * @return
		 */
		private byte getMode(){
			// Bit 7 is storage or communication mode, bit 6 is decrypt, bit 1 is 3DES and bit 0 is
			// MAC; each field is expected to be 0 or 1. Storage mode with decrypt and 3DES,
			// without MAC, gives 0xC2.
			return (byte) (enryptMode << 7 | enryptOrDecrypt << 6 | enrypt3DES << 1 | enryptMAC);
		}
		/**
		 * 获取加解密请求命令
		 * @return
		 * @throws IOException 
		 */
		public byte[] getCmd() throws IOException{
			// packData is required; mac is appended only when set, so a request without a MAC is
			// just the mode byte followed by the data.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(getMode());
			bout.write(packData);
			if(mac!=null){
				bout.write(mac);
			}
			return bout.toByteArray();
			
		}
		/**
		 * @return the enryptMode
		 */
		public byte getEnryptMode() {
			return enryptMode;
		}
		/**
		 * @return the enryptOrDecrypt
		 */
		public byte getEnryptOrDecrypt() {
			return enryptOrDecrypt;
		}
		/**
		 * @return the enrypt3DES
		 */
		public byte getEnrypt3DES() {
			return enrypt3DES;
		}
		/**
		 * @return the enryptMAC
		 */
		public byte getEnryptMAC() {
			return enryptMAC;
		}
		/**
		 * @return the packData
		 */
		public byte[] getPackData() {
			return packData;
		}
		/**
		 * @return the mac
		 */
		public byte[] getMac() {
			return mac;
		}
		
		
	}
	
	public static class DownTMSCmd{

		public static final byte MODE_PLAIN = 0;
		public static final byte MODE_ENCRYPT = 1;
		
		public static final byte MODE_ECB = 0;
		public static final byte MODE_CBC = 1;
		
		
		public static final byte TYPE_PIKKEK = 0;
		public static final byte TYPE_MAKKEK = 1;
		public static final byte TYPE_TDKKEK = 2;
		public static final byte TYPE_IS8_PIKKEK = 3;
		public static final byte TYPE_IS8_MAKKEK = 4;
		public static final byte TYPE_IS8_TDKKEK = 5;
		public static final byte TYPE_TMS = 6;
		
		
		private byte keyMode;
		private byte ecbOrCbc;
		private byte type;
		private byte tmsId;
		private byte mKeyId;
		private byte[] key;
		private byte[] checkValue;
		private int ckLen;
		/**
		 * @return the keyMode
		 */
		public byte getKeyMode() {
			return keyMode;
		}
		/**
		 * @param keyMode the keyMode to set
		 */
		public void setKeyMode(byte keyMode) {
			this.keyMode = keyMode;
		}
		/**
		 * @return the ecbOrCbc
		 */
		public byte getEcbOrCbc() {
			return ecbOrCbc;
		}
		/**
		 * @param ecbOrCbc the ecbOrCbc to set
		 */
		public void setEcbOrCbc(byte ecbOrCbc) {
			this.ecbOrCbc = ecbOrCbc;
		}
		/**
		 * @return the type
		 */
		public byte getType() {
			return type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(byte type) {
			this.type = type;
		}
		/**
		 * @return the tmsId
		 */
		public byte getTmsId() {
			return tmsId;
		}
		/**
		 * @param tmsId the tmsId to set
		 */
		public void setTmsId(byte tmsId) {
			this.tmsId = tmsId;
		}
		/**
		 * @return the mKeyId
		 */
		public byte getmKeyId() {
			return mKeyId;
		}
		/**
		 * @param mKeyId the mKeyId to set
		 */
		public void setmKeyId(byte mKeyId) {
			this.mKeyId = mKeyId;
		}
		/**
		 * @return the key
		 */
		public byte[] getKey() {
			return key;
		}
		/**
		 * @param key the key to set
		 */
		public void setKey(byte[] key) {
			this.key = key;
		}
		/**
		 * @return the checkValue
		 */
		public byte[] getCheckValue() {
			return checkValue;
		}
		/**
		 * @param checkValue the checkValue to set
		 */
		public void setCheckValue(byte[] checkValue) {
			this.checkValue = checkValue;
		}
		/**
		 * @return the ckLen
		 */
		public int getCkLen() {
			return ckLen;
		}
		/**
		 * @param ckLen the ckLen to set
		 */
		public void setCkLen(int ckLen) {
			this.ckLen = ckLen;
		}
		private byte getMode(){
			// ckLen 0 sets 0x40, ckLen 4 adds no bits, and any other ckLen is shifted into the
			// upper nibble, e.g. ckLen 3 gives 0x30. A nonzero keyMode adds 0x80 and CBC adds
			// 0x08, so ckLen 4 with encrypted CBC gives 0x88 and ckLen 0 with plain ECB gives
			// 0x40.
			byte mode = ckLen==0 ?(byte)0x40:0 ;
			if(ckLen!=0)
				mode |= ckLen==4 ?0:ckLen<<4;
			System.out.println("keyMode :" + keyMode);
			mode |=(byte)(keyMode==MODE_PLAIN?0:0x80);
			mode |=(byte)(ecbOrCbc==MODE_ECB?0:8);
			return mode;
			
		}
		
		/**
		 * ckLen travels only inside the mode byte; nothing here checks that checkValue holds that
		 * many bytes. key and checkValue must be set, since writing a null array throws
		 * NullPointerException.
		 */
		public byte[] getCmd() throws IOException{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(getMode());
			bos.write(type);
			bos.write(tmsId);
			bos.write(mKeyId);
			bos.write(key);	
			bos.write(checkValue);
			return bos.toByteArray();
		}
	}
	
	
	public static class GetPINCmd{
		private byte wMode = 0;
		private byte wKeyId = 0;
		private byte encryMode;
		private byte needCardCalc;
		private byte inputTimes;
		private byte PINMode;
		/**
		 * PIN length limits default to 6 to 6 and are sent as one byte each.
		 */
		private byte min = 6;
		private byte max = 6;
		private byte[] cardNo = null;
		private byte[] random;
		private String extrasMessage;
		private boolean cancelable = true;
		private boolean showMask = true;
		private boolean showInputBox = true;
		private boolean randomKeybord = false;
		private String logo = "Dralero";



		public static byte MODE_TDES = 0;
		public static byte MODE_SM4 = 1;
		public static byte MODE_ISO_ENCRYPT_ZERO = 0;
		public static byte MODE_ISO_ENCRYPT_ONE = 1;
		public static byte MODE_ISO_ENCRYPT_TWO = 2;
		public static byte MODE_ISO_ENCRYPT_THREE = 3;
		public static byte MODE_ISO_ENCRYPT_FOUR = 4;
		public static byte MODE_NEED_CARD = 1;
		public static byte MODE_NO_NEED_CARD = 0;
		public static byte MODE_INPUT_TIMES_ONCE = 0;
		public static byte MODE_INPUT_TIMES_TWICE = 1;
		public static byte MODE_SELECT_PIN_MODE_WKEY = 0;

		public static byte MODE_SELECT_PIN_MODE_PROCESSKEY = 1;

		/**
		 * @param wMode the wMode to set
		 */
		public void setwMode(byte wMode) {
			this.wMode = wMode;
		}
		/**
		 * 控制是否采用随机数加密
		 * @param random the random to set
		 */
		public void setRandom(byte[] random) {
			this.random = random;
		}
		/**
		 * @param wKeyId the wKeyId to set
		 */
		public void setwKeyId(byte wKeyId) {
			this.wKeyId = wKeyId;
		}
		/**
		 * @return the cancelable
		 */
		public boolean isCancelable() {
			return cancelable;
		}
		/**
		 * 加密方式 DES3 SM4
		 * 是否需要卡号参与计算
		 * 密码输入次数
		 * 是否按取消键
		 * @return
		 */
		private byte getMode(){
			// Bit 7 is wMode, encryMode starts at bit 4, bit 3 is needCardCalc, bit 2 is
			// inputTimes, bit 1 is set when entry cannot be cancelled, and the low bits hold
			// PINMode. Each flag is expected to be 0 or 1, or it spills into the next field. For
			// example, SM4 with the card number, a single entry, cancelable, and the process key
			// gives 0x10|0x08|0x01 = 0x19.
			return (byte) (wMode << 7| encryMode << 4 | needCardCalc << 3 | inputTimes << 2 |(cancelable?0:1)<<1 | PINMode);
			
		}
		
		/**
		 * @param encryMode the encryMode to set
		 */
		public void setEncryMode(byte encryMode) {
			this.encryMode = encryMode;
		}
		/**
		 * @param needCardCalc the needCardCalc to set
		 */
		public void setNeedCardCalc(byte needCardCalc) {
			this.needCardCalc = needCardCalc;
		}
		/**
		 * 设置密码输入次数
		 * @param inputTimes the inputTimes to set
		 */
		public void setInputTimes(byte inputTimes) {
			this.inputTimes = inputTimes;
		}
		/**
		 * 控制是否可取消
		 * @param cancelable the cancelable to set
		 */
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		
		/**
		 * 获取密码输入次数
		 * @return
		 */
		public byte getInputTimes(){
			return inputTimes;
		}
		/**
		 * @param pINMode the pINMode to set
		 */
		public void setPINEncryMode(byte pINMode) {
			PINMode = pINMode;
		}
		/**
		 * 可输入的最小PIN长度
		 * @param min the min to set
		 */
		public void setMin(byte min) {
			this.min = min;
		}
		/**
		 * 可输入的最大PIN长度
		 * @param max the max to set
		 */
		public void setMax(byte max) {
			this.max = max;
		}
		/**
		 * 卡号
		 * @param cardNo the cardNo to set
		 */
		public void setCardNo(byte[] cardNo) {
			this.cardNo = cardNo;
		}
		
		/**
		 * Unlike the other commands, the key id comes before the mode byte. random must be set
		 * when PINMode is MODE_SELECT_PIN_MODE_PROCESSKEY, and cardNo when needCardCalc is
		 * MODE_NEED_CARD, or the write throws NullPointerException. showMask, showInputBox,
		 * randomKeybord and logo are not part of these bytes.
		 */
		public byte[] getCmd() throws IOException{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(wKeyId);
			bout.write(getMode());
			bout.write(min);
			bout.write(max);
			if(PINMode==MODE_SELECT_PIN_MODE_PROCESSKEY){
				bout.write(random);
			}
			if(needCardCalc == MODE_NEED_CARD){
				bout.write(cardNo);
			}
			// The text is encoded with the platform default charset and goes last, with no length
			// byte.
			if(extrasMessage!=null){
				bout.write(extrasMessage.getBytes());
			}
			
			return bout.toByteArray();
		}
		/**
		 * @return the wMode
		 */
		public byte getwMode() {
			return wMode;
		}
		/**
		 * @return the encryMode
		 */
		public byte getEncryMode() {
			return encryMode;
		}
		/**
		 * @return the cardNo
		 */
		public byte[] getCardNo() {
			return cardNo;
		}
		
		public boolean isShowMask() {
			return showMask;
		}
		public boolean isShowInputBox() {
			return showInputBox;
		}
		public void setShowMask(boolean showMask) {
			this.showMask = showMask;
		}
		public void setShowInputBox(boolean showInputBox) {
			this.showInputBox = showInputBox;
		}
		/**
		 * @return the randomKeybord
		 */
		public boolean isRandomKeybord() {
			return randomKeybord;
		}
		/**
		 * @param randomKeybord the randomKeybord to set
		 */
		public void setRandomKeybord(boolean randomKeybord) {
			this.randomKeybord = randomKeybord;
		}
		/**
		 * @return the logo
		 */
		public String getLogo() {
			return logo;
		}
		/**
		 * @param logo the logo to set
		 */
		public void setLogo(String logo) {
			this.logo = logo;
		}
		/**
		 * @return the max
		 */
		public byte getMax() {
			return max;
		}
		/**
		 * @return the min
		 */
		public byte getMin() {
			return min;
		}
		/**
		 * @return the needCardCalc
		 */
		public byte getNeedCardCalc() {
			return needCardCalc;
		}
		 		
		public byte getPINMode() {
			return PINMode;
		}
		/**
		 * @return the random
		 */
		public byte[] getRandom() {
			return random;
		}
		/**
		 * @return the wKeyId
		 */
		public byte getwKeyId() {
			return wKeyId;
		}
		/**
		 * @return the extrasMessage
		 */
		public String getExtrasMessage() {
			return extrasMessage;
		}
		/**
		 * @param extrasMessage the extrasMessage to set
		 */
		public void setExtrasMessage(String extrasMessage) {
			this.extrasMessage = extrasMessage;
		}
	}
	
	/**
	 * Keeps the bytes before the first zero byte, or all of them if there is none, for the getters
	 * to decode as GBK.
	 */
	private static byte[] formatBytes(byte[] data){
		
		int i = 0;
		for( ; i < data.length; i ++){
			if(data[i]==0)
				break;
		}
		return Arrays.copyOf(data, i);
	}
	
	public static class GetPINPadVersion{
		private byte[] bootHardVer = new byte[16];
		private byte[] bootSoftVer = new byte[16];
		private byte[] bootBuildTime = new byte[32];
		private byte[] appHardVer = new byte[16];
		private byte[] appSoftVer = new byte[16];
		private byte[] appBuildTime = new byte[32];
		/**
		 * @param bootHardVer the bootHardVer to set
		 */
		public void setBootHardVer(byte[] bootHardVer) {
			this.bootHardVer = bootHardVer;
		}
		/**
		 * @param bootSoftVer the bootSoftVer to set
		 */
		public void setBootSoftVer(byte[] bootSoftVer) {
			this.bootSoftVer = bootSoftVer;
		}
		/**
		 * @param bootBuildTime the bootBuildTime to set
		 */
		public void setBootBuildTime(byte[] bootBuildTime) {
			this.bootBuildTime = bootBuildTime;
		}
		/**
		 * @param appHardVer the appHardVer to set
		 */
		public void setAppHardVer(byte[] appHardVer) {
			this.appHardVer = appHardVer;
		}
		/**
		 * @param appSoftVer the appSoftVer to set
		 */
		public void setAppSoftVer(byte[] appSoftVer) {
			this.appSoftVer = appSoftVer;
		}
		/**
		 * @param appBuildTime the appBuildTime to set
		 */
		public void setAppBuildTime(byte[] appBuildTime) {
			this.appBuildTime = appBuildTime;
		}
		
		/**
		 * @return the bootHardVer
		 */
		public String getBootHardVer() throws UnsupportedEncodingException {
			return new String(formatBytes(bootHardVer),"GBK");
		}
		/**
		 * @return the bootSoftVer
		 */
		public String getBootSoftVer() throws UnsupportedEncodingException {
			return new String(formatBytes(bootSoftVer),"GBK");
		}
		/**
		 * @return the bootBuildTime
		 */
		public String getBootBuildTime() throws UnsupportedEncodingException {
			return new String(formatBytes(bootBuildTime),"GBK");
		}
		/**
		 * @return the appHardVer
		 */
		public String getAppHardVer() throws UnsupportedEncodingException {
			return new String(formatBytes(appHardVer),"GBK");
		}
		/**
		 * @return the appSoftVer
		 */
		public String getAppSoftVer() throws UnsupportedEncodingException {
			return new String(formatBytes(appSoftVer),"GBK");
		}
		/**
		 * @return the appBuildTime
		 */
		public String getAppBuildTime() throws UnsupportedEncodingException {
			return new String(formatBytes(appBuildTime),"GBK");
		}
		
	}	
	
	public static class GetMacCmd{
		private byte mode = 0;
		private byte wKeyID = 0;
		private byte type;
		private byte[] random;
		private byte[] data;
		public static byte DATA_FORMAT_00 = 0;
		public static byte DATA_FORMAT_80 = 1;
		public static byte DATA_FORMAT_NOTENOUGH_00 = 2;
		public static byte DATA_FORMAT_NOTENOUGH16_00 = 3;
		public static byte MODE_SM4_DEFAULT = 0;
		public static byte MODE_SM4_DEFINE = 1;
		public static byte MODE_SM4_SNK = 2;
		/**
		 * MODE_SM4_DEFINE_SR and MODE_DEFINE_SR share the value -63 (0xC1); MODE_DEFAULT is 0x80
		 * and MODE_DEFINE is 0x81.
		 */
		public static byte MODE_SM4_DEFINE_SR = -63;
		public static byte MODE_DEFAULT = -128;
		public static byte MODE_DEFINE = -127;		 
		public static byte MODE_DEFINE_SR = -63;
		public static byte TYPE_X9_9 = 0;
		public static byte TYPE_X919 = 2;
		public static byte TYPE_CUP_ECB = 3;
		public static byte TYPE_X919_MP = 4;
		public static byte TYPE_BOC_EXTENED = 5;
		public static byte TYPE_X919_00 = 6;
		public static byte TYPE_XOR_3DES = 7;
		public static byte TYPE_CUP_SM4 = 8;
		public static byte TYPE_CUP_ECB_16 = 9;
		public static byte TYPE_9606_MAC = 10;
		public static byte TYPE_SM4_CPU_ECB = 11;

		/**
		 * @param mode the mode to set
		 */
		public void setMode(byte mode) {
			this.mode = mode;
		}
		/**
		 * @param wKeyID the wKeyID to set
		 */
		public void setwKeyID(byte wKeyID) {
			this.wKeyID = wKeyID;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(byte type) {
			this.type = type;
		}
		/**
		 * @param random the random to set
		 */
		public void setRandom(byte[] random) {
			this.random = random;
		}
		/**
		 * @param data the data to set
		 */
		public void setData(byte[] data) {
			this.data = data;
		}
		
		/**
		 * Sets the type and pads the data by that type, as setDataByType does.
		 */
		public void setDataAndType(byte[] data,byte type) throws Exception {
			this.data = data;
			this.type = type;
			this.setDataByType(this.data,this.type);
		}
		
		/**
		 * Only data is replaced; this.type is left as it was, so set the type separately when the
		 * command must carry it. For the padding-only types, empty input stays empty.
		 */
		public void setDataByType(byte[] data,byte type) throws Exception{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			if(type==TYPE_X9_9){
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					// The bound uses the length captured before padding, so it stays fixed while
					// zeros are added; e.g. 13 bytes get 3 zeros to reach 16.
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);			
				}
			}else if(type == TYPE_X919_00){
				bout.write(data);
				bout.write(0);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);			
				}
			}else if(type== TYPE_X919){
				// 0x80 is appended before the zero padding, so 13 bytes become 14 and then 16, and
				// 16 bytes become 17 and then 24.
				bout.write(data);
				bout.write(0x80);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);	
				}
			}else if(type==TYPE_X919_MP){
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);				
				}
			}else if(type == TYPE_CUP_SM4){
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%16!=0){
					for(int i = 0; i < 16-datas.length%16 ;i ++)
						bout.write(0);
					
				}
			}else{
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);					
				}
			}
			this.data = bout.toByteArray();
			
		}
		
		/**
		 * 设置数据,并按照指定的格式进行格式化
		 * @param data
		 * @param format
		 * @throws Exception
		 */
		public void setData(byte[] data,byte format) throws Exception {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// DATA_FORMAT_00 always appends one 0x00 first, so 8 bytes become 16, whereas
			// DATA_FORMAT_NOTENOUGH_00 leaves 8 bytes as they are.
			if(format == DATA_FORMAT_00){
				bout.write(data);
				bout.write(0);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);			
				}
			}else  if(format== DATA_FORMAT_80){
				bout.write(data);
				bout.write(0x80);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);	
				}
			}else  if(format== DATA_FORMAT_NOTENOUGH_00){
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);					
				}
			}else if(format == DATA_FORMAT_NOTENOUGH16_00){
				// Pads to 16-byte blocks; e.g. 20 bytes get 12 zeros to reach 32.
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%16!=0){
					for(int i = 0; i < 16-datas.length%16 ;i ++)
						bout.write(0);
					
				}
			}else{
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if(datas.length%8!=0){
					for(int i = 0; i < 8-datas.length%8 ;i ++)
						bout.write(0);					
				}
			}
			this.data = bout.toByteArray();
			
		}
		
		
		/**
		 * Layout: mode, key id, type, optional random, then data as last stored by setData,
		 * setDataByType or setDataAndType.
		 */
		public byte[] getCmd() throws IOException{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(mode);
			bout.write(wKeyID);
			bout.write(type);
			// Random bytes are sent only when bit 0 of mode is set: MODE_SM4_DEFINE (1),
			// MODE_DEFINE (-127, 0x81) and MODE_DEFINE_SR (-63, 0xC1) need random to be set, while
			// MODE_SM4_DEFAULT, MODE_SM4_SNK and MODE_DEFAULT do not.
			if((mode&1)==1)
				bout.write(random);
			bout.write(data);
			return bout.toByteArray();
			
		}
		/**
		 * @return the mode
		 */
		public byte getMode() {
			return mode;
		}
		/**
		 * @return the wKeyID
		 */
		public byte getwKeyID() {
			return wKeyID;
		}
		/**
		 * @return the type
		 */
		public byte getType() {
			return type;
		}
		/**
		 * @return the random
		 */
		public byte[] getRandom() {
			return random;
		}
		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}
		
	}
	
	public static class EDRSACmd{
		private byte keyID;
		private byte mode_EncryptOrDecrypt;
		private byte mode_key;
		private byte[] data;
		public static byte MODE_ENCRYPT = 0;
		public static byte MODE_DECRYPT = 1;
		public static byte KEYMODE_PUBLIC = 0;
		public static byte KEYMODE_PRIVATE = 1;
		/**
		 * @param keyID the keyID to set
		 */
		public void setKeyID(byte keyID) {
			this.keyID = keyID;
		}
		/**
		 * @param mode_EncryptOrDecrypt the mode_EncryptOrDecrypt to set
		 */
		public void setMode_EncryptOrDecrypt(byte mode_EncryptOrDecrypt) {
			this.mode_EncryptOrDecrypt = mode_EncryptOrDecrypt;
		}
		/**
		 * @param mode_key the mode_key to set
		 */
		public void setMode_key(byte mode_key) {
			this.mode_key = mode_key;
		}
		/**
		 * @param data the data to set
		 */
		public void setData(byte[] data) {
			this.data = data;
		}

		private byte getMode(){
			// Bit 7 selects decrypt and the low bits select the key, so decrypting with the
			// private key gives 0x81.
			return (byte) (mode_EncryptOrDecrypt<<7 | mode_key);						
		}
		
		/**
		 * The key id is sent before the mode byte, and data follows with no length byte.
		 */
		public byte[] getCmd() throws IOException{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(keyID);
			bout.write(getMode());
			bout.write(data);
			return bout.toByteArray();
		}
		/**
		 * @return the keyID
		 */
		public byte getKeyID() {
			return keyID;
		}
		/**
		 * @return the mode_EncryptOrDecrypt
		 */
		public byte getMode_EncryptOrDecrypt() {
			return mode_EncryptOrDecrypt;
		}
		/**
		 * @return the mode_key
		 */
		public byte getMode_key() {
			return mode_key;
		}
		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}
		
		
	}
	
	public static class PINSignCmd{
		public static byte TYPE_M3_BOOT = 0x11;
		public static byte TYPE_M3_APP = 0x12;
		public static byte TYPE_A10_BOOT = 0x21;
		public static byte TYPE_A10_SYS = 0x22;
		public static byte TYPE_A10_APP = 0x23;
		
		private byte type;
		private byte[] hash;
		private byte[] sign;
		private byte[] msg;
		/**
		 * @param type the type to set
		 */
		public void setType(byte type) {
			this.type = type;
		}
		
		/**
		 * @param hash the hash to set
		 */
		public void setHash(byte[] hash) {
			this.hash = hash;
		}
		/**
		 * @param sign the sign to set
		 */
		public void setSign(byte[] sign) {
			this.sign = sign;
		}
		/**
		 * @param msg the msg to set
		 */
		public void setMsg(byte[] msg) {
			this.msg = msg;
		}
		/**
		 * The four fields are joined with no length bytes between them, and all four arrays must
		 * be set.
		 */
		public byte[] getCmd() throws IOException{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(type);
			bout.write(hash);
			bout.write(sign);
			bout.write(msg);
			return bout.toByteArray();
			
		}
		/**
		 * @return the type
		 */
		public byte getType() {
			return type;
		}
		/**
		 * @return the hash
		 */
		public byte[] getHash() {
			return hash;
		}
		/**
		 * @return the sign
		 */
		public byte[] getSign() {
			return sign;
		}
		/**
		 * @return the msg
		 */
		public byte[] getMsg() {
			return msg;
		}
	}
	
	public static class TmsDataDesCmd{
		public static final byte MODE_3DES = 0;
		public static final byte MODE_DES = 1;
		
		public static final byte MODE_ENCRYPT = 0;
		public static final byte MODE_DECRYPT = 1;
		
		public static final byte MODE_ECB = 0;
		public static final byte MODE_CBC = 1;
		
		public static final byte TYPE_PIK = 0;
		public static final byte TYPE_MAK = 1;
		public static final byte TYPE_TDK = 2;
		public static final byte TYPE_IS8_PIK = 3;
		public static final byte TYPE_IS8_MAK = 4;
		public static final byte TYPE_IS8_TDK = 5;
		public static final byte TYPE_TMS = 6;
		
		private byte mode_3des;
		private byte encryptOrDecrypt;
		private byte ecbOrCbc;
		private byte type;
		private byte wKeyId;
		private byte[] data;
		/**
		 * @return the mode_3des
		 */
		public byte getMode_3des() {
			return mode_3des;
		}
		/**
		 * @param mode_3des the mode_3des to set
		 */
		public void setMode_3des(byte mode_3des) {
			this.mode_3des = mode_3des;
		}
		/**
		 * @return the encryptOrDecrypt
		 */
		public byte getEncryptOrDecrypt() {
			return encryptOrDecrypt;
		}
		/**
		 * @param encryptOrDecrypt the encryptOrDecrypt to set
		 */
		public void setEncryptOrDecrypt(byte encryptOrDecrypt) {
			this.encryptOrDecrypt = encryptOrDecrypt;
		}
		/**
		 * @return the ecbOrCbc
		 */
		public byte getEcbOrCbc() {
			return ecbOrCbc;
		}
		/**
		 * @param ecbOrCbc the ecbOrCbc to set
		 */
		public void setEcbOrCbc(byte ecbOrCbc) {
			this.ecbOrCbc = ecbOrCbc;
		}
		/**
		 * @return the type
		 */
		public byte getType() {
			return type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(byte type) {
			this.type = type;
		}
		/**
		 * @return the wKeyId
		 */
		public byte getwKeyId() {
			return wKeyId;
		}
		/**
		 * @param wKeyId the wKeyId to set
		 */
		public void setwKeyId(byte wKeyId) {
			this.wKeyId = wKeyId;
		}
		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}
		/**
		 * @param data the data to set
		 */
		public void setData(byte[] data) {
			this.data = data;
		}
		
		private byte getMode(){
			System.out.println("1 :" + mode_3des +" 2:" +encryptOrDecrypt + " 3:" + ecbOrCbc);
			// Bit 7 is set for MODE_DES (1), since MODE_3DES is 0; bit 6 is decrypt and bit 5 is
			// CBC. DES decrypt in CBC gives 0xE0, and 3DES encrypt in ECB gives 0x00.
			return (byte)(mode_3des<<7|encryptOrDecrypt<<6|ecbOrCbc<<5);
		}
		
		/**
		 * data must be set; it follows mode, type and key id with no length byte.
		 */
		public byte[] getCmd() throws IOException{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(this.getMode());
			bos.write(type);
			bos.write(wKeyId);
			bos.write(data);
			return bos.toByteArray();
		}
		
		
	}
	
	public interface PINPadEventListener{
		/**
		 * PIN-PAD回调
		 * @param msg
		 */
		public void event(String msg);
	}
}
