/*
 * Exercises CertLoader with SM2 key files and RSA key stores, getting loaders from buildCertLoader
 * or constructing CertLoaderForRSA directly. Each test makes a key pair and certificate with
 * TestCerts, writes them to disk and loads them back. It then checks the serial number, reported
 * as lowercase hex of the number passed to TestCerts.cert, along with the algorithm, the validity
 * flag and that the loaded key matches the generated one. The failure cases check the error code
 * carried by SecurityException.
 */
package com.valbedor.secss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.junit.Test;

import com.valbedor.secss.rsa.CertLoaderForRSA;
import com.valbedor.secss.sm.SM2Util;

/** 证书加载器，按 MultiCertUtil 的方式构造 */
public class CertLoaderTest {

	@Test
	public void sm2KeyFileAndCertificate() throws Exception {
		KeyPair kp = TestCerts.sm2KeyPair();
		// Serial 0x5a1 with a validity window from 0 to 30, so the loader must report "5a1" and
		// mark the holder valid.
		X509Certificate cert = TestCerts.cert(kp, 0x5a1, 0, 30);
		CertLoader loader = CertLoader.buildCertLoader(SecssConstants.ALG_SM2);
		loader.initPrivateCert(TestCerts.writeSM2KeyFile("loader-sm2.key", kp, cert, "口令pwd"), "口令pwd");
		CertHolder holder = loader.getCertHolder();
		assertEquals("5a1", loader.getSerialNumber());
		assertEquals(SecssConstants.ALG_SM2, holder.getAlg());
		assertTrue(holder.isValidate());
		// Ties the loaded private key to the generated public key by comparing their SM2 key ids.
		assertEquals(SM2Util.getKeyId(kp.getPublic()), SM2Util.getKeyId(holder.getPrivateKey()));

		CertLoader pub = CertLoader.buildCertLoader(SecssConstants.ALG_SM2);
		pub.initPublicCert(TestCerts.write("loader-sm2.cer", cert.getEncoded()));
		// A loader fed only the .cer file carries the public key but no private key.
		assertNull(pub.getCertHolder().getPrivateKey());
		// Cross-checks the two loaders: data signed with the key from the key file must verify
		// with the key from the certificate.
		byte[] sign = SM2Util.signForJMJ("data".getBytes(), holder.getPrivateKey());
		assertTrue(SM2Util.verifySignForJMJ("data".getBytes(), sign, pub.getCertHolder().getPublicKey()));
	}

	@Test
	public void sm2KeyFileWithWrongPasswordGivesNoKey() throws Exception {
		KeyPair kp = TestCerts.sm2KeyPair();
		String path = TestCerts.writeSM2KeyFile("loader-sm2-wrong.key", kp, TestCerts.cert(kp, 2, 0, 30), "right");
		CertLoader loader = CertLoader.buildCertLoader(SecssConstants.ALG_SM2);
		// A wrong password may still pass padding by chance, so both outcomes are accepted; only
		// the recovered private value is required to differ.
		try {
			loader.initPrivateCert(path, "wrong");
			// 填充碰巧正确时，得到的也不是原私钥
			assertFalse(((BCECPrivateKey) kp.getPrivate()).getD()
					.equals(((BCECPrivateKey) loader.getCertHolder().getPrivateKey()).getD()));
		} catch (SecurityException e) {
			// The usual outcome is that decryption fails with code 06 and the loader keeps no
			// holder.
			assertEquals(SecssConstants.GET_CERT_ID_ERROR, e.getErrCode());
			assertNull(loader.getCertHolder());
		}
	}

	@Test
	public void rsaStoresAndCertificate() throws Exception {
		KeyPair kp = TestCerts.rsaKeyPair();
		X509Certificate cert = TestCerts.cert(kp, 0xabc, 0, 30);
		// An empty type must fall back to PKCS12, so the store for that case is written as PKCS12.
		for (String type : new String[] { "PKCS12", "JKS", "" }) {
			CertLoaderForRSA loader = new CertLoaderForRSA();
			loader.setSignFileType(type);
			String storeType = type.length() == 0 ? "PKCS12" : type;
			loader.initPrivateCert(TestCerts.writeStore("loader." + storeType, storeType, kp, cert, "123456"), "123456");
			assertEquals("abc", loader.getSerialNumber());
			assertEquals(SecssConstants.ALG_RSA, loader.getCertHolder().getAlg());
			// Compares encodings, so the key read from each store type must be byte-identical to
			// the generated one.
			assertArrayEquals(kp.getPrivate().getEncoded(), loader.getCertHolder().getPrivateKey().getEncoded());
		}
		CertLoader pub = CertLoader.buildCertLoader(SecssConstants.ALG_RSA);
		pub.initPublicCert(TestCerts.write("loader-rsa.cer", cert.getEncoded()));
		assertEquals("abc", pub.getSerialNumber());
		assertEquals(kp.getPublic(), pub.getCertHolder().getPublicKey());
	}

	@Test
	public void rsaLoaderRefusesOtherStoreTypeAndBadFiles() throws Exception {
		KeyPair kp = TestCerts.rsaKeyPair();
		X509Certificate cert = TestCerts.cert(kp, 3, 0, 30);
		String path = TestCerts.writeStore("refuse.p12", "PKCS12", kp, cert, "123456");
		CertLoaderForRSA loader = new CertLoaderForRSA();
		// A PKCS12 file read as JCEKS must fail with code 04, and so must the right type with a
		// wrong password.
		loader.setSignFileType("JCEKS");
		expectError(loader, path, "123456", SecssConstants.GET_PRI_KEY_ERROR);
		expectError(new CertLoaderForRSA(), path, "bad", SecssConstants.GET_PRI_KEY_ERROR);
		try {
			// A key store is not an X.509 certificate, so loading it as a public certificate must
			// fail with code 03.
			new CertLoaderForRSA().initPublicCert(path);
			fail();
		} catch (SecurityException e) {
			assertEquals(SecssConstants.INIT_VERIFY_CERT_ERROR, e.getErrCode());
		}
	}

	/**
	 * Fails the test if loading succeeds; otherwise only the error code is checked.
	 */
	private static void expectError(CertLoader loader, String path, String pwd, String errCode) {
		try {
			loader.initPrivateCert(path, pwd);
			fail();
		} catch (SecurityException e) {
			assertEquals(errCode, e.getErrCode());
		}
	}
}
