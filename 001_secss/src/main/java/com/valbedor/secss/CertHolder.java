/*
 * Plain holder for one loaded certificate: its serial number, keys, algorithm, validity dates,
 * in-validity flag and a remote private-key index. The dates and the index have setters but no
 * getters, so they are read back only through toString.
 */
package com.valbedor.secss;

import java.security.PrivateKey;
import java.security.PublicKey;

/** 证书信息 */
public class CertHolder {

	/** 证书序列号 **/
	private String serialNumber;

	/**
	 * Filled for signing and for verify-only certificates alike; the tests read it from a holder
	 * built from a .cer file alone.
	 */
	private PublicKey publicKey;

	/**
	 * Null when only a public certificate was loaded, as the loader tests check.
	 */
	private PrivateKey privateKey;

	/** 证书算法 RSA/SM2 **/
	private String alg;

	/** 生效日期 yyyyMMddHHmmss **/
	private String beforeDate;

	/** 失效日期 yyyyMMddHHmmss **/
	private String endDate;

	/** 是否在有效期内 **/
	private boolean validate;

	/** 远程密码机私钥索引 **/
	private String privateIndex;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public String getAlg() {
		return alg;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}

	public void setBeforeDate(String beforeDate) {
		this.beforeDate = beforeDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public void setPrivateIndex(String privateIndex) {
		this.privateIndex = privateIndex;
	}

	@Override
	public String toString() {
		// Reports the private key only as true or false, never its contents.
		return String.format("CertHolder[serialNumber=%s,alg=%s,beforeDate=%s,endDate=%s,validate=%s,privateIndex=%s,hasPrivateKey=%s]",
				serialNumber, alg, beforeDate, endDate, validate, privateIndex, privateKey != null);
	}
}
