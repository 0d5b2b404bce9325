/*
 * Generates AES keys and encrypts or decrypts byte arrays and streams with the
 * "AES/ECB/PKCS5Padding" transformation from the provider named by
 * SecssConstants.DEFAULT_PROVIDER. Keys travel as raw bytes, and genAESKeyForBase64 returns the
 * same key material as Base64 text. The array methods run the cipher in one doFinal call. The
 * stream methods feed it one block-sized chunk at a time, write whatever output is ready, and
 * finish with doFinal. Every checked exception is rethrown wrapped in a RuntimeException, so
 * callers see no checked crypto or IO exceptions.
 */
package com.valbedor.secss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESUtil {
	
	private static final String AES = "AES";
	
	/**
	 * PKCS5 padding always adds 1 to 16 bytes, so ciphertext length is the input length rounded up
	 * to the next multiple of 16. For example, 20 bytes gives 32, and exactly 16 bytes also gives
	 * 32.
	 */
	private static final String AES_ALG = "AES/ECB/PKCS5Padding";
	
	/**
	 * Size in bits; 256 bits yields a 32-byte key.
	 */
	public static final int DefaultKeySize = 256;
	
	/**
	 * initKeySize is in bits (AES accepts 128, 192 or 256). A size the generator rejects, or a
	 * missing provider, surfaces as a RuntimeException.
	 */
	public static byte[] genAESKey(int initKeySize){
		try {
			KeyGenerator kg = KeyGenerator.getInstance(AES, SecssConstants.DEFAULT_PROVIDER);
			kg.init(initKeySize);
			SecretKey sk = kg.generateKey();
			return sk.getEncoded();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String genAESKeyForBase64(){
		try {
			byte[] bytes = genAESKey(DefaultKeySize);
			// A 32-byte key encodes to 44 Base64 characters, since ceil(32/3) * 4 = 44.
			return new String(Base64.encodeBase64(bytes), SecssConstants.CHARSET_COMM);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * byteKey must be 16, 24 or 32 bytes long; any other length makes init throw
	 * InvalidKeyException, which is wrapped below.
	 */
	public static byte[] encrypt(final byte[] byteKey, final byte[] byteContent) {
		try {
			SecretKeySpec key = new SecretKeySpec(byteKey, AES);
			Cipher cipher = Cipher.getInstance(AES_ALG, SecssConstants.DEFAULT_PROVIDER);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(byteContent);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Neither stream is closed here; the caller owns both and must close them.
	 */
	public static void encrypt(final byte[] byteKey, 
			InputStream is, OutputStream os) {
		try {
			SecretKeySpec key = new SecretKeySpec(byteKey, AES);
			Cipher cipher = Cipher.getInstance(AES_ALG, SecssConstants.DEFAULT_PROVIDER);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			// One AES block is 16 bytes, so each read consumes at most 16 bytes of input.
			byte[] inputBuffer = new byte[cipher.getBlockSize()];
			byte[] outputBuffer = null;
			int len = is.read(inputBuffer);
			while (len!=-1) {
				// update returns null or an empty array while it is still holding an incomplete
				// block, hence the check before writing.
				outputBuffer = cipher.update(inputBuffer, 0, len);
				if (outputBuffer!=null && outputBuffer.length>0) {
					os.write(outputBuffer);
				}
				
				len = is.read(inputBuffer);
			}
			
			// doFinal emits the last padded block. An empty input stream still produces one
			// 16-byte block made entirely of padding.
			outputBuffer = cipher.doFinal();
			if (outputBuffer!=null && outputBuffer.length>0) {
				os.write(outputBuffer);
			}
			
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Neither stream is closed here. Output appears only after the cipher has enough input to
	 * release it.
	 */
	public static void decrypt(final byte[] byteKey, 
			InputStream is, OutputStream os) {
		try {
			SecretKeySpec key = new SecretKeySpec(byteKey, AES);
			Cipher cipher = Cipher.getInstance(AES_ALG, SecssConstants.DEFAULT_PROVIDER);
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			byte[] inputBuffer = new byte[cipher.getBlockSize()];
			byte[] outputBuffer = null;
			int len = is.read(inputBuffer);
			while (len!=-1) {
				// In decrypt mode with padding, the cipher holds back the last block until doFinal
				// so that it can strip the padding.
				outputBuffer = cipher.update(inputBuffer, 0, len);
				if (outputBuffer!=null && outputBuffer.length>0) {
					os.write(outputBuffer);
				}
				
				len = is.read(inputBuffer);
			}
			
			// If the total input is not a multiple of 16, this throws IllegalBlockSizeException. A
			// wrong key usually gives BadPaddingException. Both are wrapped, and bytes already
			// written to os stay written.
			outputBuffer = cipher.doFinal();
			if (outputBuffer!=null && outputBuffer.length>0) {
				os.write(outputBuffer);
			}
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * byteContent must be whole 16-byte blocks produced with the same key; otherwise doFinal fails
	 * and the error is rethrown wrapped.
	 */
	public static byte[] decrypt(final byte[] byteKey, final byte[] byteContent) {

		try {
			SecretKeySpec key = new SecretKeySpec(byteKey, AES);
			Cipher cipher = Cipher.getInstance(AES_ALG, SecssConstants.DEFAULT_PROVIDER);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(byteContent);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Round-trips a sample string, encoded with SecssConstants.CHARSET_COMM, through encrypt and
	 * decrypt with a fixed 32-byte key. It prints the lengths, the Base64 key and ciphertext, and
	 * the decoded result.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		byte[] key = AESUtil.genAESKey(AESUtil.DefaultKeySize);
		// The generated key is replaced, so the run uses this literal key, whose 32 bytes select
		// AES-256.
		key = "abcdefghijklmnopqrstuvwxyz012345".getBytes();
		byte[] inputByte = "test第三方test第三方test第三方".getBytes(SecssConstants.CHARSET_COMM);
		
		byte[] zipByte = AESUtil.encrypt(key, inputByte);
		System.out.println(String.format("encrypt length = %s", zipByte.length));
		
		byte[] outputByte = decrypt(key, zipByte);
		System.out.println(String.format("output length = %s", outputByte.length));
		
		System.out.println(String.format("秘钥=%s", Base64.encodeBase64String(key)));
		System.out.println(String.format("待加密数据=%s", 
				new String(inputByte,SecssConstants.CHARSET_COMM)));
		System.out.println(String.format("加密后的数据=%s", 
				Base64.encodeBase64String(zipByte)));
		System.out.println(String.format("加密后的数据=%s", new String(outputByte, SecssConstants.CHARSET_COMM)));
	}
}
