/*
 * Checked exception that holds a two-digit code; its message joins the code and the ERRMAP text,
 * as in "04:获取私钥异常".
 */
package com.valbedor.secss;

/** 安全控件异常，带错误码 */
public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 错误码 **/
	private String errCode;

	public SecurityException(String errCode) {
		super(errCode + ":" + SecssConstants.ERRMAP.get(errCode));
		this.errCode = errCode;
	}

	public String getErrCode() {
		return errCode;
	}
}
