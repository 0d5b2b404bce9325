/*
 * Round-trip checks for AESUtil, ZipUtil, SM3Util and SM4Util, each in byte-array and stream form.
 * For AES and SM4 the stream ciphertext must equal the array ciphertext, which requires both forms
 * to use the same mode, padding and key handling. For zip, each form only has to read back the
 * other's output. SM4 CBC is checked by encrypting through JCA directly and decrypting with
 * SM4Util.
 */
package com.valbedor.secss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import com.valbedor.secss.sm.SM3Util;
import com.valbedor.secss.sm.SM4Util;

/** AES、zip、SM3、SM4 的字节与流两种形式 */
public class CodecTest {

	/**
	 * getBytes uses the platform charset, but the tests only compare bytes, so any charset works.
	 */
	private final byte[] data = "test第三方test第三方test第三方 0123456789abcdef".getBytes();

	@Test
	public void aesBytesAndStreams() {
		byte[] key = AESUtil.genAESKey(AESUtil.DefaultKeySize);
		byte[] enc = AESUtil.encrypt(key, data);
		assertArrayEquals(data, AESUtil.decrypt(key, enc));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		AESUtil.encrypt(key, new ByteArrayInputStream(data), os);
		// Holds only because AESUtil encryption is deterministic for a fixed key and data; a
		// random IV per call would break this check.
		assertArrayEquals(enc, os.toByteArray());
		os.reset();
		AESUtil.decrypt(key, new ByteArrayInputStream(enc), os);
		assertArrayEquals(data, os.toByteArray());
	}

	@Test
	public void zipBytesAndStreams() {
		byte[] zipped = ZipUtil.deflater(data);
		assertArrayEquals(data, ZipUtil.inflater(zipped));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Stream-compressed output is checked only by inflating it, not byte for byte against the
		// array form.
		ZipUtil.deflater(new ByteArrayInputStream(data), os);
		assertArrayEquals(data, ZipUtil.inflater(os.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipUtil.inflater(new ByteArrayInputStream(zipped), out);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void sm3DigestAndVerify() throws Exception {
		byte[] hash = SM3Util.sign("abc".getBytes());
		// Fixed 32-byte expected digest for "abc", which pins the exact hash output.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.encodeHexString(hash));
		assertTrue(SM3Util.verifySign(new ByteArrayInputStream("abc".getBytes()), hash));
		assertFalse(SM3Util.verifySign("abd".getBytes(), hash));
		// A null expected hash must give false rather than throw.
		assertFalse(SM3Util.verifySign("abc".getBytes(), null));
	}

	@Test
	public void sm4EcbStreamsAndCbc() throws Exception {
		byte[] key = SM4Util.genSM4Key();
		byte[] enc = SM4Util.encryptSM4(data, key);
		assertArrayEquals(data, SM4Util.decryptSM4(enc, key));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SM4Util.encryptSM4(new ByteArrayInputStream(data), os, key);
		// Stream and array encryption must produce identical ciphertext for the same key and data.
		assertArrayEquals(enc, os.toByteArray());
		os.reset();
		SM4Util.decryptSM4(new ByteArrayInputStream(enc), os, key);
		assertArrayEquals(data, os.toByteArray());

		byte[] iv = "0123456789abcdef".getBytes();
		// Encrypts with JCA under SM4_CBC_PKCS7_PADDING and a 16-byte IV, so decryptSM4CBC is
		// tested against output it did not produce itself.
		Cipher cipher = Cipher.getInstance(SM4Util.SM4_CBC_PKCS7_PADDING, SecssConstants.DEFAULT_PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
		assertArrayEquals(data, SM4Util.decryptSM4CBC(cipher.doFinal(data), key, iv));
	}
}
