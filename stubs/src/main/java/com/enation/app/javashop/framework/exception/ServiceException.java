/*
 * 替身：宿主商城框架的业务异常，只带出错误信息。
 */
package com.enation.app.javashop.framework.exception;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String code, String message) {
		super(message);
	}
}
