/*
 * SM4 symmetric encryption helpers on the cipher provider named by SMUtil.PROVIDER_BC: they
 * generate keys, encrypt and decrypt in ECB mode with PKCS5 padding (for whole byte arrays or
 * streams), and decrypt in CBC mode with PKCS7 padding. Each method builds its own Cipher per
 * call, so no state is shared between calls. A key from genSM4Key is the keyBytes argument the
 * other methods expect.
 */
package com.valbedor.secss.sm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SM4国密算法的加解密工具类
 */
public class SM4Util {

    /**
     * In this class it is used only by decryptSM4CBC; no matching CBC encrypt method exists here.
     */
    public static final String SM4_CBC_PKCS7_PADDING = "SM4/CBC/PKCS7Padding";
    public final static String ENC_MODE_SM4_ECB_PKCS5 = "SM4/ECB/PKCS5Padding";
    private static final String SM4 = "SM4";

    public static byte[] genSM4Key() {
        try {
            KeyGenerator kg = KeyGenerator.getInstance(SM4, SMUtil.PROVIDER_BC);
            // SM4 has a fixed 128-bit block and key size, so this yields a 16-byte key.
            kg.init(128);
            SecretKey sk = kg.generateKey();
            return sk.getEncoded();
        } catch (Exception e) {
            // Checked JCA exceptions are wrapped so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static byte[] encryptSM4(byte[] dataBytes, byte[] keyBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        // Key length is not checked here; a key that is not 16 bytes is rejected by cipher.init.
        SecretKeySpec secKey = new SecretKeySpec(keyBytes, SM4);
        Cipher cipher = Cipher.getInstance(ENC_MODE_SM4_ECB_PKCS5, SMUtil.PROVIDER_BC);
        cipher.init(Cipher.ENCRYPT_MODE, secKey);
        // Padding always adds 1 to 16 bytes, e.g. a 20-byte input gives 32 bytes and a 16-byte
        // input also gives 32.
        return cipher.doFinal(dataBytes);
    }

    public static void encryptSM4(InputStream is, OutputStream os, byte[] keyBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, IOException {
        SecretKeySpec secKey = new SecretKeySpec(keyBytes, SM4);
        Cipher cipher = Cipher.getInstance(ENC_MODE_SM4_ECB_PKCS5, SMUtil.PROVIDER_BC);
        cipher.init(Cipher.ENCRYPT_MODE, secKey);
        byte[] buffer = new byte[SMUtil.BUFFER_SIZE];
        byte[] outputBytes = null;
        // update only emits whole processed blocks and may return null or an empty array, hence
        // the checks before each write.
        int readCount = is.read(buffer);
        while (readCount != -1) {
            outputBytes = cipher.update(buffer, 0, readCount);
            if (null != outputBytes && outputBytes.length > 0) {
                os.write(outputBytes);
            }
            readCount = is.read(buffer);
        }
        // doFinal emits the last partial block plus padding; neither stream is closed, so the
        // caller still owns both.
        outputBytes = cipher.doFinal();
        if (null != outputBytes && outputBytes.length > 0) {

            os.write(outputBytes);
        }
    }

    public static byte[] decryptSM4(byte[] encryptDataBytes, byte[] keyBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        SecretKeySpec secKey = new SecretKeySpec(keyBytes, SM4);
        Cipher cipher = Cipher.getInstance(ENC_MODE_SM4_ECB_PKCS5, SMUtil.PROVIDER_BC);
        cipher.init(Cipher.DECRYPT_MODE, secKey);
        return cipher.doFinal(encryptDataBytes);
    }

    public static void decryptSM4(InputStream is, OutputStream os, byte[] keyBytes) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        SecretKeySpec secKey = new SecretKeySpec(keyBytes, SM4);
        Cipher cipher = Cipher.getInstance(ENC_MODE_SM4_ECB_PKCS5, SMUtil.PROVIDER_BC);
        cipher.init(Cipher.DECRYPT_MODE, secKey);
        byte[] buffer = new byte[SMUtil.BUFFER_SIZE];
        byte[] outputBytes = null;
        int readCount = is.read(buffer);
        while (readCount != -1) {
            // In decrypt mode the cipher holds back the final block so doFinal can check and strip
            // the padding.
            outputBytes = cipher.update(buffer, 0, readCount);
            if (null != outputBytes && outputBytes.length > 0) {
                os.write(outputBytes);
            }
            readCount = is.read(buffer);
        }
        // A wrong key or truncated input usually surfaces here as BadPaddingException or
        // IllegalBlockSizeException.
        outputBytes = cipher.doFinal();
        if (null != outputBytes && outputBytes.length > 0) {

            os.write(outputBytes);
        }
    }

	public static byte[] decryptSM4CBC(byte[] encryptDataBytes, byte[] keyBytes, byte[] iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec secKey = new SecretKeySpec(keyBytes, SM4);
		Cipher cipher = Cipher.getInstance(SM4_CBC_PKCS7_PADDING, SMUtil.PROVIDER_BC);
		// The IV must be 16 bytes, the same one used when encrypting, or init throws
		// InvalidAlgorithmParameterException.
		cipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(iv));
		return cipher.doFinal(encryptDataBytes);
	}
}
