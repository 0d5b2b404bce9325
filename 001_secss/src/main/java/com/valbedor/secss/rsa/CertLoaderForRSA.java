/*
 * Loads RSA key material into the inherited certHolder: either a verification certificate from an
 * X.509 file, or a private key with its certificate from a JKS or PKCS12 key store. setAlias and
 * setSignFileType should be called before initPrivateCert, which reads both fields. An unset type
 * falls back to PKCS12, and an unset alias takes the first entry that yields a private key. Load
 * failures are logged and rethrown as SecurityException carrying a SecssConstants error code.
 */
package com.valbedor.secss.rsa;

import com.valbedor.secss.CertLoader;
import com.valbedor.secss.LogUtil;
import com.valbedor.secss.SecssConstants;
import com.valbedor.secss.SecssUtil;
import com.valbedor.secss.SecurityException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * RSA证书加载类
 */
public class CertLoaderForRSA extends CertLoader {
	// 证书别名
	protected String alias;
	// 证书类型 JKS|PKCS12
	protected String signFileType;

	@Override
	public void initPrivateCert(String certPath,String pwd) throws SecurityException {
		KeyStore keyStore = getKeyStore(certPath,pwd,signFileType);
		// pwd must not be null here, since toCharArray is called on it, even though getKeyStore
		// accepts an empty password.
		initPriKey(keyStore, pwd.toCharArray(), alias);
	}
	
	@Override
	public void initPublicCert(String certPath) throws SecurityException {
		CertificateFactory cf = null;
		FileInputStream in = null;
		try {
			// Any failure in reading, parsing or building the holder is logged and surfaces as
			// INIT_VERIFY_CERT_ERROR.
			cf = CertificateFactory.getInstance("X.509", SecssConstants.DEFAULT_PROVIDER);
			in = new FileInputStream(certPath);
			X509Certificate verifyCert = (X509Certificate) cf.generateCertificate(in);
			certHolder = buildCertHolder(verifyCert);
			certHolder.setAlg(SecssConstants.ALG_RSA);
			LogUtil.writeLog(certHolder.toString());
		} catch (Exception e) {
			LogUtil.writeErrorLog("初始化公钥异常", e);
			throw new SecurityException(SecssConstants.INIT_VERIFY_CERT_ERROR);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected KeyStore getKeyStore(String signFile,String signFilePwd,String signFileType) throws SecurityException {
		try {
			if (signFileType == null || signFileType.trim().length() == 0) {
				signFileType = "PKCS12";
			}
			LogUtil.writeLog(String.format("signFile=%s,signFileType=%s",
					signFile, signFileType));
			KeyStore ks = null;
			// Type names are matched case-sensitively, so "jks" or "pkcs12" reach the error
			// branch.
			if ("JKS".equals(signFileType)) {
				ks = KeyStore.getInstance(signFileType, "SUN");
			} else {
				if ("PKCS12".equals(signFileType))
					ks = KeyStore.getInstance(signFileType,
							SecssConstants.DEFAULT_PROVIDER);
				else {
					// The outer catch below catches this exception, so the caller receives
					// GET_PRI_KEY_ERROR rather than this code.
					throw new SecurityException(SecssConstants.SIGN_CERT_TYPE_ERROR);
				}
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(signFile);
				// An empty password is passed to load as null rather than as an empty array.
				char[] nPassword = SecssUtil.isEmpty(signFilePwd) ? null : signFilePwd.toCharArray();
				ks.load(fis, nPassword);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			return ks;
		} catch (Exception e) {
			LogUtil.writeErrorLog("获取私钥异常", e);
			throw new SecurityException(SecssConstants.GET_PRI_KEY_ERROR);
		}
	}
	
	protected void initPriKey(KeyStore keyStore,char[] pwd,String alias) throws SecurityException {
		try {
			Enumeration<String> aliasenum = keyStore.aliases();
			String keyAlias = null;
			while (aliasenum.hasMoreElements()) {
				keyAlias = aliasenum.nextElement();
				LogUtil.writeLog(String.format("keyAlias=%s", keyAlias));
				//根据别名取证书
				if (alias == null || alias.trim().length() <= 0 || keyAlias.equals(alias)) {
					PrivateKey priKey = (PrivateKey) keyStore.getKey(keyAlias,pwd);
					if(priKey != null) {
						X509Certificate cert = (X509Certificate) keyStore.getCertificate(keyAlias);
						certHolder = buildCertHolder(cert, priKey);
						certHolder.setAlg(SecssConstants.ALG_RSA);
						LogUtil.writeLog(certHolder.toString());
						// Stops at the first match; if no entry qualifies, the loop ends without
						// error and certHolder keeps its previous value.
						break;
					}
					
				}
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("初始化私钥异常", e);
			throw new SecurityException(SecssConstants.GET_PRI_KEY_ERROR);
		}
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setSignFileType(String signFileType) {
		this.signFileType = signFileType;
	}
	
}
