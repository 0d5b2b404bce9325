/*
 * Drives SecssUtil end to end with RSA and SM2 certificates created once per class. makeCerts
 * writes key stores, an SM2 key file and certificates for four key pairs, serials 1 to 4 with
 * serial 4 already expired, under TestCerts.DIR. It builds oldProps for the single
 * sign.file/verify.file setup, rsaProps and sm2Props for the list-based keys, and multiProps
 * combining both. SecssUtil reports results through getErrCode and getters such as getSign rather
 * than through return values, so each test checks the code after every call.
 */
package com.valbedor.secss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/** SecssUtil 的各项操作，RSA 与 SM2 证书 */
public class SecssUtilTest {

	private static final String PWD = "123456";

	/**
	 * Kept so tests can sign, encrypt or decrypt outside SecssUtil and compare with its results.
	 */
	private static KeyPair oldKp, rsaKp;

	private static Properties oldProps, rsaProps, sm2Props, multiProps;

	@BeforeClass
	public static void makeCerts() throws Exception {
		oldKp = TestCerts.rsaKeyPair();
		rsaKp = TestCerts.rsaKeyPair();
		KeyPair sm2Kp = TestCerts.sm2KeyPair();
		KeyPair expiredKp = TestCerts.rsaKeyPair();
		// Serials 1 to 3 are valid from -1 to 30, so they are current; serial 4 spans -30 to -1
		// and is therefore expired.
		X509Certificate oldCert = TestCerts.cert(oldKp, 1, -1, 30);
		X509Certificate rsaCert = TestCerts.cert(rsaKp, 2, -1, 30);
		X509Certificate sm2Cert = TestCerts.cert(sm2Kp, 3, -1, 30);
		X509Certificate expiredCert = TestCerts.cert(expiredKp, 4, -30, -1);
		TestCerts.writeStore("old.p12", "PKCS12", oldKp, oldCert, PWD);
		TestCerts.writeStore("old.jks", "JKS", oldKp, oldCert, PWD);
		TestCerts.write("old.cer", oldCert.getEncoded());
		TestCerts.writeStore("rsa.p12", "PKCS12", rsaKp, rsaCert, PWD);
		TestCerts.write("rsa.cer", rsaCert.getEncoded());
		TestCerts.writeSM2KeyFile("sm2.key", sm2Kp, sm2Cert, PWD);
		TestCerts.write("sm2.cer", sm2Cert.getEncoded());
		TestCerts.writeStore("expired.p12", "PKCS12", expiredKp, expiredCert, PWD);
		TestCerts.write("expired.cer", expiredCert.getEncoded());

		oldProps = props("sign.file", cert("old.p12"), "sign.file.password", PWD, "verify.file", cert("old.cer"));
		rsaProps = newCerts("RSA", "rsa.p12", "rsa.cer");
		sm2Props = newCerts("SM2", "sm2.key", "sm2.cer");
		// Lists SM2 (serial 3) before RSA (serial 2); putAll then adds the old sign.file and
		// verify.file keys for serial 1.
		multiProps = newCerts("SM2,RSA", "sm2.key,rsa.p12", "sm2.cer,rsa.cer");
		multiProps.putAll(oldProps);
	}

	private static String cert(String name) {
		return new File(TestCerts.DIR, name).getPath();
	}

	private static Properties props(String... keyValues) {
		Properties props = new Properties();
		// Every set names Signature as the signature field and leaves Signature and Extra out of
		// the signing string.
		props.setProperty("signature.field", "Signature");
		props.setProperty("sign.invalid.fields", "Signature,Extra");
		// Takes arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			props.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return props;
	}

	/** 新证书，名称逗号分隔，第一个为最新 */
	private static Properties newCerts(String alg, String priNames, String pubNames) {
		// replaceAll swaps each comma-separated algorithm for the password, so "SM2,RSA" becomes
		// "123456,123456", one password per certificate.
		return props("private.cert.alg", alg, "private.cert.path", paths(priNames), "private.cert.password",
				alg.replaceAll("[^,]+", PWD), "public.cert.alg", alg, "public.cert.path", paths(pubNames));
	}

	private static String paths(String names) {
		StringBuilder paths = new StringBuilder();
		for (String name : names.split(",")) {
			paths.append(paths.length() > 0 ? "," : "").append(cert(name));
		}
		return paths.toString();
	}

	private static SecssUtil init(Properties props) {
		SecssUtil util = new SecssUtil();
		// init signals failure by returning false; the error code becomes the assertion message.
		assertTrue(util.getErrCode(), util.init(props));
		return util;
	}

	private static String signCertId(SecssUtil util) {
		// getSignCertId stores its result, which is read back through getCertId only after the
		// code is checked.
		util.getSignCertId();
		assertEquals(SecssConstants.SUCCESS, util.getErrCode());
		return util.getCertId();
	}

	private static Map<String, String> message() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("MerId", "000091");
		map.put("OrderAmt", "100");
		map.put("Remark", "中文备注");
		// Extra is not signed, so tests can change it after signing and verification must still
		// pass.
		map.put("Extra", "不参与签名");
		return map;
	}

	@Test
	public void initFromDefaultFileFromPathAndFromProperties() throws Exception {
		SecssUtil util = new SecssUtil();
		// The classpath security.properties is expected to select certificate serial 1.
		assertTrue(util.init());
		assertEquals("1", signCertId(util));

		File file = new File(TestCerts.DIR, "sm2.properties");
		FileOutputStream os = new FileOutputStream(file);
		sm2Props.store(os, null);
		os.close();
		// init with a path loads a properties file; storing sm2Props first makes it select serial
		// 3.
		assertTrue(util.init(file.getPath()));
		assertEquals("3", signCertId(util));
		assertEquals("2", signCertId(init(rsaProps)));
	}

	@Test
	public void initWithAccessIdIsCachedUntilClearCert() {
		SecssUtil util = new SecssUtil();
		// Clears any "shop" entry another test may have cached.
		util.clearCert();
		// With an access id the first set is cached, so the second init for "shop" with sm2Props
		// still signs with serial 2 until clearCert drops it.
		assertTrue(util.init("shop", rsaProps));
		assertEquals("2", signCertId(util));
		assertTrue(util.init("shop", sm2Props));
		assertEquals("2", signCertId(util));
		util.clearCert();
		assertTrue(util.init("shop", sm2Props));
		assertEquals("3", signCertId(util));
	}

	@Test
	public void failedInitReturnsFalseWithErrorCode() {
		SecssUtil util = new SecssUtil();
		// A missing file reports 02, the same code as a null Properties.
		assertFalse(util.init(new File(TestCerts.DIR, "missing.properties").getPath()));
		assertEquals(SecssConstants.SPECIFYINIT_GOES_WRONG, util.getErrCode());
		// A wrong key-store password fails init with 04, after which the instance counts as
		// uninitialized (07).
		Properties bad = props("sign.file", cert("old.p12"), "sign.file.password", "wrong");
		assertFalse(util.init(bad));
		assertEquals(SecssConstants.GET_PRI_KEY_ERROR, util.getErrCode());
		assertEquals("获取私钥异常", util.getErrMsg());
		util.getSignCertId();
		assertEquals(SecssConstants.NO_INIT, util.getErrCode());
	}

	@Test
	public void signAndVerifyMessageAndString() {
		// Runs the same checks for RSA, SM2 and the old single-certificate setup.
		for (Properties props : new Properties[] { rsaProps, sm2Props, oldProps }) {
			SecssUtil util = init(props);
			Map<String, String> map = message();
			util.sign(map);
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			map.put("Signature", util.getSign());
			// Changing the unsigned Extra must not break verification; changing OrderAmt
			// afterwards must.
			map.put("Extra", "changed");
			util.verify(map);
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			map.put("OrderAmt", "101");
			util.verify(map);
			assertEquals(SecssConstants.VERIFY_FAILED, util.getErrCode());

			util.sign("报文 data");
			String sign = util.getSign();
			util.verify("报文 data", sign);
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			util.verify("报文 date", sign);
			assertEquals(SecssConstants.VERIFY_FAILED, util.getErrCode());
		}
	}

	@Test
	public void longDataIsSignedAsItsDigestAndBatchAlwaysIs() {
		SecssUtil util = init(rsaProps);
		// A hash length of 10 makes this signing string long enough to be signed through its
		// digest. A default instance then fails plain verify, while verifyBatch accepts the
		// signature.
		util.setHashLength(10);
		Map<String, String> map = message();
		util.sign(map);
		map.put("Signature", util.getSign());
		util.verify(map);
		assertEquals(SecssConstants.SUCCESS, util.getErrCode());
		SecssUtil plain = init(rsaProps);
		plain.verify(map);
		assertEquals(SecssConstants.VERIFY_FAILED, plain.getErrCode());
		plain.verifyBatch(map);
		assertEquals(SecssConstants.SUCCESS, plain.getErrCode());

		// A signature from signBatch must verify with verifyBatch on the same instance.
		plain.signBatch(map);
		map.put("Signature", plain.getSign());
		plain.verifyBatch(map);
		assertEquals(SecssConstants.SUCCESS, plain.getErrCode());
	}

	@Test
	public void encryptAndDecryptData() throws Exception {
		for (Properties props : new Properties[] { rsaProps, sm2Props }) {
			SecssUtil util = init(props);
			// Round trip with each certificate type; the card number must come back unchanged.
			util.encryptData("卡号 6222021234567890123");
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			util.decryptData(util.getEncValue());
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			assertEquals("卡号 6222021234567890123", util.getDecValue());
		}
		// 打开调试日志时，解密后的明文也不写入日志
		SecssUtil util = init(rsaProps);
		util.encryptData("卡号 6222021234567890123");
		// Sets LogUtil's private static isDebug by reflection and captures System.out, restoring
		// both in finally so later tests see the normal state.
		Field debug = LogUtil.class.getDeclaredField("isDebug");
		debug.setAccessible(true);
		boolean wasDebug = debug.getBoolean(null);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			debug.setBoolean(null, true);
			System.setOut(new PrintStream(log, true, "UTF-8"));
			util.decryptData(util.getEncValue());
		} finally {
			System.setOut(out);
			debug.setBoolean(null, wasDebug);
		}
		assertEquals("卡号 6222021234567890123", util.getDecValue());
		// With debug on, decryption must log its start message but never the decrypted card
		// number.
		assertTrue(log.toString("UTF-8").contains("数据解密处理开始"));
		assertFalse(log.toString("UTF-8").contains("6222021234567890123"));
	}

	@Test
	public void encryptPinGivesPinBlockUnderLatestPublicCert() throws Exception {
		SecssUtil util = init(rsaProps);
		util.encryptPin("123456", "6222021234567890123");
		assertEquals(SecssConstants.SUCCESS, util.getErrCode());
		// The encrypted PIN decodes to a head carrying the certificate serial (2) and an
		// RSA-encrypted body, decrypted here with the raw private key.
		SecurityData data = SecurityData.decodeSecurityData(util.getEncPin());
		assertEquals("2", data.getHead());
		byte[] pinBlock = SecureUtil.decryptData(data.getBodyBytes(), rsaKp.getPrivate().getEncoded());
		// 06123456FFFFFFFF xor 0000123456789012
		assertEquals("06122662a9876fed", Hex.encodeHexString(pinBlock));
		// 不足13位的卡号左补0
		assertEquals("041234ffffedcba9", Hex.encodeHexString(SecureUtil.pin2PinBlockWithCardNO("1234", "1234567")));
	}

	@Test
	public void envelopesWithAndWithoutZipAndForFiles() throws Exception {
		SecssUtil util = init(sm2Props);
		byte[] data = "信封内容 envelope envelope envelope".getBytes("UTF-8");
		// Envelopes must round-trip both with the default form and with zipping switched off
		// explicitly.
		assertArrayEquals(data, util.decodeEnvelope(util.encodeEnvelope(data)));
		assertArrayEquals(data, util.decodeEnvelope(util.encodeEnvelope(data, false), false));

		File in = new File(TestCerts.DIR, "envelope.in");
		File env = new File(TestCerts.DIR, "envelope.env");
		File out = new File(TestCerts.DIR, "envelope.out");
		// 100000 bytes cycling through the values 0 to 250, large enough to need many reads in the
		// file path.
		byte[] big = new byte[100000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i % 251);
		}
		Files.write(in.toPath(), big);
		util.encodeEnvelopeForFile(in.getPath(), env.getPath());
		util.decodeEnvelopeForFile(env.getPath(), out.getPath());
		assertArrayEquals(big, Files.readAllBytes(out.toPath()));
		// The .zip.tmp files next to the outputs must be gone after both file operations.
		assertFalse(new File(env.getPath() + ".zip.tmp").exists());
		assertFalse(new File(out.getPath() + ".zip.tmp").exists());
	}

	@Test
	public void signFileAppendsSignatureThatVerifiesWhateverLineEndings() throws Exception {
		for (Properties props : new Properties[] { rsaProps, sm2Props }) {
			SecssUtil util = init(props);
			File f = new File(TestCerts.DIR, "signed.txt");
			Files.write(f.toPath(), "第一行 line1\nline2\n".getBytes("UTF-8"));
			util.signFile(f.getPath());
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			// The original text must be kept, followed by one extra newline before the appended
			// signature.
			assertTrue(text.startsWith("第一行 line1\nline2\n\n"));
			util.verifyFile(f.getPath());
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());

			// Converting line endings to CRLF must still verify, while changing the content must
			// fail.
			Files.write(f.toPath(), text.replace("\n", "\r\n").getBytes("UTF-8"));
			util.verifyFile(f.getPath());
			assertEquals(SecssConstants.SUCCESS, util.getErrCode());
			Files.write(f.toPath(), text.replace("line2", "line3").getBytes("UTF-8"));
			util.verifyFile(f.getPath());
			assertEquals(SecssConstants.VERIFY_FAILED, util.getErrCode());
		}
	}

	@Test
	public void operationsBeforeInitAndEmptySignature() {
		SecssUtil util = new SecssUtil();
		// Before init, sign sets code 07 instead of throwing.
		util.sign(message());
		assertEquals(SecssConstants.NO_INIT, util.getErrCode());
		assertEquals("安全控件未初始化", util.getErrMsg());
		util = init(rsaProps);
		util.verify(message());
		// A map without Signature fails verify with 11; an empty map cannot form a signing string,
		// gives 08 and leaves no signature.
		assertEquals(SecssConstants.SIGN_VALUE_NULL, util.getErrCode());
		assertEquals("签名串为空", util.getErrMsg());
		util.sign(new HashMap<String, String>());
		assertEquals(SecssConstants.GET_SIGN_STRING_ERROR, util.getErrCode());
		assertNull(util.getSign());
	}

	@Test
	public void failedCallLeavesNoEarlierResult() {
		SecssUtil util = new SecssUtil();
		assertTrue(util.init());
		assertEquals("1", signCertId(util));
		util.sign("abc");
		// A failed sign clears the earlier signature instead of leaving it readable, and the next
		// successful init resets the code to 00.
		util.sign((String) null);
		assertEquals(SecssConstants.GET_SIGN_STRING_ERROR, util.getErrCode());
		assertNull(util.getSign());
		assertTrue(util.init());
		assertEquals(SecssConstants.SUCCESS, util.getErrCode());

		// A set with only a public certificate still initializes, but getSignCertId then fails
		// with 06 and clears the cert id.
		assertTrue(util.init(props("public.cert.alg", "RSA", "public.cert.path", cert("rsa.cer"))));
		util.getSignCertId();
		assertEquals(SecssConstants.GET_CERT_ID_ERROR, util.getErrCode());
		assertNull(util.getCertId());
	}

	@Test
	public void severalCertificatesUseLatestAndStillAcceptOlderOnes() throws Exception {
		SecssUtil multi = init(multiProps);
		// With several certificates the first listed (SM2, serial 3) signs and encrypts.
		assertEquals("3", signCertId(multi));
		multi.encryptData("data");
		assertEquals("3", SecurityData.decodeSecurityData(multi.getEncValue()).getHead());

		// 旧的新证书(序列号2)签名、加密的数据
		SecssUtil older = init(rsaProps);
		Map<String, String> map = message();
		older.sign(map);
		map.put("Signature", older.getSign());
		// Signatures and ciphertext from an older certificate (serial 2) must still verify and
		// decrypt under multiProps.
		multi.verify(map);
		assertEquals(SecssConstants.SUCCESS, multi.getErrCode());
		older.encryptData("data2");
		multi.decryptData(older.getEncValue());
		assertEquals("data2", multi.getDecValue());

		// 不带证书序列号头的签名和密文，用旧证书
		byte[] signStr = "MerId=000091&OrderAmt=100&Remark=中文备注".getBytes("UTF-8");
		// A bare signature with no serial head, over the key-ordered string without Extra and
		// Signature, must fall back to the old certificate (serial 1), as must bare ciphertext.
		map.put("Signature", Base64.encodeBase64String(
				SecureUtil.sign(signStr, oldKp.getPrivate(), SecssConstants.SIGN512_ALGNAME)));
		multi.verify(map);
		assertEquals(SecssConstants.SUCCESS, multi.getErrCode());
		multi.decryptData(Base64.encodeBase64String(
				SecureUtil.encryptData("data3".getBytes(), oldKp.getPublic().getEncoded())));
		assertEquals("data3", multi.getDecValue());

		// sign.cert.type JKS makes the old-style sign file load as a JKS store.
		Properties jks = props("sign.file", cert("old.jks"), "sign.file.password", PWD, "sign.cert.type", "JKS");
		assertEquals("1", signCertId(init(jks)));
	}

	@Test
	public void expiredCertificateIsLeftOutWhenExcluded() {
		// The expired certificate is listed first. Without the flag it is still used (serial 4);
		// with exclude.expired.cert set to true, serial 2 takes over for both signing and
		// encryption.
		Properties props = newCerts("RSA,RSA", "expired.p12,rsa.p12", "expired.cer,rsa.cer");
		assertEquals("4", signCertId(init(props)));
		props.setProperty("exclude.expired.cert", "true");
		SecssUtil util = init(props);
		assertEquals("2", signCertId(util));
		util.encryptData("data");
		assertEquals("2", SecurityData.decodeSecurityData(util.getEncValue()).getHead());
	}
}
