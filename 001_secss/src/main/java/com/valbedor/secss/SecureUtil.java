/*
 * Wraps JCA calls for RSA signing and verification, single-block RSA encryption with raw encoded
 * keys, and the 8-byte PIN block that is later encrypted under a public key. Each method gets a
 * fresh Signature, KeyFactory or Cipher from the shared Bouncy Castle provider, so nothing is kept
 * between calls and concurrent callers share no objects. Checked exceptions pass straight to the
 * caller.
 */
package com.valbedor.secss;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/** RSA签名、验签、加解密及PinBlock计算 */
public class SecureUtil {

	public static byte[] sign(byte[] dataBytes, PrivateKey priKey, String signAlg) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(signAlg, SecssConstants.DEFAULT_PROVIDER);
		signature.initSign(priKey);
		signature.update(dataBytes);
		return signature.sign();
	}

	public static boolean verify(byte[] dataBytes, byte[] signBytes, PublicKey pubKey, String signAlg)
			throws GeneralSecurityException {
		Signature signature = Signature.getInstance(signAlg, SecssConstants.DEFAULT_PROVIDER);
		signature.initVerify(pubKey);
		signature.update(dataBytes);
		// Returns false for a well-formed signature that does not match; a malformed signature can
		// instead make verify throw SignatureException.
		return signature.verify(signBytes);
	}

	/**
	 * 公钥加密
	 * @param publicKeyBytes X.509编码的公钥
	 */
	public static byte[] encryptData(byte[] dataBytes, byte[] publicKeyBytes) throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance(SecssConstants.ALG_RSA, SecssConstants.DEFAULT_PROVIDER);
		// Rebuilds the key from its DER bytes on every call; data is encrypted in one doFinal and
		// is not split into blocks.
		return doFinal(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes)), dataBytes);
	}

	/**
	 * 私钥解密
	 * @param privateKeyBytes PKCS#8编码的私钥
	 */
	public static byte[] decryptData(byte[] dataBytes, byte[] privateKeyBytes) throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance(SecssConstants.ALG_RSA, SecssConstants.DEFAULT_PROVIDER);
		return doFinal(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes)), dataBytes);
	}

	private static byte[] doFinal(int mode, Key key, byte[] dataBytes) throws GeneralSecurityException {
		// RSA/ECB/PKCS1Padding handles a single block, so decryption needs exactly one key-sized
		// ciphertext.
		Cipher cipher = Cipher.getInstance(SecssConstants.ENCRYPT_ALGNAME_RSA, SecssConstants.DEFAULT_PROVIDER);
		cipher.init(mode, key);
		return cipher.doFinal(dataBytes);
	}

	/**
	 * ANSI X9.8 (ISO 9564 格式0) PinBlock：Pin域 0N + Pin + F补足16位，
	 * 与卡号域 0000 + 去掉校验位后的最右12位卡号 异或，共8字节
	 */
	public static byte[] pin2PinBlockWithCardNO(String pin, String card) throws DecoderException {
		// The PIN field is '0', the PIN length as one hex digit, the PIN, then F up to 16 hex
		// digits; "123456" gives 06123456FFFFFFFF.
		StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
		while (pinField.length() < 16) {
			pinField.append('F');
		}
		// Takes up to 12 digits just before the last card digit: 6222021234567890123 gives
		// 123456789012, padded to 0000123456789012. A shorter card such as 1234567 keeps all but
		// its last digit, 123456, padded to 0000000000123456.
		StringBuilder panField = new StringBuilder(card.substring(Math.max(0, card.length() - 13), card.length() - 1));
		while (panField.length() < 16) {
			panField.insert(0, '0');
		}
		byte[] pinBytes = Hex.decodeHex(pinField.toString());
		byte[] panBytes = Hex.decodeHex(panField.toString());
		byte[] pinBlock = new byte[8];
		for (int i = 0; i < pinBlock.length; i++) {
			// XORs the two 8-byte fields: 06123456FFFFFFFF with 0000123456789012 gives
			// 06122662a9876fed.
			pinBlock[i] = (byte) (pinBytes[i] ^ panBytes[i]);
		}
		return pinBlock;
	}
}
