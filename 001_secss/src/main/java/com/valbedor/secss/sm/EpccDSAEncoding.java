/*
 * Signature encoder that writes r and s as DER INTEGERs, left-padded with zero bytes to 32 bytes
 * when shorter.
 */
package com.valbedor.secss.sm;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;

public class EpccDSAEncoding extends StandardDSAEncoding
{
    protected void encodeValue(BigInteger n, ASN1EncodableVector v, BigInteger x)
    {
        v.add(new ASN1Integer(format(checkValue(n, x).toByteArray())));
    }

    static byte[] format(byte[] value)
    {
        // Example: a 31-byte value gains one leading zero byte; 32 or 33 bytes (with a sign byte)
        // pass unchanged.
        if (value.length < 32) {

            byte[] bytes = new byte[32];
            System.arraycopy(value, 0, bytes, 32 - value.length, value.length);

            return bytes;
        } else {
            return value;
        }
    }
}
