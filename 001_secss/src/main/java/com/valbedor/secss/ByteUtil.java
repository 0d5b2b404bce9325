/*
 * Converts ints to and from byte arrays stored lowest byte first.
 */
package com.valbedor.secss;

/** 整数与字节数组的转换，低位在前 */
public class ByteUtil {

	/**
	 * 整数转为4字节数组，低位在前
	 */
	public static byte[] int2Bytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	/**
	 * 低位在前的字节数组转为整数，其后补的0x00不改变结果
	 */
	public static int bytes2Int(byte[] bytes) {
		int value = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			// Reads from the last byte back, so trailing zero bytes add nothing; with more than
			// four bytes only the first four survive the shifts.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
