/*
 * Abstract base for certificate loaders: subclasses implement the two init methods, and afterwards
 * getSerialNumber and getCertHolder read the resulting certHolder. Static helpers pick a loader
 * class by algorithm name and turn an X509Certificate into a CertHolder carrying serial number,
 * public key, validity dates and a validity flag.
 */
package com.valbedor.secss;

import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public abstract class CertLoader {
	
	/**
	 * getSerialNumber dereferences this, so an init method must have filled it before that call.
	 */
	protected CertHolder certHolder;
	
	public abstract void initPrivateCert(String path, String password) throws SecurityException;
	
	public abstract void initPublicCert(String path) throws SecurityException;
	
	public String getSerialNumber(){
		return certHolder.getSerialNumber();
	}


	public CertHolder getCertHolder() {
		return certHolder;
	}

	/**
	 * 获取证书加载器
	 * @param alg
	 */
	public static CertLoader buildCertLoader(String alg) {
		
		// Matching uses equals against the constants, so a null or unlisted name reaches the
		// exception.
		if (SecssConstants.ALG_RSA.equals(alg)) {
			return new com.valbedor.secss.rsa.CertLoaderForRSA();
		}else if (SecssConstants.ALG_SM2.equals(alg)) {
			return new com.valbedor.secss.sm.CertLoaderForSM();
		}else {
			throw new RuntimeException("不支持的算法");
		}
	}
	
	/**
	 * 根据私钥构造证书
	 * @param cert
	 * @param priKey
	 */
	public static CertHolder buildCertHolder(X509Certificate cert, PrivateKey priKey){
		CertHolder certHolder = buildCertHolder(cert);
		certHolder.setPrivateKey(priKey);
		
		return certHolder;
	}
	
	public static CertHolder buildCertHolder(X509Certificate verifyCert){
		// A local formatter is not shared between threads. Dates come out as 14-digit strings in
		// the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		CertHolder certHolder = new CertHolder ();
		// BigInteger.toString(16) gives lowercase hex without leading zeros; for example, serial
		// 255 becomes "ff".
		certHolder.setSerialNumber(verifyCert.getSerialNumber().toString(16));//证书序列号
		certHolder.setPublicKey(verifyCert.getPublicKey());
		if (verifyCert.getNotBefore()!=null) {
			certHolder.setBeforeDate(sdf.format(verifyCert.getNotBefore()));//生效日期
		}
		if (verifyCert.getNotAfter()!=null) {
			certHolder.setEndDate(sdf.format(verifyCert.getNotAfter()));//失效日期
		}
		
		try {
			// checkValidity compares against the current time. Instead of throwing, both failure
			// cases are logged and recorded as an invalid holder, which lets callers filter on
			// isValidate.
			verifyCert.checkValidity();
			certHolder.setValidate(true);
		}catch (CertificateExpiredException e1) {
			LogUtil.writeErrorLog("证书过期"+e1.getMessage());
			certHolder.setValidate(false);
		}catch (CertificateNotYetValidException e1) {
			LogUtil.writeErrorLog("证书过期"+e1.getMessage());
			certHolder.setValidate(false);
		}
		
		return certHolder;
	}
	
	/**
	 * 根据私钥的key构造证书
	 * @param certIndex
	 * @param alg
	 * @param certId
	 */
	public static CertHolder buildCertHolderByPrivateCertIdex(String certIndex, String alg, String certId){
		// The holder gets no public or private key, only the index, serial number and algorithm.
		CertHolder certHolder = new CertHolder();
		certHolder.setPrivateIndex(certIndex);
		certHolder.setSerialNumber(certId);
		certHolder.setAlg(alg);
		return certHolder;
	}
}
