/*
 * Packs a certificate serial string and a byte body into one length-prefixed frame, optionally as
 * Base64 text, and parses such frames back into a head and body pair. The frame is two zero bytes,
 * an 8-byte total-length field, a 4-byte head-length field, the head encoded in
 * SecssConstants.CHARSET_COMM, and then the body. Encoder and decoder both rely on the fixed
 * 14-byte prefix, so any layout change must be made on both sides together.
 */
package com.valbedor.secss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * 安全数据的打包与解包
 */
public class SecurityData {
	private static final byte SETBYTE = 0;
	//签名证书序列号
    private String head;
    //签名的数据或加密后的数据
    private byte[] bodyBytes;
    public static String encodeSecurityData(byte[] bodyBytes,String head){
    	return Base64.encodeBase64String(encodeSecurityDataToBytes(bodyBytes, head));
    }
	public static byte[] encodeSecurityDataToBytes(byte[] bodyBytes,String head)
	{
		byte[] allBytes = null;
		try {
			//签名证书序列号的字节数组
			byte[] headBytes = head.getBytes(SecssConstants.CHARSET_COMM);
			//签名证书序列号的字节数组长度字节数组
			byte[] headLengthBytes = ByteUtil.int2Bytes(headBytes.length);
			//总字节数组长度的字节数组
			byte[] allLengthBytes = ByteUtil.int2Bytes(14 + headBytes.length + bodyBytes.length);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			//前补0x00,0x00
			baos.write(SETBYTE);
			baos.write(SETBYTE);
			//第3至10字节为数据总长度
			baos.write(allLengthBytes);
			int i = 0;
			// Pads with zero bytes after whatever int2Bytes returned, so the head-length field
			// starts at offset 10, where the decoder reads it at a fixed position.
			for (i = allLengthBytes.length; i < 8; i++) {
				baos.write(SETBYTE);
			}
			//第11至14字节为签名证书序列号的字节数组长度
			baos.write(headLengthBytes);
			// The same padding for the 4-byte head-length field keeps the head at offset 14.
			for (i = headLengthBytes.length; i < 4; i++) {
				baos.write(SETBYTE);
			}
			//第15字节及以后是签名证书序列号
			baos.write(headBytes);
	
			//最后为数据体
			baos.write(bodyBytes);
			allBytes = baos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(),e);
		}catch (IOException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
		return allBytes;
	}
	/**
	 * Base64-decodes the text and delegates to the byte parser, so it returns null for the same
	 * malformed frames.
	 */
	public static SecurityData decodeSecurityData(String encodeString)
	{
		try
		{
			byte[] allBytes = Base64.decodeBase64(encodeString.getBytes(SecssConstants.CHARSET_COMM));
			return decodeSecurityData(allBytes);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
	}
	public static SecurityData decodeSecurityData(byte[] allBytes)
	{
		try
		{
			// Each check here returns null instead of throwing, so callers must test the result
			// for null.
			if (allBytes.length < 14) {
				return null;
			}
			if (allBytes[0] != SETBYTE || allBytes[1] != SETBYTE) {
				return null;
			}
			byte[] allLengthBytes = new byte[8];
			//取原始数据中的第3至10字节，用于构造总字节数组长度
			System.arraycopy(allBytes, 2, allLengthBytes, 0, allLengthBytes.length);
			int allLength = ByteUtil.bytes2Int(allLengthBytes);
			
			//由于已经知道数据的总长度，校验数据是否正常
			if (allLength != allBytes.length) {
				return null;
			}
			byte[] headLengthBytes = new byte[4];
			//取原始数据中的第11至14字节，用于构造签名证书序列号的字节数组长度
			System.arraycopy(allBytes, 10, headLengthBytes, 0, headLengthBytes.length);
			int headLength = ByteUtil.bytes2Int(headLengthBytes);
			// Bounds the head so the copies below cannot run past the array; with 126 total bytes,
			// the head may be 0 to 112 bytes.
			if (headLength < 0 || headLength > allLength - 14) {
				return null;
			}
			byte[] headBytes = new byte[headLength];
			//从第15字节起取签名证书序列号
			System.arraycopy(allBytes, 14, headBytes, 0, headBytes.length);
			String certId = new String(headBytes, SecssConstants.CHARSET_COMM);

			// The body is whatever remains: for 126 bytes and a 12-byte head, that is 126 - 14 -
			// 12 = 100 bytes, copied from offset 26.
			byte[] bodyBytes = new byte[allLength - 14 - headLength];
			//将原始数据剩余部分为签名的数据，即bodyBytes
			System.arraycopy(allBytes, 14 + headLength, bodyBytes, 0, bodyBytes.length);
			
			SecurityData securityData = new SecurityData();
			securityData.setHead(certId);
			securityData.setBodyBytes(bodyBytes);
			return securityData;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
	}
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public byte[] getBodyBytes() {
		return bodyBytes;
	}
	public void setBodyBytes(byte[] bodyBytes) {
		this.bodyBytes = bodyBytes;
	}
	/**
	 * A round-trip demo that encodes a text body with a fixed head, prints the Base64 string, then
	 * decodes it and prints both parts.
	 */
	public static void main(String[] args) throws IOException
	{
		String certId = "tttttttttttt";
		String data = "收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费"
				+ "收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费"
				+ "收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费收代理费"
				+ "收代理费收代理费收代理费收代理费收代理费收代理费收代理费";
		String base64Str = encodeSecurityData(data.getBytes(SecssConstants.CHARSET_COMM), certId);
		System.out.println(base64Str);
		
		SecurityData securityData = decodeSecurityData(base64Str);
		System.out.println(securityData.getHead());
		System.out.println(new String(securityData.getBodyBytes(),SecssConstants.CHARSET_COMM));
	}
}
