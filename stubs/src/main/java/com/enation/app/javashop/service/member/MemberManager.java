/*
 * 替身：宿主的会员服务，原样返回传入的会员。
 */
package com.enation.app.javashop.service.member;

public class MemberManager {

	public Object login(Object member) {
		return member;
	}

	public Object mobileLogin(Object mobile) {
		return mobile;
	}
}
