/*
 * Wraps BouncyCastle's SM3 digest: the sign methods return the plain 32-byte hash of bytes or a
 * stream, and the verify methods recompute it and compare byte for byte, with no key involved.
 */
package com.valbedor.secss.sm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3Util {

    public static final String SM3 = "SM3";

    public static byte[] sign(byte[] dataBytes){
        return digest(dataBytes);
    }

    public static byte[] sign(InputStream is) throws IOException {
        return digest(is);
    }

    public static boolean verifySign(byte[] dataBytes,byte[] signBytes){
        // A null expected value counts as a mismatch instead of throwing.
        if (signBytes == null){
            return false;
        }
        byte[] digest = digest(dataBytes);
        if (digest == null){
            return false;
        }

        // Arrays.equals also requires equal length, so a truncated hash fails.
        return Arrays.equals(signBytes,digest);
    }

    public static boolean verifySign(InputStream is,byte[] signBytes) throws IOException {
        if (signBytes == null){
            return false;
        }
        byte[] digest = digest(is);
        if (digest == null){
            return false;
        }
        return Arrays.equals(signBytes,digest);
    }

    public static byte[] digest(byte[] dataBytes){
        SM3Digest digest = new SM3Digest();
        digest.update(dataBytes, 0, dataBytes.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * Reads BUFFER_SIZE chunks until read returns -1; the stream is left open for the caller, and
     * an empty stream yields the hash of empty input.
     */
    public static byte[] digest(InputStream is) throws IOException {
        SM3Digest digest = new SM3Digest();

        byte[] buffer=new byte[SMUtil.BUFFER_SIZE];
        int readCount = is.read(buffer);
        while(readCount !=-1){
            digest.update(buffer, 0, readCount);
            readCount = is.read(buffer);
        }
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }



}
