/*
 * Provides one stateful object for certificate-based signing and verifying of field maps, strings
 * and files, for RSA or SM2 encryption of data and PINs, and for "envelope" encryption that
 * AES-encrypts a payload and protects the AES key with a certificate. An instance must first
 * succeed in one of the init methods. Each init obtains a MultiCertUtil from a static map, keyed
 * by path, access id or a default key, unless caching is disabled, and every later operation reads
 * its keys from that object. The sign, verify, encrypt, decrypt and certificate-id methods return
 * nothing: they store results in instance fields plus an error code, and callers read these
 * through getters right after each call. The envelope methods instead return or write their output
 * and throw RuntimeException on failure.
 */
package com.valbedor.secss;

import com.valbedor.secss.sm.SM2Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;

/** 安全控件 */
public class SecssUtil {

	/** 版本号 **/
	private static final String VERSION = "20190926";

	/** zip临时文件后缀 **/
	private static final String ZIP_TEMP_SUFFIX = ".zip.tmp";

	/** 拆分符号 **/
	private static final String SPLIT_CHAR = "|";

	/**
	 * Line-feed byte. signFile and verifyFile skip it when digesting, and verifyFile uses it to
	 * find where the appended signature line starts.
	 */
	private static final char CHAR_RTN_N = '\n';

	/**
	 * Carriage-return byte, handled in the same way as the line feed, so files with CRLF and LF
	 * line endings give the same digest.
	 */
	private static final char CHAR_RTN_R = '\r';

	/** 缓存区大小 **/
	private static final int BUFFER_SIZE = 4 * 1024;

	/** 签名串 **/
	private String sign;

	/** 加密后的pin **/
	private String encPin;

	/** 加密后的数据 **/
	private String encValue;

	/** 解密后的数据 **/
	private String decValue;

	/** 签名证书ID **/
	private String certId;

	/** 错误码 **/
	private String errCode;

	/** 错误信息 **/
	private String errMsg;

	/** 是否已从默认配置文件初始化 **/
	private boolean defaultInitFlag = false;

	/** 是否已从指定属性集初始化 **/
	private boolean specifyInitFlag = false;

	/**
	 * Size threshold in bytes for the default sign and verify overloads. For example, an encoded
	 * sign string of 50000 bytes exceeds 40960 and is replaced by its digest before signing, while
	 * a 1000-byte string is signed as is. Signer and verifier must use the same value, or they
	 * will sign and check different bytes.
	 */
	private long hashLength = 40960;

	/**
	 * Certificate source for this instance, set by loadCertUtil or loadCertUtilByProps. Every
	 * sign, verify, encrypt and decrypt path reads it, which is why those methods first check the
	 * init flags.
	 */
	private MultiCertUtil certUtil;

	/** 存放证书操作对象 **/
	private static Map<String, MultiCertUtil> certUtilMap = new ConcurrentHashMap<String, MultiCertUtil>();

	/**
	 * Cache key used when loadCertUtil is given neither a non-blank certKey nor a non-blank path.
	 */
	private static String CERTUTILMAP_DEFAULT_KEY = "DEFAULT";

	/** 是否禁用缓存，默认为false **/
	private boolean ignoreCache = false;

	/**
	 * Keeps the shared static certificate cache enabled.
	 */
	public SecssUtil() {
		this(false);
	}

	/**
	 * With ignoreCertCache true, every init builds a new MultiCertUtil and neither reads nor
	 * writes the static cache.
	 */
	public SecssUtil(boolean ignoreCertCache) {
		ignoreCache = ignoreCertCache;
	}

	// ==========================================初始化操作start==========================================//
	/**
	 * 从默认配置文件初始化安全控件
	 *
	 * @return 是否初始化成功
	 */
	public synchronized boolean init() {
		// Repeated default init does nothing while this flag is set. Any successful init with a
		// path or properties clears the flag, so a later init() loads again, although it may still
		// get the cached object.
		if (defaultInitFlag) {
			LogUtil.writeLog("已经从默认配置文件初始化过安全控件，不再作重复初始化工作.");
			errCode = SecssConstants.SUCCESS;
			return true;
		}
		LogUtil.writeLog("开始从默认配置文件初始化安全控件.");
		try {
			// Marks the attempt as failed until loading completes; the catch blocks replace this
			// with a more specific code.
			errCode = SecssConstants.UNKNOWN_WRONG;
			loadCertUtil(null, null);
			// The two flags are kept mutually exclusive. Operations only require that one of them
			// is true, so whichever init succeeded last decides which certUtil is in use.
			defaultInitFlag = true;
			specifyInitFlag = false;
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("从默认配置文件初始化安全控件异常", e);
			// A SecurityException carries its own code, which is passed on unchanged; any other
			// exception gets the generic default-init code.
			errCode = e.getErrCode();
			defaultInitFlag = false;
			return false;
		} catch (Exception e) {
			LogUtil.writeErrorLog("从默认配置文件初始化安全控件异常", e);
			errCode = SecssConstants.DEFAULTINIT_GOES_WRONG;
			defaultInitFlag = false;
			return false;
		} finally {
			LogUtil.writeLog("从默认配置文件初始化安全控件结束.");
		}
		return true;
	}

	/**
	 * 从指定属性集初始化安全控件
	 *
	 * @param propPath
	 *            配置文件路径
	 * @return 是否初始化成功
	 */
	public synchronized boolean init(String propPath) {

		LogUtil.writeLog("开始指定属性集初始化安全控件.");
		try {
			errCode = SecssConstants.UNKNOWN_WRONG;
			// The path also serves as the cache key, so instances initialized with the same path
			// string share one MultiCertUtil. A path spelled differently gets its own entry, even
			// if it names the same file.
			loadCertUtil(propPath, null);
			specifyInitFlag = true;
			defaultInitFlag = false;
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("从指定属性集初始化安全控件异常", e);
			errCode = e.getErrCode();
			specifyInitFlag = false;
			return false;
		} catch (Exception e) {
			LogUtil.writeErrorLog("从指定属性集初始化安全控件异常", e);
			errCode = SecssConstants.SPECIFYINIT_GOES_WRONG;
			specifyInitFlag = false;
			return false;
		} finally {
			LogUtil.writeLog("从指定属性集初始化安全控件结束.");
		}
		return true;
	}

	/**
	 * 从指定属性集初始化安全控件
	 *
	 * @param props
	 *            属性集
	 * @return 是否初始化成功
	 */
	public synchronized boolean init(Properties props) {
		LogUtil.writeLog("开始指定属性集初始化安全控件.");
		try {
			errCode = SecssConstants.UNKNOWN_WRONG;
			// A null access id means loadCertUtilByProps always builds from these properties and
			// never caches the result.
			loadCertUtilByProps(props, null);
			specifyInitFlag = true;
			defaultInitFlag = false;
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("从指定属性集初始化安全控件异常", e);
			errCode = e.getErrCode();
			specifyInitFlag = false;
			return false;
		} catch (Exception e) {
			LogUtil.writeErrorLog("从指定属性集初始化安全控件异常", e);
			errCode = SecssConstants.SPECIFYINIT_GOES_WRONG;
			specifyInitFlag = false;
			return false;
		} finally {
			LogUtil.writeLog("从指定属性集初始化安全控件结束.");
		}
		return true;
	}

	/**
	 * 从指定属性集初始化安全控件
	 *
	 * @param accessId
	 *            请求标识
	 * @param props
	 *            属性集
	 * @return 是否初始化成功
	 */
	public synchronized boolean init(String accessId, Properties props) {
		LogUtil.writeLog("开始指定属性集初始化安全控件.");
		try {
			errCode = SecssConstants.UNKNOWN_WRONG;
			// accessId becomes the cache key. A second init with an id that is already cached
			// reuses the stored object and ignores the new properties, so call clearCert first to
			// make changed properties take effect.
			loadCertUtilByProps(props, accessId);
			specifyInitFlag = true;
			defaultInitFlag = false;
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("从指定属性集初始化安全控件异常", e);
			errCode = e.getErrCode();
			specifyInitFlag = false;
			return false;
		} catch (Exception e) {
			LogUtil.writeErrorLog("从指定属性集初始化安全控件异常", e);
			errCode = SecssConstants.SPECIFYINIT_GOES_WRONG;
			specifyInitFlag = false;
			return false;
		} finally {
			LogUtil.writeLog("从指定属性集初始化安全控件结束.");
		}
		return true;
	}

	// ==========================================初始化操作end==========================================//

	public void clearCert() {
		// Empties the static cache shared by all instances. Instances already initialized keep the
		// certUtil they hold; only later init calls build new objects.
		certUtilMap.clear();
	}

	// ==========================================辅助方法开始==========================================//
	/**
	 * 加载证书操作对象
	 *
	 * @throws SecurityException
	 */
	private void loadCertUtil(String path, String certKey) throws SecurityException {
		String key = null;
		// A null or whitespace-only path selects the no-argument MultiCertUtil.init().
		boolean isPathEmpty = (path == null) || (path.trim().length() == 0);
		// With caching disabled, the object is kept only in this instance.
		if (ignoreCache) {
			if (isPathEmpty) {
				certUtil = MultiCertUtil.init();
			} else {
				Properties pros = loadProp(path);
				certUtil = MultiCertUtil.init(pros);
			}
		} else {
			// Key precedence is a trimmed non-blank certKey, then the default key for a blank
			// path, then the untrimmed path. Callers of this method pass a null certKey, so the
			// key is either the default key or the path.
			if (certKey != null && certKey.trim().length() > 0) {
				key = certKey.trim();
			} else {
				if (isPathEmpty) {
					key = CERTUTILMAP_DEFAULT_KEY;
				} else {
					key = path;
				}
			}
			// use Lazy-loading policy
			certUtil = certUtilMap.get(key);
			// Double-checked lookup: the first get avoids locking when the key is found. The
			// second get, inside the lock, stops two threads that both missed from each building
			// and storing an object for the same key.
			if (certUtil == null) {
				// put obj in the map with synchronized operation
				synchronized (certUtilMap) {
					certUtil = certUtilMap.get(key);
					if (certUtil == null) {
						if (isPathEmpty) {
							certUtil = MultiCertUtil.init();
						} else {
							// loadProp logs a read failure and returns null rather than throwing,
							// and that null is passed on to MultiCertUtil.init unchanged.
							Properties pros = loadProp(path);
							certUtil = MultiCertUtil.init(pros);
						}
						// use key to save the object
						certUtilMap.put(key, certUtil);
					}
				}
			}
		}
	}

	/**
	 * 加载证书操作对象
	 *
	 * @throws SecurityException
	 */
	protected void loadCertUtilByProps(Properties props, String certKey) throws SecurityException {
		// Without an access id there is no cache key, so the properties are loaded fresh, just as
		// they are when caching is disabled.
		if (ignoreCache || (certKey == null)) {

			certUtil = MultiCertUtil.init(props);
		} else {
			String key = certKey;
			certUtil = certUtilMap.get(key);
			if (certUtil == null) {
				synchronized (certUtilMap) {
					certUtil = certUtilMap.get(key);
					if (certUtil == null) {
						certUtil = MultiCertUtil.init(props);
						certUtilMap.put(key, certUtil);
					}
				}
			}
		}
	}

	/**
	 * Reads the properties file and runs decryptProps on the loaded values. On any failure it sets
	 * errCode, clears specifyInitFlag and returns null instead of throwing, so the caller
	 * continues with a null Properties.
	 */
	protected Properties loadProp(String propPath) {
		// 从指定的配置文件取得配置信息
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(propPath);
			props.load(is);
			// Runs after load so that overrides see the raw file values and can replace them in
			// place before the certificate object is built.
			decryptProps(props);
		} catch (Exception e) {
			LogUtil.writeErrorLog("加载配置文件失败", e);
			errCode = SecssConstants.SPECIFYINIT_GOES_WRONG;
			specifyInitFlag = false;
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
		}
		return props;
	}

	/**
	 * Empty hook. A subclass can override it to rewrite property values loaded from a file;
	 * properties passed directly to init do not go through it.
	 */
	protected void decryptProps(Properties props) {
	}

	// ==========================================辅助方法end==========================================//

	// ==========================================加解密信封start==========================================//

	/**
	 * 加密信封，默认带有zip压缩功能
	 *
	 * @param dataBytes
	 *            待加密的数据
	 * @return 加密后的字符串
	 */
	public String encodeEnvelope(byte[] dataBytes) {
		// Compression is on by default, so the matching decodeEnvelope(String) default inflates.
		return encodeEnvelope(dataBytes, true);
	}

	/**
	 * 加密信封，zip参数为false时不带zip压缩功能
	 *
	 * @param dataBytes
	 *            待加密的数据
	 * @param isZip
	 *            是否需要zip压缩
	 * @return 加密后的字符串
	 */
	public String encodeEnvelope(byte[] dataBytes, boolean isZip) {
		try {
			// Null or empty input returns an empty string without generating a key or touching the
			// certificate.
			if (dataBytes == null || dataBytes.length == 0) {
				return "";
			}
			if (isZip) {
				// Compression comes before encryption, so the decoder must decrypt first and then
				// inflate, using the same zip choice as the encoder.
				dataBytes = ZipUtil.deflater(dataBytes);
			}

			// A new AES key is made for each call. Its Base64 text, not the raw key, is encrypted
			// with the latest public certificate, and decodeEnvelope Base64-decodes after
			// decrypting.
			byte[] key = AESUtil.genAESKey(AESUtil.DefaultKeySize);
			byte[] byteContent = AESUtil.encrypt(key, dataBytes);

			// Output is the certificate-encrypted key text, a '|', then the Base64 AES ciphertext.
			// Both parts are standard Base64, which never contains '|', so the decoder can split
			// on the separator without ambiguity.
			StringBuilder sb = new StringBuilder();
			String encryptKey = encryptDataLocal(Base64.encodeBase64(key));
			sb.append(encryptKey);
			sb.append(SPLIT_CHAR);
			sb.append(Base64.encodeBase64String(byteContent));
			return sb.toString();
		} catch (Exception e) {
			// Unlike the sign and encrypt methods, envelope failures are thrown as
			// RuntimeException and errCode is not set.
			throw new RuntimeException(e);

		}
	}

	/**
	 * 加密信封
	 *
	 * @param inputPath
	 *            待加密的文件路径
	 * @param outputPath
	 *            加密后的文件路径
	 */
	public void encodeEnvelopeForFile(String inputPath, String outputPath) {

		InputStream is = null;
		OutputStream os = null;
		// The temporary path sits next to the output file. It holds the deflated plaintext during
		// encoding, and the finally block deletes it whether encoding succeeded or not.
		String zipFilePath = outputPath + ZIP_TEMP_SUFFIX;

		try {
			is = new BufferedInputStream(new FileInputStream(inputPath));
			os = new BufferedOutputStream(new FileOutputStream(outputPath));
			this.encodeEnvelope(is, os, zipFilePath);
			// Pushes any buffered ciphertext to the file before the streams are closed below.
			os.flush();
		} catch (IOException e) {
			throw new RuntimeException("encode envelope fail", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.writeErrorLog("io close fail", e);
				}
				is = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LogUtil.writeErrorLog("io close fail", e);
				}
				os = null;
			}

			if (zipFilePath != null) {
				File f = new File(zipFilePath);
				if (f != null && f.isFile() && f.exists()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Writes a header and then the ciphertext: the VERSION bytes, a four-digit zero-padded length
	 * of the encrypted key text, the key text, then the AES-encrypted body.
	 * decodeEnvelope(InputStream, OutputStream, String) reads these fields in the same order, so
	 * any change must be made on both sides.
	 */
	protected void encodeEnvelope(InputStream is, OutputStream os, String zipFilePath) {
		InputStream zis = null;
		try {
			// Null streams produce no output and no exception; only a log line records it.
			if (is == null || os == null) {
				LogUtil.writeLog("Input error,is or os is null.");
				return;
			}

			InputStream actIs = null;
			// With a temporary path, the whole input is first deflated into that file, and the
			// file is reopened as the plaintext source. Without one, the input is encrypted
			// uncompressed. The decoder must be given a temporary path in exactly the first case.
			if (zipFilePath != null && zipFilePath.trim().length() > 0) {

				OutputStream zos = null;
				try {
					zos = new BufferedOutputStream(new FileOutputStream(new File(zipFilePath)));
					ZipUtil.deflater(is, zos);
				} finally {
					if (zos != null) {
						// The compressed file must be closed, which flushes it, before it is
						// reopened for reading; otherwise the tail of the deflated data could
						// still be sitting in the buffer.
						zos.close();
					}
				}

				zis = new BufferedInputStream(new FileInputStream(new File(zipFilePath)));
				actIs = zis;
			} else {
				actIs = is;
			}

			byte[] versionBytes = VERSION.getBytes(SecssConstants.CHARSET_COMM);
			os.write(versionBytes);

			byte[] key = AESUtil.genAESKey(AESUtil.DefaultKeySize);
			String encryptKey = encryptDataLocal(Base64.encodeBase64(key));
			byte[] base64KeyBytes = encryptKey.getBytes(SecssConstants.CHARSET_COMM);

			// Builds the fixed-width length field. For example, a 172-byte key text becomes
			// "0172". A length above 9999 would need five digits and is rejected, because the
			// decoder always reads exactly four.
			StringBuilder sbKeyLength = new StringBuilder(4);
			sbKeyLength.append(String.valueOf(base64KeyBytes.length));
			while (sbKeyLength.length() < 4) {
				sbKeyLength.insert(0, '0');
			}
			if (sbKeyLength.length() > 4) {
				throw new RuntimeException(String.format("illegal key size,key size =%s", sbKeyLength.length()));
			}
			os.write(sbKeyLength.toString().getBytes(SecssConstants.CHARSET_COMM));
			os.write(base64KeyBytes);

			// Streams the rest of actIs through AES straight into os, after the header bytes
			// already written.
			AESUtil.encrypt(key, actIs, os);
			return;
		}

		catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Only the temporary-file stream is closed here; the caller owns is and os.
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					LogUtil.writeErrorLog("io close fail", e);
				}
				zis = null;
			}
		}
	}

	/**
	 * 解密信封
	 *
	 * @param envelopeContent
	 *            待解密的字符串
	 * @return 解密后的字节数组
	 */
	public byte[] decodeEnvelope(String envelopeContent) {
		// Inflates by default, matching encodeEnvelope(byte[]), which deflates by default.
		return decodeEnvelope(envelopeContent, true);
	}

	/**
	 * 解密信封
	 *
	 * @param envelopeContent
	 *            待解密的字符串
	 * @param isUnZip
	 *            是否需要unzip()
	 * @return 解密后的字节数组
	 */
	public byte[] decodeEnvelope(String envelopeContent, boolean isUnZip) {

		try {
			// Blank input returns null, whereas encoding empty input returns an empty string.
			if (envelopeContent == null || envelopeContent.trim().length() == 0) {
				return null;
			}

			// The separator is wrapped in a character class so that '|' is matched literally
			// rather than as regex alternation. A limit of -1 keeps trailing empty fields. Text
			// without a separator yields one element, so reading strs[1] throws and surfaces as a
			// RuntimeException.
			String[] strs = envelopeContent.split(String.format("[%s]", SPLIT_CHAR), -1);
			String key = strs[0];
			// Reverses the key wrapping: certificate decryption yields the Base64 key text, and
			// decoding that gives the raw AES key bytes.
			byte[] keyBytes = decryptDataLocal(key);
			keyBytes = Base64.decodeBase64(keyBytes);

			String content = strs[1];
			byte[] byteContent = AESUtil.decrypt(keyBytes, Base64.decodeBase64(content));

			if (isUnZip) {
				// Only valid when the sender compressed; inflating uncompressed data fails inside
				// ZipUtil and is rethrown as RuntimeException.
				byteContent = ZipUtil.inflater(byteContent);
			}

			return byteContent;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解密信封
	 *
	 * @param inputPath
	 *            待解密的文件路径
	 * @param outputPath
	 *            解密后的文件路径
	 */
	public void decodeEnvelopeForFile(String inputPath, String outputPath) {

		InputStream is = null;
		OutputStream os = null;
		// The temporary file receives the decrypted but still compressed bytes before they are
		// inflated into the output file. The finally block deletes it either way.
		String zipFilePath = outputPath + ZIP_TEMP_SUFFIX;
		try {
			is = new BufferedInputStream(new FileInputStream(inputPath));
			os = new BufferedOutputStream(new FileOutputStream(outputPath));

			this.decodeEnvelope(is, os, zipFilePath);
			os.flush();
		} catch (IOException e) {
			throw new RuntimeException("decode envelope fail", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.writeErrorLog("io close fail", e);
				}
				is = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LogUtil.writeErrorLog("io close fail", e);
				}
				os = null;
			}

			if (zipFilePath != null) {
				File f = new File(zipFilePath);
				if (f != null && f.isFile() && f.exists()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Parses the header written by encodeEnvelope(InputStream, OutputStream, String), recovers the
	 * AES key, and decrypts the remainder of the stream. Each header field is read with a single
	 * read call into a buffer of the expected size.
	 */
	protected void decodeEnvelope(InputStream is, OutputStream os, String zipFilePath) {
		OutputStream zos = null;
		try {
			if (is == null || os == null) {
				LogUtil.writeLog("Input error,is or os is null.");
				return;
			}
			OutputStream actOs = null;

			// The eight version bytes are read only so the stream is positioned at the length
			// field; their value is logged but never compared.
			byte[] bVersion = new byte[8];
			is.read(bVersion);

			String version = new String(bVersion, SecssConstants.CHARSET_COMM);
			LogUtil.writeLog(String.format("version=%s", version));

			byte[] bKeyLength = new byte[4];
			is.read(bKeyLength);

			String strKeyLength = new String(bKeyLength, SecssConstants.CHARSET_COMM);

			// Four ASCII digits, so "0172" parses to 172, which sizes the key buffer. Non-digit
			// text makes Integer.valueOf throw, which is rethrown as RuntimeException.
			int keyLength = Integer.valueOf(strKeyLength);
			LogUtil.writeLog(String.format("keyLength=%s", keyLength));

			byte[] keyBytes = new byte[keyLength];
			is.read(keyBytes);

			String key = new String(keyBytes, SecssConstants.CHARSET_COMM);
			LogUtil.writeLog(String.format("key=%s", key));

			// Same key recovery as the string envelope: certificate decryption, then Base64
			// decoding.
			keyBytes = decryptDataLocal(key);
			keyBytes = Base64.decodeBase64(keyBytes);

			// With a temporary path, the decrypted bytes go to the file and are then inflated into
			// os. Without one, decrypted bytes are written straight to os, which matches an
			// encoder that was given no temporary path.
			if (zipFilePath != null && zipFilePath.trim().length() > 0) {
				zos = new BufferedOutputStream(new FileOutputStream(zipFilePath));
				actOs = zos;
			} else {
				actOs = os;
			}

			AESUtil.decrypt(keyBytes, is, actOs);

			if (zos != null) {
				// Closing before reopening ensures that all decrypted bytes are on disk. Nulling
				// the reference keeps the finally block from closing it a second time.
				zos.close();
				zos = null;
				InputStream zis = null;
				try {
					zis = new BufferedInputStream(new FileInputStream(zipFilePath));
					ZipUtil.inflater(zis, os);
				} finally {
					if (zis != null) {
						zis.close();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					LogUtil.writeErrorLog("io close fail", e);
				}
				zos = null;
			}
		}
	}

	// ==========================================加解密信封end==========================================//

	// ==========================================报文签名开始==========================================//
	/**
	 * 签名，不指定签名算法，只能单个签名 签名算法根据签名证书的类型自动指定 SHA512withRsa/SM3WithSM2(国密标识)
	 *
	 * @param map
	 *            待签名的数据
	 */
	public void sign(Map map) {
		// A null algorithm makes buildSignBytes choose one from the signing certificate's
		// algorithm.
		sign(map, null);
	}

	/**
	 * 构造签名算法，如果由调用方法全程指定，该方法不会被调用
	 *
	 * @param alg
	 *            证书的算法 （RSA/SM2(国密标识)）
	 * @return 构造的签名算法
	 */
	protected String buildSignAlg(String alg) {
		// An SM2 certificate maps to "SM3WithSM2"; any other value, null included, maps to
		// SecssConstants.SIGN512_ALGNAME.
		String signAlg = null;
		if (SecssConstants.ALG_SM2.equals(alg)) {
			signAlg = "SM3WithSM2";
		} else {
			signAlg = SecssConstants.SIGN512_ALGNAME;
		}
		return signAlg;
	}

	/**
	 * 构造解密算法
	 *
	 * @param alg
	 *            证书的算法 （RSA/SM2(国密标识)）
	 * @return 构造的解密算法
	 */
	protected String buildDecryptAlg(String alg) {
		String encryptAlg = null;
		if (SecssConstants.ALG_SM2.equals(alg)) {
			encryptAlg = "SM2";
		} else {
			encryptAlg = SecssConstants.ENCRYPT_ALGNAME_RSA;
		}
		return encryptAlg;
	}

	/**
	 * 构造签名证书操作方式，取最新的私钥证书
	 *
	 * @return 构造的签名证书操作方式
	 */
	protected CertHolder buildSignCertHolder() {
		// Signing always uses the newest private certificate. When none is loaded this throws
		// RuntimeException, which sign reports as SIGN_GOES_WRONG and getSignCertId as
		// GET_CERT_ID_ERROR.
		if (certUtil.getLatestPrivateCertLoader() == null) {
			throw new RuntimeException("Validate private key is not find.");
		}
		return certUtil.getLatestPrivateCertLoader().getCertHolder();
	}

	/**
	 * 构造验签算法，如果由调用方法全程指定，该方法不会被调用
	 *
	 * @param alg
	 *            证书的算法 （RSA/SM2(国密标识)）
	 * @return 构造的验签算法
	 */
	protected String buildVerifySignAlg(String alg) {
		String signAlg = null;
		if (SecssConstants.ALG_SM2.equals(alg)) {
			signAlg = "SM3WithSM2";
		} else {
			signAlg = SecssConstants.SIGN512_ALGNAME;
		}
		return signAlg;
	}

	/**
	 * 构造验签证书操作方式
	 *
	 * @param signature
	 *            验签串
	 * @return 构造的验签证书操作方式
	 */
	protected CertHolder buildVerifySignAlgCertHolder(String signature) {
		// If SecurityData.decodeSecurityData returns an object, its head, which is the certificate
		// serial that buildSignBytes wraps in, selects the public certificate, and an unknown
		// serial throws. If it returns null, the old public certificate is used.
		CertHolder certHolder = null;
		SecurityData securityData = SecurityData.decodeSecurityData(signature);
		if (securityData == null) {
			certHolder = certUtil.getOldPublicCertLoader().getCertHolder();
		} else {
			CertLoader certLoader = certUtil.getPublicCert(securityData.getHead());
			if (certLoader == null) {
				throw new RuntimeException("获取到的公钥为空,certId=" + securityData.getHead());
			}
			certHolder = certLoader.getCertHolder();
		}
		return certHolder;
	}

	/**
	 * 构造验签证书操作方式
	 *
	 * @param signBytes
	 *            签名字节数组
	 * @return 构造的验签证书操作方式
	 */
	protected CertHolder buildVerifySignAlgCertHolder(byte[] signBytes) {
		// Same selection as the String overload, for signatures that are already Base64-decoded,
		// as verifyFile reads them.
		CertHolder certHolder = null;
		SecurityData securityData = SecurityData.decodeSecurityData(signBytes);
		if (securityData == null) {
			certHolder = certUtil.getOldPublicCertLoader().getCertHolder();
		} else {
			CertLoader certLoader = certUtil.getPublicCert(securityData.getHead());
			if (certLoader == null) {
				throw new RuntimeException("获取到的公钥为空,certId=" + securityData.getHead());
			}
			certHolder = certLoader.getCertHolder();
		}
		return certHolder;
	}

	/**
	 * 构造加密证书操作方式，取最新的公钥证书
	 *
	 * @return 构造的加密证书操作方式
	 */
	protected CertHolder buildEncrtypCertHolder() {
		// Encryption always targets the newest public certificate; its serial is wrapped into the
		// output so the decrypting side can find the matching private key.
		if (certUtil.getLatestPublicCertLoader() == null) {
			throw new RuntimeException("Validate public key is not find.");
		}
		return certUtil.getLatestPublicCertLoader().getCertHolder();
	}

	/**
	 * 构造解密证书操作方式
	 *
	 * @param securityData
	 *            安全数据体
	 * @return 构造的解密证书操作方式
	 */
	protected CertHolder buildDecrtypCertHolder(SecurityData securityData) {
		// Wrapped data chooses the private certificate by its head serial, and an unknown serial
		// throws. Unwrapped data (null) falls back to the old private certificate.
		CertHolder certHolder = null;
		if (securityData == null) {
			certHolder = certUtil.getOldPrivateCertLoader().getCertHolder();
		} else {
			CertLoader certLoader = certUtil.getPrivateCert(securityData.getHead());
			if (certLoader == null) {
				throw new RuntimeException("获取到的私钥为空,certId=" + securityData.getHead());
			}
			certHolder = certLoader.getCertHolder();
		}
		return certHolder;
	}

	/**
	 * 构造远程密码机证书操作方式
	 *
	 * @param securityData
	 *            安全数据体
	 * @return CertHolder
	 */
	protected CertHolder buildCertHolderRemote(SecurityData securityData) {
		CertHolder certHolder = null;
		if (securityData == null) {
			certHolder = certUtil.getLatestPrivateCertIndexHolder();
		} else {
			certHolder = certUtil.getPrivateCertIndex(securityData.getHead());

			if (certHolder == null) {
				throw new RuntimeException("获取到的私钥为空,certId=" + securityData.getHead());
			}

		}
		return certHolder;
	}

	/**
	 * 签名
	 *
	 * @param map
	 *            待签名的数据
	 * @param signAlg
	 *            指定签名算法(明确指定国密，可使用SM3WithSM2 )
	 */
	public void sign(Map map, String signAlg) {
		// Uses SIGN512 as the hash algorithm and the instance's hashLength as the threshold;
		// verify(Map, String) uses the same pair, so the two stay in step.
		sign(map, signAlg, SecssConstants.SIGN512, hashLength);
	}

	/**
	 * 签名
	 *
	 * @param map
	 *            待签名的数据
	 * @param signAlg
	 *            指定签名算法，为null表示由证书算法决定
	 * @param hashAlg
	 *            指定HASH算法，为null表示直接使用待签名字符串
	 * @param hashLength
	 *            待签名字符串的长度超过该值时才先做HASH
	 */
	protected void sign(Map map, String signAlg, String hashAlg, long hashLength) {
		// Without a successful init, certUtil may be unset, so each operation checks the flags
		// first and returns with NO_INIT rather than failing later.
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行签名操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}
		LogUtil.writeLog("签名处理开始.");

		// Clears the previous result so that after a failure getSign returns null, not an older
		// signature.
		sign = null;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			// Fields in the configured invalid list are left out. verify rebuilds the string with
			// the same list, so a map that already contains its signature can still reproduce the
			// signed text.
			String dataStr = getSignStr(map, certUtil.getSecssConfig().getInvalidFileds(), true);
			LogUtil.writeLog("报文签名之前的字符串(不含signature域)=[" + dataStr + "]");
			byte[] dataBytes = dataStr.getBytes(SecssConstants.CHARSET_COMM);

			// A non-blank hash algorithm is applied only to data longer than the threshold;
			// shorter data is signed directly. Verification uses the same rule to rebuild
			// identical bytes.
			if (hashAlg != null && hashAlg.trim().length() > 0 && dataBytes.length > hashLength) {
				dataBytes = hashBytes(hashAlg, dataBytes);
			}

			byte[] signBytes = buildSignBytes(signAlg, dataBytes);
			// The Base64 output covers the serial-wrapped signature, not the bare signature bytes.
			sign = new String(Base64.encodeBase64(signBytes), SecssConstants.CHARSET_COMM);
			LogUtil.writeLog("报文签名之后的字符串=[" + sign + "]");
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("签名异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("签名异常", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("签名处理结束.");
		}
	}

	/**
	 * 签名，不指定签名算法，只能单个签名 签名算法根据签名证书的类型自动指定
	 *
	 * @param dataStr
	 *            待签名的数据字符串
	 */
	public void sign(String dataStr) {
		sign(dataStr, null);
	}

	/**
	 * 签名
	 *
	 * @param dataStr
	 *            待签名的数据字符串
	 * @param signAlg
	 *            指定签名算法(明确指定国密，可使用SM3WithSM2 )
	 */
	public void sign(String dataStr, String signAlg) {
		sign(dataStr, signAlg, SecssConstants.SIGN512, hashLength);
	}

	/**
	 * 签名
	 *
	 * @param dataStr
	 *            待签名的数据字符串
	 * @param signAlg
	 *            指定签名算法(明确指定国密，可使用SM3WithSM2 )
	 * @param hashAlg
	 *            指定HASH算法，为null表示直接使用待签名字符串
	 * @param hashLength
	 *            待签名字符串的长度超过该值时才先做HASH
	 */
	protected void sign(String dataStr, String signAlg, String hashAlg, long hashLength) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行签名操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}
		try {
			sign = null;
			errCode = SecssConstants.UNKNOWN_WRONG;
			// A null string is turned into GET_SIGN_STRING_ERROR through the SecurityException
			// catch, instead of failing later in getBytes.
			if (dataStr == null) {
				throw new SecurityException(SecssConstants.GET_SIGN_STRING_ERROR);
			}
			LogUtil.writeLog("签名处理开始.");

			LogUtil.writeLog("报文签名之前的字符串(不含signature域)=[" + dataStr + "]");
			byte[] dataBytes = dataStr.getBytes(SecssConstants.CHARSET_COMM);

			if (hashAlg != null && hashAlg.trim().length() > 0 && dataBytes.length > hashLength) {
				dataBytes = hashBytes(hashAlg, dataBytes);
			}

			byte[] signBytes = buildSignBytes(signAlg, dataBytes);
			sign = new String(Base64.encodeBase64(signBytes), SecssConstants.CHARSET_COMM);
			LogUtil.writeLog("报文签名之后的字符串=[" + sign + "]");
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("签名异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("签名异常", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("签名处理结束.");
		}
	}

	/**
	 * 构造签名
	 *
	 * @param signAlg
	 *            指定签名算法(明确指定国密，可使用SM3WithSM2，为null表示由证书算法决定 )
	 * @param dataBytes
	 *            待签名的数据字节数组
	 * @return 构造的签名
	 */
	protected byte[] buildSignBytes(String signAlg, byte[] dataBytes)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, Exception {
		CertHolder certHolder = buildSignCertHolder();
		PrivateKey priKey = certHolder.getPrivateKey();

		// A missing private key does not throw: errCode is set and null is returned.
		if (priKey == null) {
			LogUtil.writeErrorLog("获取到的私钥为空");
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return null;
		}

		String certId = certHolder.getSerialNumber();
		LogUtil.writeLog("签名证书ID=[" + certId + "]");

		// When the caller gives no algorithm, the certificate's algorithm decides, so SM2
		// certificates get SM3WithSM2.
		if (signAlg == null) {
			signAlg = buildSignAlg(certHolder.getAlg());
		}
		byte[] signBytes = null;
		// "SM3WithSM2" goes to SM2Util's signer; every other name is passed to SecureUtil.sign.
		if ("SM3WithSM2".equals(signAlg)) {
			signBytes = SM2Util.signForJMJ(dataBytes, certHolder.getPrivateKey());
		} else {
			signBytes = SecureUtil.sign(dataBytes, certHolder.getPrivateKey(), signAlg);
		}
		// Prefixes the signature with the certificate serial number so that
		// buildVerifySignAlgCertHolder can choose the matching public certificate.
		signBytes = SecurityData.encodeSecurityDataToBytes(signBytes, certHolder.getSerialNumber());

		return signBytes;
	}

	/**
	 * 批量签名，不指定签名算法,会被自动指定 签名算法根据签名证书的类型自动指定
	 *
	 * @param map
	 *            待签名的数据
	 */
	public void signBatch(Map map) {
		signBatch(map, null);
	}

	/**
	 * 批量签名
	 *
	 * @param map
	 *            待签名的数据
	 * @param signAlg
	 *            指定签名算法(明确指定国密，可使用SM3WithSM2 )，为null表示由证书算法决定
	 */
	public void signBatch(Map map, String signAlg) {
		// Batch signing always hashes with SIGN512, whatever the data length.
		signBatch(map, signAlg, SecssConstants.SIGN512);
	}

	/**
	 * 批量签名，待签名字符串总是先做HASH
	 *
	 * @param map
	 *            待签名的数据
	 * @param signAlg
	 *            指定签名算法(明确指定国密，可使用SM3WithSM2)，为null表示由证书算法决定
	 * @param hashAlg
	 *            指定HASH算法，为null表示直接使用待签名字符串
	 */
	protected void signBatch(Map map, String signAlg, String hashAlg) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行签名操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}
		LogUtil.writeLog("批量签名处理开始.");

		sign = null;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			String dataStr = getSignStr(map, certUtil.getSecssConfig().getInvalidFileds(), true);
			LogUtil.writeLog("报文签名之前的字符串(不含signature域)=[" + dataStr + "]");
			byte[] dataBytes = dataStr.getBytes(SecssConstants.CHARSET_COMM);

			// No length threshold here: any non-blank hashAlg replaces the string with its digest.
			// verifyBatch matches this by passing a threshold of 0.
			if (hashAlg != null && hashAlg.trim().length() > 0) {
				dataBytes = hashBytes(hashAlg, dataBytes);
			}

			byte[] signBytes = buildSignBytes(signAlg, dataBytes);
			sign = new String(Base64.encodeBase64(signBytes), SecssConstants.CHARSET_COMM);
			LogUtil.writeLog("报文签名之后的字符串=[" + sign + "]");
			errCode = SecssConstants.SUCCESS;
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("签名异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("签名异常", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("签名处理结束.");
		}
	}

	// ====================================验签==========================================//
	/**
	 * 验签，不指定验签算法，只能单个签名 验签算法根据验签证书的类型自动指定
	 *
	 * @param map
	 *            待验签的数据
	 */
	public void verify(Map map) {
		// A null algorithm is resolved from the verifying certificate's algorithm.
		verify(map, null);
	}

	/**
	 * 验签
	 *
	 * @param map
	 *            待验签的数据
	 * @param verifyAlg
	 *            指定验签算法(明确指定国密，可使用SM3WithSM2 )
	 */
	public void verify(Map map, String verifyAlg) {
		verify(map, verifyAlg, SecssConstants.SIGN512, hashLength);
	}

	/**
	 * 验签
	 *
	 * @param map
	 *            待验签的数据
	 * @param verifyAlg
	 *            指定验签算法(明确指定国密，可使用SM3WithSM2)，为null表示由证书算法决定
	 * @param hashAlg
	 *            指定HASH算法，为null表示直接使用待验签字符串
	 * @param hashLength
	 *            若待验签字符串的长度不超过该值，则直接使用待验签字符串
	 */
	protected void verify(Map map, String verifyAlg, String hashAlg, long hashLength) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行验签操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}

		LogUtil.writeLog("验签处理开始.");

		boolean result = false;
		errCode = SecssConstants.UNKNOWN_WRONG;
		try {
			// Verifying a map needs a configured signature field name; without one the result is
			// SIGN_FIELD_NULL, and no crypto is attempted.
			String signFieldName = certUtil.getSecssConfig().getSignFieldName();
			if (isEmpty(signFieldName)) {
				errCode = SecssConstants.SIGN_FIELD_NULL;
				return;
			}

			// The signature value must be a String; any other type fails the cast and is reported
			// as VERIFY_GOES_WRONG.
			String signStr = (String) map.get(signFieldName);
			LogUtil.writeLog("签名串=[" + signStr + "]");
			if (isEmpty(signStr)) {
				errCode = SecssConstants.SIGN_VALUE_NULL;
				return;
			}

			List invalidFields = certUtil.getSecssConfig().getInvalidFileds();
			// Built with the same invalid-field list as sign. If the signature field is not in
			// that list, its own value becomes part of the rebuilt string, and the string no
			// longer matches what was signed.
			String dataStr = getSignStr(map, invalidFields, true);
			LogUtil.writeLog("原报文字符串(不含signature域)=[" + dataStr + "]");
			byte[] dataBytes = dataStr.getBytes(SecssConstants.CHARSET_COMM);

			// Must mirror the signer's choice. For example, with the default threshold of 40960, a
			// 50000-byte string is hashed on both sides; a signer that signed the raw bytes would
			// fail here.
			if (hashAlg != null && hashAlg.trim().length() > 0 && dataBytes.length > hashLength) {
				dataBytes = hashBytes(hashAlg, dataBytes);
			}

			// The certificate is chosen from the signature text itself, before it is
			// Base64-decoded below.
			CertHolder certHolder = buildVerifySignAlgCertHolder(signStr);

			PublicKey pubKey = certHolder.getPublicKey();

			if (pubKey == null) {
				throw new Exception("获取到的公钥为空");
			}

			if (verifyAlg == null) {
				verifyAlg = buildVerifySignAlg(certHolder.getAlg());
			}
			// Decoding yields the serial-wrapped bytes; buildVerifySign removes the wrapper before
			// checking.
			byte[] signBytes = Base64.decodeBase64(signStr.getBytes(SecssConstants.CHARSET_COMM));

			// A false result is reported as VERIFY_FAILED, while exceptions are reported as
			// VERIFY_GOES_WRONG, so callers can tell a wrong signature from a processing error.
			result = buildVerifySign(dataBytes, signBytes, pubKey, verifyAlg);
			if (result) {
				errCode = SecssConstants.SUCCESS;
			} else {
				errCode = SecssConstants.VERIFY_FAILED;
			}
			LogUtil.writeLog("验签结果=[" + SecssConstants.SUCCESS.equals(errCode) + "]");
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("验签异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("验签异常", e);
			errCode = SecssConstants.VERIFY_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("验签处理结束.");
		}
	}

	/**
	 * 构造验签
	 *
	 * @param dataBytes
	 *            待验签的数据
	 * @param signBytes
	 *            签名
	 * @param pubKey
	 *            公钥
	 * @param verifyAlg
	 *            验签算法
	 * @return true成功，false失败
	 */
	protected boolean buildVerifySign(byte[] dataBytes, byte[] signBytes, PublicKey pubKey, String verifyAlg)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, Exception {
		// Strips the serial wrapper if present; bare signatures are checked as they are.
		SecurityData securityData = SecurityData.decodeSecurityData(signBytes);
		if (securityData != null) {
			signBytes = securityData.getBodyBytes();
		}
		boolean result = false;
		// The algorithm name decides between SM2Util's verifier and SecureUtil; it has to match
		// the one the signer used.
		if ("SM3WithSM2".equals(verifyAlg)) {
			result = SM2Util.verifySignForJMJ(dataBytes, signBytes, pubKey);
		} else {
			result = SecureUtil.verify(dataBytes, signBytes, pubKey, verifyAlg);
		}
		return result;

	}

	/**
	 * 验签，不指定验签算法，只能单个验签 验签算法根据验签证书的类型自动指定
	 *
	 * @param dataStr
	 *            待验签的数据字符串
	 * @param signStr
	 *            签名串
	 */
	public void verify(String dataStr, String signStr) {
		verify(dataStr, signStr, null);
	}

	/**
	 * 验签
	 *
	 * @param dataStr
	 *            待验签的数据字符串
	 * @param signStr
	 *            签名串
	 * @param verifyAlg
	 *            指定验签算法(明确指定国密，可使用SM3WithSM2)，为null表示由证书算法决定
	 */
	public void verify(String dataStr, String signStr, String verifyAlg) {
		verify(dataStr, signStr, verifyAlg, SecssConstants.SIGN512, hashLength);
	}

	/**
	 * 验签
	 *
	 * @param dataStr
	 *            待验签的数据字符串
	 * @param signStr
	 *            签名串
	 * @param verifyAlg
	 *            指定验签算法(明确指定国密，可使用SM3WithSM2)，为null表示由证书算法决定
	 * @param hashAlg
	 *            指定HASH算法，为null表示直接使用待验签字符串
	 * @param hashLength
	 *            若待验签字符串的长度不超过该值，则直接使用待验签字符串
	 */
	protected void verify(String dataStr, String signStr, String verifyAlg, String hashAlg, long hashLength) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行验签操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}
		LogUtil.writeLog("验签处理开始.");

		boolean result = false;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			LogUtil.writeLog("签名串=[" + signStr + "]");
			if (isEmpty(signStr)) {
				errCode = SecssConstants.SIGN_VALUE_NULL;
				return;
			}

			LogUtil.writeLog("原报文字符串(不含signature域)=[" + dataStr + "]");
			// A null dataStr throws here and is reported as VERIFY_GOES_WRONG.
			byte[] dataBytes = dataStr.getBytes(SecssConstants.CHARSET_COMM);

			// Same threshold rule as the map overload, so a string signed with sign(String)
			// verifies with matching defaults.
			if (hashAlg != null && hashAlg.trim().length() > 0 && dataBytes.length > hashLength) {
				dataBytes = hashBytes(hashAlg, dataBytes);
			}

			CertHolder certHolder = buildVerifySignAlgCertHolder(signStr);
			PublicKey pubKey = certHolder.getPublicKey();

			if (pubKey == null) {
				throw new Exception("获取到的公钥为空");
			}

			if (verifyAlg == null) {
				verifyAlg = buildVerifySignAlg(certHolder.getAlg());
			}
			byte[] signBytes = Base64.decodeBase64(signStr.getBytes(SecssConstants.CHARSET_COMM));

			result = buildVerifySign(dataBytes, signBytes, pubKey, verifyAlg);
			if (result) {
				errCode = SecssConstants.SUCCESS;
			} else {
				errCode = SecssConstants.VERIFY_FAILED;
			}
			LogUtil.writeLog("验签结果=[" + SecssConstants.SUCCESS.equals(errCode) + "]");
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("验签异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("验签异常", e);
			errCode = SecssConstants.VERIFY_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("验签处理结束.");
		}
	}

	/**
	 * 批量验签，待验签字符串总是先做HASH
	 *
	 * @param map
	 *            待验签的数据
	 */
	public void verifyBatch(Map map) {
		verifyBatch(map, null);
	}

	/**
	 * 批量验签
	 *
	 * @param map
	 *            待验签的数据
	 * @param verifyAlg
	 *            指定验签算法(明确指定国密，可使用SM3WithSM2)，为null表示由证书算法决定
	 */
	public void verifyBatch(Map map, String verifyAlg) {
		// A threshold of 0 hashes any non-empty string, which pairs with signBatch hashing
		// regardless of size.
		verify(map, verifyAlg, SecssConstants.SIGN512, 0);
	}

	// ==========================================报文签名end==========================================//

	// ==========================================数据加密开始==========================================//

	/**
	 * Pin加密
	 *
	 * @param pin
	 *            明文pin
	 * @param card
	 *            卡号
	 */
	public void encryptPin(String pin, String card) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行Pin加密操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}

		LogUtil.writeLog("Pin加密处理开始.");

		encPin = null;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			// Builds the PIN block from the PIN and card number; an empty block is treated as an
			// error instead of being encrypted.
			byte[] pinBlock = SecureUtil.pin2PinBlockWithCardNO(pin, card);

			if (isEmpty(pinBlock)) {
				throw new Exception("计算得到的PinBlock为空");
			}

			// Uses the same certificate encryption and serial wrapping as encryptData.
			encPin = this.encryptDataLocal(pinBlock);
			errCode = SecssConstants.SUCCESS;
			LogUtil.writeLog("Pin加密结果=[" + encPin + "]");
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("Pin加密异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("Pin加密异常", e);
			errCode = SecssConstants.ENCPIN_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("Pin加密处理处理结束.");
		}
	}

	/**
	 * 数据加密
	 *
	 * @param data
	 *            待加密的数据
	 */
	public void encryptData(String data) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行加密操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}

		LogUtil.writeLog("数据加密处理开始.");

		encValue = null;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			// A null data argument throws here and is reported as ENCDATA_GOES_WRONG.
			encValue = this.encryptDataLocal(data.getBytes(SecssConstants.CHARSET_COMM));
			errCode = SecssConstants.SUCCESS;
			LogUtil.writeLog("数据加密结果=[" + encValue + "]");
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("数据加密异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("数据加密异常", e);
			errCode = SecssConstants.ENCDATA_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("数据加密处理处理结束.");
		}
	}

	/**
	 * 数据解密
	 *
	 * @param data
	 *            待解密的数据
	 */
	public void decryptData(String data) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行解密操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}

		LogUtil.writeLog("数据解密处理开始.");

		decValue = null;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			LogUtil.writeLog("解密前数据=[" + data + "]");

			// The decrypted bytes are decoded with CHARSET_COMM, the same charset encryptData used
			// to encode them.
			decValue = new String(this.decryptDataLocal(data), SecssConstants.CHARSET_COMM);
			errCode = SecssConstants.SUCCESS;
			LogUtil.writeLog("数据解密成功.");
		} catch (SecurityException e) {
			LogUtil.writeErrorLog("数据解密异常", e);
			errCode = e.getErrCode();
			return;
		} catch (Exception e) {
			LogUtil.writeErrorLog("数据解密异常", e);
			errCode = SecssConstants.DECDATA_GOES_WRONG;
			return;
		} finally {
			LogUtil.writeLog("数据解密处理处理结束.");
		}
	}

	/**
	 * 获取签名证书序列号
	 */
	public void getSignCertId() {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行签名证书ID获取之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}

		LogUtil.writeLog("签名证书ID获取开始.");

		certId = null;
		errCode = SecssConstants.UNKNOWN_WRONG;

		try {
			// This is the latest private certificate's serial, the same one buildSignBytes wraps
			// into each new signature.
			CertHolder certHolder = this.buildSignCertHolder();
			certId = certHolder.getSerialNumber();
			LogUtil.writeLog("签名证书ID=[" + certId + "]");
			errCode = SecssConstants.SUCCESS;
		} catch (Exception e) {
			LogUtil.writeErrorLog("签名证书ID获取异常", e);
			errCode = SecssConstants.GET_CERT_ID_ERROR;
			return;
		} finally {
			LogUtil.writeLog("签名证书ID获取结束.");
		}
	}

	/**
	 * 本地数据加密
	 *
	 * @param dataBytes
	 *            待加密的数据
	 * @return 加密的字符串
	 * @throws Exception
	 */
	private String encryptDataLocal(byte[] dataBytes) throws SecurityException, Exception {

		// Encrypts with the newest public certificate, wraps the ciphertext with that
		// certificate's serial, and Base64-encodes the result. decryptDataLocal undoes these steps
		// in reverse and uses the serial to pick the private key.
		CertHolder certHolder = this.buildEncrtypCertHolder();

		PublicKey pubKey = certHolder.getPublicKey();

		if (pubKey == null) {
			throw new Exception("获取到的公钥为空");
		}

		LogUtil.writeLog("加密证书ID=[" + certHolder.getSerialNumber() + "]");
		byte[] encBytes = null;
		// SM2 certificates use SM2Util; any other algorithm goes through SecureUtil.encryptData
		// with the encoded public key.
		if (SecssConstants.ALG_SM2.equals(certHolder.getAlg())) {
			encBytes = SM2Util.encryptForJMJ(dataBytes, pubKey);
		} else {
			encBytes = SecureUtil.encryptData(dataBytes, pubKey.getEncoded());
		}
		encBytes = SecurityData.encodeSecurityDataToBytes(encBytes, certHolder.getSerialNumber());

		return new String(Base64.encodeBase64(encBytes), SecssConstants.CHARSET_COMM);
	}

	/**
	 * 本地数据解密
	 *
	 * @param base64Data
	 *            待解密的数据
	 * @return 解密后的字节数组
	 * @throws Exception
	 */
	private byte[] decryptDataLocal(String base64Data) throws SecurityException, Exception {

		// Base64-decodes the data, strips the serial wrapper when present, and decrypts with the
		// private certificate that buildDecrtypCertHolder chooses.
		byte[] dataBytes = Base64.decodeBase64(base64Data);
		byte[] decBytes = null;
		SecurityData securityData = SecurityData.decodeSecurityData(dataBytes);
		if (securityData != null) {
			dataBytes = securityData.getBodyBytes();
		}

		CertHolder certHolder = this.buildDecrtypCertHolder(securityData);

		LogUtil.writeLog("解密证书ID=[" + certHolder.getSerialNumber() + "]");
		PrivateKey priKey = certHolder.getPrivateKey();
		if (SecssConstants.ALG_SM2.equals(certHolder.getAlg())) {
			decBytes = SM2Util.decryptForJMJ(dataBytes, priKey);
		} else {
			decBytes = SecureUtil.decryptData(dataBytes, priKey.getEncoded());
		}
		return decBytes;
	}

	// ==========================================数据加密End==========================================//

	// ==========================================辅助方法开始==========================================//
	/**
	 * 拼接参数成签名字符串
	 *
	 * @param map
	 *            参数Map
	 * @param invalidFields
	 *            不参与签名的字段
	 * @param isSort
	 *            是否进行自然排序
	 * @return 拼接所有参数后的签名字符串
	 * @throws SecurityException
	 */
	private String getSignStr(Map map, List invalidFields, boolean isSort) throws SecurityException {
		// Each kept entry is key, KEY_VALUE_CONNECT, value; entries are sorted as whole strings
		// and joined with MESSAGE_CONNECT. For example, keys "b" and "a" give the "a" entry first,
		// whatever order the map iterates in. A null value becomes the text "null", and non-String
		// keys or values fail the casts and end as GET_SIGN_STRING_ERROR.
		StringBuffer param = null;
		List<String> msgList = null;
		// A null or empty map cannot produce a sign string and is rejected up front.
		if (map == null || map.size() == 0) {
			throw new SecurityException(SecssConstants.GET_SIGN_STRING_ERROR);
		}
		try {
			param = new StringBuffer();
			msgList = new ArrayList<String>();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (invalidFields != null && invalidFields.contains(key)) {
					continue;
				}
				String value = (String) map.get(key);
				msgList.add(key + SecssConstants.KEY_VALUE_CONNECT + value);
			}

			if (isSort) {
				Collections.sort(msgList);
			}
			for (int i = 0; i < msgList.size(); i++) {
				String msg = msgList.get(i);
				if (i > 0) {
					param.append(SecssConstants.MESSAGE_CONNECT);
				}
				param.append(msg);
			}
			return param.toString();
		} catch (Exception e) {
			LogUtil.writeErrorLog("构建签名字符串异常", e);
			throw new SecurityException(SecssConstants.GET_SIGN_STRING_ERROR);
		}
	}

	public void signFile(String filePath) {
		signFile(filePath, null);
	}

	/**
	 * Signs a digest of the file that ignores CR and LF, then appends the Base64 signature to the
	 * same file after SecssConstants.RETURN_LINE.
	 */
	public void signFile(String filePath, String sigAlgName) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行签名操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}
		File f = new File(filePath);
		if (f == null || !f.exists()) {
			LogUtil.writeErrorLog("文件不存在");
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		}
		byte[] sha512Bytes = null;
		BufferedInputStream is = null;
		try {
			// The file is reduced to a digest computed with SecssConstants.SIGN512 from
			// DEFAULT_PROVIDER, and that digest, not the file content, is what gets signed.
			MessageDigest digest = MessageDigest.getInstance(SecssConstants.SIGN512,
					SecssConstants.DEFAULT_PROVIDER);
			is = new BufferedInputStream(new FileInputStream(f));

			// 换行符不参与摘要
			byte[] buffer = new byte[BUFFER_SIZE];
			// Each buffer is scanned, and the runs between CR/LF bytes are fed to the digest while
			// the separators are skipped. For example, "ab\r\ncd" feeds "ab" and then "cd", giving
			// the same digest as "abcd". startPos resets to 0 for each new buffer because the
			// previous buffer's tail has already been fed.
			int readCount = is.read(buffer, 0, BUFFER_SIZE);
			int startPos = 0;
			while (readCount != -1) {
				int i;
				for (i = 0; i < readCount; ++i) {
					if (buffer[i] == CHAR_RTN_R || buffer[i] == CHAR_RTN_N) {
						if ((i - startPos) > 0) {
							digest.update(buffer, startPos, i - startPos);
						}
						startPos = i + 1;
					}
				}
				// Feeds the bytes after the last separator in this buffer, or the whole buffer if
				// it contains none.
				if ((i - startPos) > 0) {
					digest.update(buffer, startPos, i - startPos);
				}
				startPos = 0;
				readCount = is.read(buffer, 0, BUFFER_SIZE);
			}

			sha512Bytes = digest.digest();

			if (LogUtil.isDebug()) {
				String base64 = Base64.encodeBase64String(sha512Bytes);
				LogUtil.writeLog("middle sign = " + base64);
			}
		} catch (FileNotFoundException e) {
			LogUtil.writeErrorLog("文件不存在", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.writeErrorLog("算法不存在", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (UnsupportedEncodingException e) {
			LogUtil.writeErrorLog("不支持的编码", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (IOException e) {
			LogUtil.writeErrorLog("io异常", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
		}

		if (sha512Bytes == null) {
			LogUtil.writeErrorLog("签名失败");
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		}

		// A null algorithm lets buildSignBytes choose from the certificate. The digest bytes are
		// signed directly, with no further hashing.
		String sign = signDataBytes(sha512Bytes, sigAlgName);

		// The signature goes on its own last line. verifyFile finds it by scanning back to the
		// last CR or LF, and the non-chunked Base64 contains no line breaks.
		if (sign != null && sign.trim().length() > 0) {
			// 签名追加到文件末尾的新行
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new FileWriter(f, true));
				writer.print(SecssConstants.RETURN_LINE);
				writer.print(sign);
				// PrintWriter does not throw on write failures, so checkError is the only way to
				// tell whether the appended signature reached the file.
				errCode = writer.checkError() ? SecssConstants.SIGN_GOES_WRONG : SecssConstants.SUCCESS;
			} catch (IOException e) {
				LogUtil.writeErrorLog("文件签名异常", e);
				errCode = SecssConstants.SIGN_GOES_WRONG;
				return;
			} finally {
				if (writer != null) {
					writer.close();
					writer = null;
				}
			}
		} else {
			errCode = SecssConstants.SIGN_GOES_WRONG;
		}
	}

	/**
	 * Returns Base64 signature text, or null after setting SIGN_GOES_WRONG on any exception.
	 */
	private String signDataBytes(byte[] dataBytes, String sigAlgName) {

		try {
			byte[] signBytes = buildSignBytes(sigAlgName, dataBytes);
			return new String(Base64.encodeBase64(signBytes));
		} catch (InvalidKeyException e) {
			LogUtil.writeErrorLog("秘钥不正确", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return null;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.writeErrorLog("算法不存在", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return null;
		} catch (SignatureException e) {
			LogUtil.writeErrorLog("验签失败", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return null;
		} catch (Exception e) {
			LogUtil.writeErrorLog("验签失败", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return null;
		}
	}

	/**
	 * 验签
	 *
	 * @param filePath
	 *            文件路径
	 */
	public void verifyFile(String filePath) {
		verifyFile(filePath, null);
	}

	/**
	 * Splits the file into content and trailing signature line, digests the content the same way
	 * signFile did, and checks the digest against the signature.
	 */
	public void verifyFile(String filePath, String sigAlgName) {
		if (!defaultInitFlag && !specifyInitFlag) {
			LogUtil.writeErrorLog("进行签名操作之前，请先通过默认或指定属性集方式初始化控件");
			errCode = SecssConstants.NO_INIT;
			return;
		}
		File f = new File(filePath);
		if (f == null || !f.exists()) {
			LogUtil.writeErrorLog("文件不存在");
			errCode = SecssConstants.VERIFY_FAILED;
			return;
		}

		byte[] signBytes = null;
		RandomAccessFile raf = null;
		int signLenth = -1;
		try {
			raf = new RandomAccessFile(f, "r");

			// 从文件末尾向前找到最后一个换行符，其后为签名
			long filePos = f.length();
			// Walks back from the end until the byte before filePos is CR or LF, so filePos marks
			// where the signature starts. For example, in a 100-byte file whose last newline is at
			// offset 11, the loop stops with filePos 12, giving an 88-byte signature.
			while (filePos >= 0) {
				raf.seek(filePos - 1);
				byte b = (byte) raf.read();
				if (b == CHAR_RTN_R || b == CHAR_RTN_N) {
					break;
				}
				--filePos;
			}
			signLenth = (int) (raf.length() - filePos);
			byte[] temp = new byte[signLenth];
			// The read pointer already sits just after the newline, left there by the last
			// single-byte read, so the signature bytes are read from there to the end.
			raf.read(temp, 0, signLenth);
			signBytes = Base64.decodeBase64(temp);
		} catch (FileNotFoundException e) {
			LogUtil.writeErrorLog("文件不存在", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (IOException e) {
			LogUtil.writeErrorLog("读取文件失败", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
				raf = null;
			}
		}

		if (signBytes == null) {
			LogUtil.writeErrorLog("获取签名失败");
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		}

		byte[] sha512Bytes = null;
		// leftLenth counts the bytes not yet scanned, and scanning stops when it equals the
		// signature length. In the 100-byte example, offsets 0 to 11 are scanned, and the newline
		// at offset 11 is skipped as a separator, so the digest covers the same bytes signFile saw
		// before appending.
		long leftLenth = f.length();
		BufferedInputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(SecssConstants.SIGN512,
					SecssConstants.DEFAULT_PROVIDER);
			is = new BufferedInputStream(new FileInputStream(f));

			byte[] buffer = new byte[BUFFER_SIZE];
			int readCount = is.read(buffer, 0, BUFFER_SIZE);
			int startPos = 0;
			while (readCount != -1) {
				int i;
				for (i = 0; (i < readCount) && (leftLenth > signLenth); ++i, --leftLenth) {
					if (buffer[i] == CHAR_RTN_R || buffer[i] == CHAR_RTN_N) {
						if ((i - startPos) > 0) {
							digest.update(buffer, startPos, i - startPos);
						}
						startPos = i + 1;
					}
				}
				if ((i - startPos) > 0) {
					digest.update(buffer, startPos, i - startPos);
				}
				// Stops reading once the signature line is reached, so none of the signature bytes
				// enter the digest.
				if (leftLenth <= signLenth) {
					break;
				}
				startPos = 0;
				readCount = is.read(buffer, 0, BUFFER_SIZE);
			}

			sha512Bytes = digest.digest();

			if (LogUtil.isDebug()) {
				String base64 = Base64.encodeBase64String(sha512Bytes);
				LogUtil.writeLog("middle sign = " + base64);
			}
		} catch (FileNotFoundException e) {
			LogUtil.writeErrorLog("文件不存在", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.writeErrorLog("算法不存在", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (UnsupportedEncodingException e) {
			LogUtil.writeErrorLog("不支持的编码", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} catch (IOException e) {
			LogUtil.writeErrorLog("io异常", e);
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
		}

		if (sha512Bytes == null) {
			LogUtil.writeErrorLog("签名失败");
			errCode = SecssConstants.SIGN_GOES_WRONG;
			return;
		}

		// Any failure inside ends up as false, which is reported as VERIFY_FAILED.
		boolean result = verifyFile(sha512Bytes, signBytes, sigAlgName);

		if (result) {
			errCode = SecssConstants.SUCCESS;
		} else {
			errCode = SecssConstants.VERIFY_FAILED;
		}
	}

	/**
	 * Catches every exception and returns false with VERIFY_FAILED, so file verification never
	 * reports VERIFY_GOES_WRONG.
	 */
	private boolean verifyFile(byte[] dataBytes, byte[] signBytes, String sigAlgName) {
		boolean isSucess = false;
		try {
			// Gets the decoded signature bytes; the serial in their head selects the public
			// certificate, as in string verification.
			CertHolder certHolder = buildVerifySignAlgCertHolder(signBytes);
			PublicKey pubKey = certHolder.getPublicKey();

			if (pubKey == null) {
				LogUtil.writeErrorLog("获取到的公钥为空");
				errCode = SecssConstants.VERIFY_FAILED;
				return false;
			}

			if (sigAlgName == null) {
				sigAlgName = buildVerifySignAlg(certHolder.getAlg());
			}
			isSucess = buildVerifySign(dataBytes, signBytes, pubKey, sigAlgName);
		} catch (InvalidKeyException e) {
			LogUtil.writeErrorLog("秘钥不正确", e);
			errCode = SecssConstants.VERIFY_FAILED;
			isSucess = false;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.writeErrorLog("算法不存在", e);
			errCode = SecssConstants.VERIFY_FAILED;
			isSucess = false;
		} catch (SignatureException e) {
			LogUtil.writeErrorLog("验签失败", e);
			errCode = SecssConstants.VERIFY_FAILED;
			isSucess = false;
		} catch (Exception e) {
			LogUtil.writeErrorLog("验签失败", e);
			errCode = SecssConstants.VERIFY_FAILED;
			isSucess = false;
		}
		return isSucess;
	}

	/**
	 * Digests the array in BUFFER_SIZE chunks with the trimmed algorithm name from
	 * DEFAULT_PROVIDER and returns the digest in place of the data. An unknown name throws
	 * NoSuchAlgorithmException, which the sign and verify callers report through errCode.
	 */
	private byte[] hashBytes(String hashAlg, byte[] dataBytes) throws NoSuchAlgorithmException {

		MessageDigest digest = MessageDigest.getInstance(hashAlg.trim(), SecssConstants.DEFAULT_PROVIDER);
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(dataBytes);
			byte[] buffer = new byte[BUFFER_SIZE];
			int readCount = is.read(buffer, 0, BUFFER_SIZE);

			while (readCount != -1) {
				digest.update(buffer, 0, readCount);

				readCount = is.read(buffer, 0, BUFFER_SIZE);
			}

			dataBytes = digest.digest();

			String base64 = Base64.encodeBase64String(dataBytes);
			LogUtil.writeLog("hash = " + base64);
			return dataBytes;

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
		}
	}

	// ==========================================辅助方法end==========================================//

	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty, so a blank signature or field name is rejected
		// the same way as null.
		if (s == null || "".equals(s.trim())) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(byte[] b) {
		// Null and zero-length arrays both count as empty.
		if (b == null || b.length < 1) {
			return true;
		}
		return false;
	}

	/**
	 * Set only by sign and signBatch, and null after a failed call. signFile writes its signature
	 * into the file and leaves this field untouched.
	 */
	public String getSign() {
		return sign;
	}

	public String getEncPin() {
		return encPin;
	}

	public String getEncValue() {
		return encValue;
	}

	public String getDecValue() {
		return decValue;
	}

	public String getCertId() {
		return certId;
	}

	public String getErrCode() {
		return errCode;
	}

	/**
	 * Looks up the message for errCode and falls back to UNKNOWN_WRONG's message when the code is
	 * blank or has no entry. The result is also stored in errMsg.
	 */
	public String getErrMsg() {
		if (isEmpty(errCode)) {
			errMsg = SecssConstants.ERRMAP.get(SecssConstants.UNKNOWN_WRONG);
		} else {
			errMsg = SecssConstants.ERRMAP.get(errCode);
		}
		if (isEmpty(errMsg)) {
			errMsg = SecssConstants.ERRMAP.get(SecssConstants.UNKNOWN_WRONG);
		}
		return errMsg;
	}

	public long getHashLength() {
		return hashLength;
	}

	/**
	 * Affects only later sign and verify calls that use the default threshold; the signing and
	 * verifying sides need the same value to hash the same data.
	 */
	public void setHashLength(long hashLength) {
		this.hashLength = hashLength;
	}

}
