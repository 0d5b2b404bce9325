/*
 * 替身：宿主商城框架的线程上下文，宿主框架不在任何仓库中，这里只保存当前线程的请求。
 */
package com.enation.app.javashop.framework.context;

import javax.servlet.http.HttpServletRequest;

public class ThreadContextHolder {

	private static final ThreadLocal<HttpServletRequest> HTTP_REQUEST = new ThreadLocal<HttpServletRequest>();

	public static void setHttpRequest(HttpServletRequest request) {
		HTTP_REQUEST.set(request);
	}

	public static HttpServletRequest getHttpRequest() {
		return HTTP_REQUEST.get();
	}
}
