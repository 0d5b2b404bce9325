/*
 * Test fixtures that create RSA and SM2 key pairs and self-signed certificates, then write them as
 * key store files under DIR. A caller first gets a key pair, passes it to cert, and passes both to
 * writeStore or writeSM2KeyFile, which return the written path for the code under test to load.
 * writeSM2KeyFile uses write and needs an SM2 key from sm2KeyPair.
 */
package com.valbedor.secss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

import com.valbedor.secss.sm.SM2Util;
import com.valbedor.secss.sm.SM3Util;

/** 测试用的密钥、证书及其文件，写在 target/test-certs 下 */
public class TestCerts {

	/**
	 * The path is relative to the working directory, so files land under the module that runs the
	 * tests.
	 */
	public static final File DIR = new File("target/test-certs");

	/**
	 * One day in milliseconds, used to turn day offsets into certificate validity times.
	 */
	public static final long DAY = 24L * 3600 * 1000;

	public static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** 自签名证书，有效期从 from 天后到 to 天后 */
	public static X509Certificate cert(KeyPair kp, long serial, int from, int to) throws Exception {
		// Only an RSA key gets SHA256withRSA; any other key, such as one from sm2KeyPair, is
		// signed with SM3withSM2.
		String sigAlg = "RSA".equals(kp.getPublic().getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=test" + serial);
		// Subject and issuer are the same name, which makes the certificate self-signed. The
		// offset from * DAY is computed as a long, so negative offsets work: from = -1, to = 1 is
		// valid now, while from = 1 is not yet valid.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial),
				new Date(now + from * DAY), new Date(now + to * DAY), name, kp.getPublic());
		return new JcaX509CertificateConverter().setProvider(SecssConstants.DEFAULT_PROVIDER).getCertificate(builder
				.build(new JcaContentSignerBuilder(sigAlg).setProvider(SecssConstants.DEFAULT_PROVIDER).build(kp.getPrivate())));
	}

	/**
	 * Creates DIR if needed, overwrites any existing file and returns the path as DIR-relative
	 * text.
	 */
	public static String write(String name, byte[] bytes) throws IOException {
		DIR.mkdirs();
		File f = new File(DIR, name);
		Files.write(f.toPath(), bytes);
		return f.getPath();
	}

	/** JDK 的 JKS 或 PKCS12 私钥库，与 keytool 生成的相同 */
	public static String writeStore(String name, String type, KeyPair kp, X509Certificate cert, String pwd)
			throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		// A KeyStore must be loaded before entries can be set; loading null creates an empty
		// store.
		ks.load(null, null);
		// The entry uses alias "key", and its key password is the same as the store password.
		ks.setKeyEntry("key", kp.getPrivate(), pwd.toCharArray(), new Certificate[] { cert });
		DIR.mkdirs();
		File f = new File(DIR, name);
		OutputStream os = new FileOutputStream(f);
		try {
			ks.store(os, pwd.toCharArray());
		} finally {
			os.close();
		}
		return f.getPath();
	}

	/**
	 * SM2私钥文件：Base64(DER SEQUENCE{版本, SEQUENCE{.., .., SM4-CBC加密的私钥}, SEQUENCE{.., 证书}})，
	 * SM4的IV和密钥取自 SM3(口令 || 00000001) 的前后16字节
	 */
	public static String writeSM2KeyFile(String name, KeyPair kp, X509Certificate cert, String pwd) throws Exception {
		byte[] pwdBytes = pwd.getBytes("UTF-8");
		// z is the password bytes followed by four bytes that read 00000001. For "abc" that gives
		// 61 62 63 00 00 00 01, seven bytes in all.
		byte[] z = new byte[pwdBytes.length + 4];
		System.arraycopy(pwdBytes, 0, z, 0, pwdBytes.length);
		z[z.length - 1] = 1;
		byte[] hash = SM3Util.digest(z);
		Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", SecssConstants.DEFAULT_PROVIDER);
		// The 32-byte SM3 hash is split: bytes 0 to 15 become the IV and bytes 16 to 31 the SM4
		// key.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 16, 16, "SM4"), new IvParameterSpec(hash, 0, 16));
		// The cast requires a Bouncy Castle EC private key. The scalar is written as exactly 32
		// unsigned bytes, left-padded with zeros. Under PKCS7 padding these 32 bytes encrypt to
		// 48, because a full padding block is added.
		byte[] d = BigIntegers.asUnsignedByteArray(32, ((BCECPrivateKey) kp.getPrivate()).getD());
		DERSequence file = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1),
				new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.data, PKCSObjectIdentifiers.data,
						new DEROctetString(cipher.doFinal(d)) }),
				new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.data,
						new DEROctetString(cert.getEncoded()) }) });
		// The file holds Base64 text of the DER encoding, not raw DER.
		return write(name, Base64.encodeBase64(file.getEncoded()));
	}

	public static KeyPair sm2KeyPair() throws Exception {
		return SM2Util.generateKeyPair();
	}
}
