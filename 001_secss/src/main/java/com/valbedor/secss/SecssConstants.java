/*
 * Constants shared across the security component: the charset, algorithm names, the Bouncy Castle
 * provider, the separators for the k=v&k=v signing string, and the two-digit error codes with
 * their messages. The provider is one instance handed straight to each getInstance call, so it
 * never has to be registered with java.security.Security. The RSA cipher name uses PKCS#1 v1.5
 * padding in ECB mode, which encrypts a single block of at most the key size in bytes minus 11.
 */
package com.valbedor.secss;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** 安全控件常量 */
public class SecssConstants {

	/** 通用字符集 **/
	public static final String CHARSET_COMM = "UTF-8";

	/** 证书算法 **/
	public static final String ALG_RSA = "RSA";

	public static final String ALG_SM2 = "SM2";

	/** 默认算法提供者 **/
	public static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

	/** 摘要算法 **/
	public static final String SIGN512 = "SHA-512";

	/** RSA签名算法 **/
	public static final String SIGN512_ALGNAME = "SHA512withRSA";

	/** RSA加密算法 **/
	public static final String ENCRYPT_ALGNAME_RSA = "RSA/ECB/PKCS1Padding";

	/** 签名串拼接符号 k=v&k=v **/
	public static final String KEY_VALUE_CONNECT = "=";

	/**
	 * Pairs are joined as key=value and separated by &, for example MerId=000091&OrderAmt=100.
	 */
	public static final String MESSAGE_CONNECT = "&";

	/** 文件签名前的换行 **/
	public static final String RETURN_LINE = "\n";

	// 错误码
	public static final String SUCCESS = "00";
	/**
	 * Every code from 00 to 16, plus 99, has an ERRMAP entry, so SecurityException never prints
	 * null for any of them.
	 */
	public static final String DEFAULTINIT_GOES_WRONG = "01";
	public static final String SPECIFYINIT_GOES_WRONG = "02";
	public static final String INIT_VERIFY_CERT_ERROR = "03";
	public static final String GET_PRI_KEY_ERROR = "04";
	public static final String SIGN_CERT_TYPE_ERROR = "05";
	public static final String GET_CERT_ID_ERROR = "06";
	public static final String NO_INIT = "07";
	public static final String GET_SIGN_STRING_ERROR = "08";
	public static final String SIGN_GOES_WRONG = "09";
	public static final String SIGN_FIELD_NULL = "10";
	public static final String SIGN_VALUE_NULL = "11";
	public static final String VERIFY_FAILED = "12";
	public static final String VERIFY_GOES_WRONG = "13";
	public static final String ENCPIN_GOES_WRONG = "14";
	public static final String ENCDATA_GOES_WRONG = "15";
	public static final String DECDATA_GOES_WRONG = "16";
	public static final String UNKNOWN_WRONG = "99";

	/** 错误码与错误信息 **/
	public static final Map<String, String> ERRMAP = new HashMap<String, String>();

	static {
		// Filled during class initialization, before any SecurityException can look up a message.
		ERRMAP.put(SUCCESS, "操作成功");
		ERRMAP.put(DEFAULTINIT_GOES_WRONG, "从默认配置文件初始化安全控件异常");
		ERRMAP.put(SPECIFYINIT_GOES_WRONG, "从指定属性集初始化安全控件异常");
		ERRMAP.put(INIT_VERIFY_CERT_ERROR, "初始化验签证书异常");
		ERRMAP.put(GET_PRI_KEY_ERROR, "获取私钥异常");
		ERRMAP.put(SIGN_CERT_TYPE_ERROR, "签名证书类型错误");
		ERRMAP.put(GET_CERT_ID_ERROR, "获取证书ID异常");
		ERRMAP.put(NO_INIT, "安全控件未初始化");
		ERRMAP.put(GET_SIGN_STRING_ERROR, "构建签名字符串异常");
		ERRMAP.put(SIGN_GOES_WRONG, "签名异常");
		ERRMAP.put(SIGN_FIELD_NULL, "签名域名称为空");
		ERRMAP.put(SIGN_VALUE_NULL, "签名串为空");
		ERRMAP.put(VERIFY_FAILED, "验签失败");
		ERRMAP.put(VERIFY_GOES_WRONG, "验签异常");
		ERRMAP.put(ENCPIN_GOES_WRONG, "Pin加密异常");
		ERRMAP.put(ENCDATA_GOES_WRONG, "数据加密异常");
		ERRMAP.put(DECDATA_GOES_WRONG, "数据解密异常");
		ERRMAP.put(UNKNOWN_WRONG, "未知错误");
	}
}
