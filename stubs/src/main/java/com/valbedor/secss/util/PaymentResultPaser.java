/*
 * 替身：软件供应商授权校验的一部分，不在本项目中，这里什么也不做。
 */
package com.valbedor.secss.util;

public class PaymentResultPaser {

	public static void parse() {
	}
}
