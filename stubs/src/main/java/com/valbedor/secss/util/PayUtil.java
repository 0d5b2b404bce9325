/*
 * 替身：软件供应商的授权校验不在本项目中。此替身不做任何授权，verify 对每个域名都拒绝。
 */
package com.valbedor.secss.util;

public class PayUtil {

	public static void load(String license) {
	}

	public static boolean verify(String domain) {
		return false;
	}
}
