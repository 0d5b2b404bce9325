/*
 * Builds a certificate registry from configuration, either the default or a given Properties. It
 * loads an optional legacy RSA signing and verifying pair, then parallel lists of newer private
 * and public certificates, and stores each loader in a map keyed by serial number. When
 * excludeExpiredCert is on, any certificate whose holder is marked invalid is left out. The
 * "latest" private and public loaders are the first ones accepted from the new lists, falling back
 * to the legacy ones. After init, callers look up loaders by certId.
 */
package com.valbedor.secss;

import com.valbedor.secss.rsa.CertLoaderForRSA;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MultiCertUtil {
	
	/**
	 * 旧私钥 
	 */
	private CertLoader oldPrivateCertLoader;
	/**
	 * 旧公钥 
	 */
	private CertLoader oldPublicCertLoader;
	/**
	 * 最新私钥
	 */
	private CertLoader latestPrivateCertLoader;
	/**
	 * 最新公钥 
	 */
	private CertLoader latestPublicCertLoader;
	/**
	 * init sets this from config before calling initCert, which reads it; the order in init
	 * matters.
	 */
	private boolean excludeExpiredCert = false;
	
	
	/**
	 * 私钥集合 key:证书号
	 */
	private Map<String, CertLoader> priCertMap = new HashMap<>();
	/**
	 * 私钥索引集合 key:证书号
	 */
	private Map<String, CertHolder> priCertIndexMap = new HashMap<>();
	/**
	 * 最新私钥索引证书
	 */
	private CertHolder latestPrivateCertIndexHolder = null;
	
	
	/**
	 * 公钥集合 key:证书号
	 */
	private Map<String, CertLoader> pubCertMap = new HashMap<>();
	
	private SecssConfig secssConfig;
	
	private MultiCertUtil() {
		
	}
	
	public SecssConfig getSecssConfig() {
		return secssConfig;
	}
	/**
	 * Each call builds a fresh instance. Only the exact string "true" enables exclusion; null or
	 * any other value disables it.
	 */
	public static synchronized MultiCertUtil init() throws SecurityException{
		MultiCertUtil multiCertUtil = new MultiCertUtil();
		multiCertUtil.secssConfig = SecssConfig.defaultInit();
		if ("true".equals(multiCertUtil.secssConfig.getExcludeExpiredCert())) {
			multiCertUtil.setExcludeExpiredCert(true);
		}else {
			multiCertUtil.setExcludeExpiredCert(false);
		}
		multiCertUtil.initCert();
		return multiCertUtil;
	}
	
	/**
	 * Same steps as the no-argument init, but the configuration comes from the given Properties.
	 */
	public static synchronized MultiCertUtil init(Properties pros) throws SecurityException{
		MultiCertUtil multiCertUtil = new MultiCertUtil();
		multiCertUtil.secssConfig = SecssConfig.specifyInit(pros);
		if ("true".equals(multiCertUtil.secssConfig.getExcludeExpiredCert())) {
			multiCertUtil.setExcludeExpiredCert(true);
		}else {
			multiCertUtil.setExcludeExpiredCert(false);
		}
		multiCertUtil.initCert();
		return multiCertUtil;
	}
	
	/**
	 * Load order is legacy private, legacy public, new private list, new public list. A later
	 * certificate with the same serial number overwrites the earlier map entry. Any
	 * SecurityException from a loader propagates and aborts init.
	 */
	private void initCert() throws SecurityException {
		//初始化旧证 RSA
		String signFile = secssConfig.getSignFile();
		String signFilePwd = secssConfig.getSignFilePwd();
		String signCertType = secssConfig.getSignCertType();
		
		// A null or blank path skips the legacy pair entirely.
		if (signFile!=null && signFile.trim().length()>0) {
			oldPrivateCertLoader = new CertLoaderForRSA();
			// The sign file type is set only when non-blank; otherwise the loader keeps its own
			// default.
			if (signCertType!=null && signCertType.trim().length()>0) {
				CertLoaderForRSA certLoaderForRSA = (CertLoaderForRSA) oldPrivateCertLoader;
				certLoaderForRSA.setSignFileType(signCertType);
			}

			oldPrivateCertLoader.initPrivateCert(signFile, signFilePwd);
			if (excludeExpiredCert) {
				if (oldPrivateCertLoader.getCertHolder().isValidate()) {
					System.out.println(String.format("load private key certId = %s", oldPrivateCertLoader.getSerialNumber()));
					priCertMap.put(oldPrivateCertLoader.getSerialNumber(), oldPrivateCertLoader);
				}else {
					// Dropping the reference makes getOldPrivateCertLoader return null and keeps
					// it out of the latest fallback.
					oldPrivateCertLoader = null;
				}
			}else {
				System.out.println(String.format("load private key certId = %s", oldPrivateCertLoader.getSerialNumber()));
				priCertMap.put(oldPrivateCertLoader.getSerialNumber(), oldPrivateCertLoader);
			}
		}

		String verifyFile = secssConfig.getVerifyFile();
		if (verifyFile!=null && verifyFile.trim().length()>0) {
			oldPublicCertLoader = new CertLoaderForRSA();
			oldPublicCertLoader.initPublicCert(verifyFile);
			if (excludeExpiredCert) {
				if (oldPublicCertLoader.getCertHolder().isValidate()) {
					System.out.println(String.format("load public key certId = %s", 
							oldPublicCertLoader.getSerialNumber()));
					pubCertMap.put(oldPublicCertLoader.getSerialNumber(), 
							oldPublicCertLoader);
				}else {
					oldPublicCertLoader = null;
				}
			}else {
				System.out.println(String.format("load public key certId = %s", 
						oldPublicCertLoader.getSerialNumber()));
				pubCertMap.put(oldPublicCertLoader.getSerialNumber(), 
						oldPublicCertLoader);
			}
			
		}
		
		//初始化新证
		if(secssConfig.getPrivateAlg()!=null){
			// The alg, path and password lists are read by the same index, so the path and
			// password lists need at least as many entries as the alg list, or get throws
			// IndexOutOfBoundsException.
			for (int i = 0; i < secssConfig.getPrivateAlg().size(); i++) {
				String priAlg = secssConfig.getPrivateAlg().get(i);
				String priPath = secssConfig.getPrivatePath().get(i);
				String priPwd = secssConfig.getPrivatePwd().get(i);

				CertLoader privateCertLoader = CertLoader.buildCertLoader(priAlg);
				privateCertLoader.initPrivateCert(priPath, priPwd);
				if (excludeExpiredCert) {
					if (privateCertLoader.getCertHolder().isValidate()) {
						System.out.println(String.format("load private key certId = %s", privateCertLoader.getSerialNumber()));
						priCertMap.put(privateCertLoader.getSerialNumber(), privateCertLoader);
						// Latest is the first accepted entry in list order. For example, with [A
						// expired, B valid] and exclusion on, latest becomes B.
						if (latestPrivateCertLoader == null) {//第一个就是最新证书
							latestPrivateCertLoader = privateCertLoader;
						}
					}
				} else {// 载入全部证书
					System.out.println(String.format("load private key certId = %s", privateCertLoader.getSerialNumber()));
					priCertMap.put(privateCertLoader.getSerialNumber(), privateCertLoader);
					if (latestPrivateCertLoader == null) {//第一个就是最新证书
						latestPrivateCertLoader = privateCertLoader;
					}
				}
			}
		}

		// This can stay null when there are no new private certificates and the legacy one is
		// absent or excluded.
		if (latestPrivateCertLoader==null) {
			latestPrivateCertLoader = oldPrivateCertLoader;
		}

		if(secssConfig.getPublicAlg()!=null){
			for (int i = 0; i < secssConfig.getPublicAlg().size(); i++) {
				String pubAlg = secssConfig.getPublicAlg().get(i);
				// As with the private lists, the public path list is indexed in step with the alg
				// list.
				String pubPath = secssConfig.getPublicPath().get(i);
				
				CertLoader publicCertLoader= CertLoader.buildCertLoader(pubAlg);
				publicCertLoader.initPublicCert(pubPath);
				if (excludeExpiredCert) {
					if (publicCertLoader.getCertHolder().isValidate()) {
						System.out.println(String.format("load public key certId = %s", publicCertLoader.getSerialNumber()));
						pubCertMap.put(publicCertLoader.getSerialNumber(), publicCertLoader);
						if (latestPublicCertLoader == null) {//第一个就是最新证书
							latestPublicCertLoader = publicCertLoader;
						}
					}
				} else {// 载入全部证书
					System.out.println(String.format("load public key certId = %s", publicCertLoader.getSerialNumber()));
					pubCertMap.put(publicCertLoader.getSerialNumber(), publicCertLoader);
					if (latestPublicCertLoader == null) {//第一个就是最新证书
						latestPublicCertLoader = publicCertLoader;
					}
				}
			}
		}

		// Same fallback for public loaders; it can likewise remain null.
		if (latestPublicCertLoader==null) {
			latestPublicCertLoader = oldPublicCertLoader;
		}
	}

	public CertLoader getOldPrivateCertLoader() {
		return oldPrivateCertLoader;
	}

	public CertLoader getOldPublicCertLoader() {
		return oldPublicCertLoader;
	}

	public CertLoader getLatestPrivateCertLoader() {
		return latestPrivateCertLoader;
	}

	public CertLoader getLatestPublicCertLoader() {
		return latestPublicCertLoader;
	}

	/**
	 * Returns null for an unknown certId or for one excluded as expired.
	 */
	public CertLoader getPublicCert(String certId){
		return pubCertMap.get(certId);
	}
	
	public CertLoader getPrivateCert(String certId){
		return priCertMap.get(certId);
	}
	
	public CertHolder getPrivateCertIndex(String certId){
		return priCertIndexMap.get(certId);
	}

	public boolean isExcludeExpiredCert() {
		return excludeExpiredCert;
	}

	/**
	 * The maps are already built by init, so changing this afterwards does not reload or filter
	 * anything.
	 */
	public void setExcludeExpiredCert(boolean excludeExpiredCert) {
		this.excludeExpiredCert = excludeExpiredCert;
	}

	public CertHolder getLatestPrivateCertIndexHolder() {
		return latestPrivateCertIndexHolder;
	}



}
