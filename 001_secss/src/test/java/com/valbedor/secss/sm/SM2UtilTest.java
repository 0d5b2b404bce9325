/*
 * Checks SM2Util's two pairs of signing methods and two pairs of encryption methods against one
 * key pair, and checks that getKeyId gives the same id for both halves of a pair. It also checks
 * that a different pair gets a different id.
 */
package com.valbedor.secss.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.junit.Test;

public class SM2UtilTest {

	private static final byte[] DATA = "签名的数据 data".getBytes();

	private final KeyPair kp;

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own freshly
	 * generated key pair.
	 */
	public SM2UtilTest() throws Exception {
		kp = SM2Util.generateKeyPair();
	}

	@Test
	public void signAndVerify() throws Exception {
		byte[] sign = SM2Util.sign(DATA, kp.getPrivate());
		assertTrue(SM2Util.verifySign(DATA, sign, kp.getPublic()));
		// A signature must not verify against different data.
		assertFalse(SM2Util.verifySign("other".getBytes(), sign, kp.getPublic()));
	}

	@Test
	public void signAndVerifyForJMJ() throws Exception {
		byte[] sign = SM2Util.signForJMJ(DATA, kp.getPrivate());
		assertTrue(SM2Util.verifySignForJMJ(DATA, sign, kp.getPublic()));
		assertFalse(SM2Util.verifySignForJMJ("other".getBytes(), sign, kp.getPublic()));
	}

	@Test
	public void encryptAndDecrypt() throws Exception {
		assertArrayEquals(DATA, SM2Util.decrypt(SM2Util.encrypt(DATA, kp.getPublic()), kp.getPrivate()));
		byte[] enc = SM2Util.encryptForJMJ(DATA, kp.getPublic());
		// The ForJMJ ciphertext is always 96 bytes longer than the plaintext.
		assertEquals(64 + DATA.length + 32, enc.length);
		assertArrayEquals(DATA, SM2Util.decryptForJMJ(enc, kp.getPrivate()));
	}

	@Test
	public void keyIdOfPrivateAndPublicKeyIsTheSame() throws Exception {
		String keyId = SM2Util.getKeyId(kp.getPrivate());
		assertEquals(keyId, SM2Util.getKeyId(kp.getPublic()));
		// The newly generated pair must give a different id from kp.
		assertFalse(keyId.equals(SM2Util.getKeyId(SM2Util.generateKeyPair().getPublic())));
	}
}
