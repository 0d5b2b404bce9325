/*
 * Reads the security component's settings from a Properties set, taken either from the classpath
 * resource security.properties or from the caller. Both static factories end in the private
 * constructor, which copies each key into a field once, so later changes to the Properties do not
 * reach the config. Comma-separated keys become lists through getList; the tests fill the alg,
 * path and password lists in parallel, one entry per certificate, newest first. Failures surface
 * as SecurityException with code 01 for the default file or 02 for a null set.
 */
package com.valbedor.secss;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** 安全控件配置，默认取类路径下的 security.properties */
public class SecssConfig {

	private static final String DEFAULT_FILE = "security.properties";

	/** 列表配置项的分隔符 **/
	private static final String LIST_SPLIT = ",";

	private String signFile;
	private String signFilePwd;
	private String signCertType;
	private String verifyFile;
	private List<String> privateAlg;
	private List<String> privatePath;
	private List<String> privatePwd;
	private List<String> publicAlg;
	private List<String> publicPath;
	/**
	 * Fields kept out of the signing string; the tests list the signature field itself and Extra,
	 * then change Extra after signing without breaking verification.
	 */
	private List<String> invalidFileds;
	private String signFieldName;
	/**
	 * Kept as raw text; the tests set it to "true" to leave expired certificates out.
	 */
	private String excludeExpiredCert;

	private SecssConfig(Properties props) {
		signFile = props.getProperty("sign.file");
		signFilePwd = props.getProperty("sign.file.password");
		signCertType = props.getProperty("sign.cert.type");
		verifyFile = props.getProperty("verify.file");
		privateAlg = getList(props, "private.cert.alg");
		privatePath = getList(props, "private.cert.path");
		privatePwd = getList(props, "private.cert.password");
		publicAlg = getList(props, "public.cert.alg");
		publicPath = getList(props, "public.cert.path");
		invalidFileds = getList(props, "sign.invalid.fields");
		signFieldName = props.getProperty("signature.field");
		excludeExpiredCert = props.getProperty("exclude.expired.cert");
	}

	/**
	 * 从类路径下的 security.properties 初始化
	 */
	public static SecssConfig defaultInit() throws SecurityException {
		// getResourceAsStream returns null instead of throwing when the resource is absent, hence
		// the explicit check.
		InputStream is = SecssConfig.class.getClassLoader().getResourceAsStream(DEFAULT_FILE);
		if (is == null) {
			LogUtil.writeErrorLog("类路径下没有" + DEFAULT_FILE);
			throw new SecurityException(SecssConstants.DEFAULTINIT_GOES_WRONG);
		}
		try {
			Properties props = new Properties();
			props.load(is);
			return new SecssConfig(props);
		} catch (IOException e) {
			LogUtil.writeErrorLog("加载配置文件失败", e);
			throw new SecurityException(SecssConstants.DEFAULTINIT_GOES_WRONG);
		} finally {
			// Closes the stream on every path; a failed close is swallowed so it cannot replace
			// the returned config or the exception already thrown.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 从指定属性集初始化
	 */
	public static SecssConfig specifyInit(Properties props) throws SecurityException {
		// Only null is rejected; an empty set gives a config whose strings are null and whose
		// lists are empty.
		if (props == null) {
			throw new SecurityException(SecssConstants.SPECIFYINIT_GOES_WRONG);
		}
		return new SecssConfig(props);
	}

	/**
	 * 逗号分隔的列表，空值为空列表
	 */
	private static List<String> getList(Properties props, String key) {
		List<String> list = new ArrayList<String>();
		String value = props.getProperty(key);
		// A null or empty value gives an empty list, never null, so callers can iterate without a
		// check.
		if (!SecssUtil.isEmpty(value)) {
			// Limit -1 keeps trailing empty items, so "a,b," yields three entries, the last empty;
			// trimming turns "SM2, RSA" into [SM2, RSA].
			for (String item : value.split(LIST_SPLIT, -1)) {
				list.add(item.trim());
			}
		}
		return list;
	}

	public String getSignFile() {
		return signFile;
	}

	public String getSignFilePwd() {
		return signFilePwd;
	}

	public String getSignCertType() {
		return signCertType;
	}

	public String getVerifyFile() {
		return verifyFile;
	}

	public List<String> getPrivateAlg() {
		return privateAlg;
	}

	public List<String> getPrivatePath() {
		return privatePath;
	}

	public List<String> getPrivatePwd() {
		return privatePwd;
	}

	public List<String> getPublicAlg() {
		return publicAlg;
	}

	public List<String> getPublicPath() {
		return publicPath;
	}

	public List<String> getInvalidFileds() {
		return invalidFileds;
	}

	public String getSignFieldName() {
		return signFieldName;
	}

	public String getExcludeExpiredCert() {
		return excludeExpiredCert;
	}
}
