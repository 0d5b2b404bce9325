/*
 * Provides SM2 operations on the sm2p256v1 curve through BouncyCastle: loading keys from a
 * password-protected SM2 key file, a PKCS12 keystore or an X.509 certificate, generating key
 * pairs, signing and verifying with SM3 and a fixed user ID, encrypting and decrypting in C1C2C3
 * order, and deriving key fingerprints. The JCA signing path returns standard DER signatures,
 * while the ForJMJ path drives SM2Signer directly with EpccDSAEncoding to zero-pad r and s. The
 * ForJMJ encryption pair strips and restores the leading 0x04 point marker around encrypt and
 * decrypt. Keys are cast to BouncyCastle EC types and rebound to the shared static domain
 * parameters.
 */
package com.valbedor.secss.sm;

import com.valbedor.secss.CertHolder;
import com.valbedor.secss.CertLoader;
import com.valbedor.secss.LogUtil;
import com.valbedor.secss.SecssConstants;
import com.valbedor.secss.SecssUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

public class SM2Util {

    /**
     * Curve name used both for the static domain parameters and by the key pair generator.
     */
    public static final String CURVE_NAME = "sm2p256v1";

    /**
     * Bytes of the 16-digit ID hashed into every SM2 signature digest made here; signer and
     * verifier must use the same ID or verification fails. getBytes uses the platform charset,
     * which gives these 16 ASCII bytes in ASCII-compatible charsets.
     */
    public static final byte[] USER_ID = "1234567812345678".getBytes();

    public static final SM2ParameterSpec SM2_PARAM_SPEC = new SM2ParameterSpec(USER_ID);

    public static final String SM3WITHSM2 = "SM3WithSM2";
    public static final String SM2 = "SM2";
    private static final String PKCS12 = "PKCS12";
    private static final String EC = "EC";
    private static final String X_509 = "X.509";
    private static final X9ECParameters x9ECParameters = GMNamedCurves
            .getByName(CURVE_NAME);
    /**
     * Curve, generator and order used by the ForJMJ methods, encrypt and decrypt to rebuild
     * low-level key parameters.
     */
    private static final ECDomainParameters ecDomainParameters = new ECDomainParameters(
            x9ECParameters.getCurve(), x9ECParameters.getG(),
            x9ECParameters.getN());
    /**
     * The same curve, generator and order in JCE spec form, used only to build private keys from a
     * raw scalar.
     */
    private static ECParameterSpec ecParameterSpec = new ECParameterSpec(
            x9ECParameters.getCurve(), x9ECParameters.getG(),
            x9ECParameters.getN());

    static {
        // Sets a JVM-wide property when this class initialises, letting BouncyCastle's ASN1Integer
        // accept encodings with redundant leading zero bytes, such as EpccDSAEncoding produces for
        // values shorter than 32 bytes; it affects every BouncyCastle integer parse in the
        // process.
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");
    }

    /**
     * 加载有口令保护的SM2私钥文件
     * @param keyPath
     * @param keyPwd
     * @return
     * @throws IOException
     * @throws CertificateException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static CertHolder loadPrivateKey(String keyPath,String keyPwd) throws IOException, CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        CertificateFactory cf = null;
        ASN1InputStream aIn = null;
        try{
            // The file is read whole and Base64-decoded; its DER content must be a SEQUENCE of
            // exactly three elements, with the private part at index 1 and the public part at
            // index 2.
            byte[] certSrcBytes = SMUtil.loadToBytes(keyPath);

            certSrcBytes = Base64.decodeBase64(certSrcBytes);
            aIn = new ASN1InputStream(certSrcBytes);
            // readObject returns null for empty input, which the check below turns into the same
            // RuntimeException as a wrong element count; a top element that is not a sequence
            // fails the cast instead.
            ASN1Sequence seq =(ASN1Sequence)aIn.readObject();

            if (seq == null || seq.size() != 3)
                throw new RuntimeException("invalid SM2File encoding");

            //access privateKeyInfo
            ASN1Sequence privateInfo = (ASN1Sequence)seq.getObjectAt(1);
            //access publicKeyInfo
            ASN1Sequence publicInfo = (ASN1Sequence)seq.getObjectAt(2);
            // Element 1 of the public part is an OCTET STRING holding the DER-encoded X.509
            // certificate.
            DEROctetString der = (DEROctetString)publicInfo.getObjectAt(1);
            cf = CertificateFactory.getInstance(X_509, SMUtil.PROVIDER_BC);
            ByteArrayInputStream bais =  new ByteArrayInputStream(der.getOctets());
            X509Certificate publicCert = (X509Certificate) cf
                    .generateCertificate(bais);
            PublicKey publicKey = null;
            if(publicCert!=null){
                publicKey = publicCert.getPublicKey();
            }
            // get Private Key
            ASN1OctetString priOctString = (ASN1OctetString) privateInfo.getObjectAt(2);
            // Element 2 of the private part holds the SM4-CBC ciphertext of the private scalar d,
            // decrypted with a key derived from the password.
            byte[] encryptedData = priOctString.getOctets();
            byte[] decryptData = decryptDBytes(encryptedData,keyPwd);
            // Signum 1 reads the plaintext as an unsigned big-endian magnitude, so a first byte
            // such as 0xFF still yields a positive d.
            BigInteger priv = new BigInteger(1,decryptData);
            BCECPrivateKey privateKey = getPrivatekeyFromD(priv);

            CertHolder certHolder = CertLoader.buildCertHolder(publicCert,privateKey);
            certHolder.setAlg(SecssConstants.ALG_SM2);
            return certHolder;

        }finally
        {
            // Close failures are swallowed so they cannot replace the result or an earlier
            // exception.
            if (aIn != null)
                try{aIn.close(); }catch (IOException e) {/*ignore*/}
        }
    }

    /**
     * Splits the 32-byte KDF output of the UTF-8 password: bytes 0 to 15 become the CBC IV and
     * bytes 16 to 31 the SM4 key, so the same password always reproduces the same IV and key.
     */
    private static byte[] decryptDBytes(byte[] encryptedData,String keyPwd) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
        byte[] hash = KDF(keyPwd.getBytes("UTF-8"));
        byte[] iv = new byte[16];
        System.arraycopy(hash, 0, iv, 0, 16);
        byte[] sm4 = new byte[16];
        System.arraycopy(hash, 16, sm4, 0, 16);
        return SM4Util.decryptSM4CBC(encryptedData, sm4, iv);
    }

    /**
     * One SM3 pass over the input followed by the four-byte big-endian counter 00 00 00 01; only
     * this single counter round runs, so the output is always one 32-byte digest.
     */
    private static byte[] KDF(byte[] z){
        byte[] ct = new byte[4];
        ct[3] = 0x01;
        SM3Digest sm3  = new SM3Digest();
        sm3.update(z, 0, z.length);
        sm3.update(ct, 0, ct.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        return hash;
    }

    private static BCECPrivateKey getPrivatekeyFromD(BigInteger d) {
        ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
        return new BCECPrivateKey(EC,ecPrivateKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * 从文件中加载私钥
     *
     * @param keyPwd
     *            私钥密码
     * @return 私钥
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    public static PrivateKey loadPrivateKeyForPKCS12(String keyPath,String keyPwd) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException {
        InputStream is = null;
        try {
            LogUtil.writeLog(String.format("signFile=%s", keyPath));

            KeyStore ks = KeyStore.getInstance(PKCS12, SMUtil.PROVIDER_BC);
            is = new FileInputStream(keyPath);
            // When SecssUtil.isEmpty accepts the password, null is passed to load and to each
            // getKey call instead of a char array.
            char[] nPassword = SecssUtil.isEmpty(keyPwd) ? null : keyPwd.toCharArray();
            ks.load(is, nPassword);
            return iteratePriKey(ks, nPassword);
        } finally {
            if (is != null) {
                // Unlike the other loaders, a failure while closing the stream propagates as an
                // IOException.
                is.close();
            }
        }
    }

    /**
     * Walks aliases in the keystore's enumeration order, using the keystore password as the entry
     * password, and returns the first non-null key, or null when none yields one; a key entry that
     * is not a private key fails the cast.
     */
    private static PrivateKey iteratePriKey(KeyStore keyStore, char[] nPassword)
            throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException {
        PrivateKey priKey = null;
        Enumeration<String> aliasenum = keyStore.aliases();
        String keyAlias = null;
        while (aliasenum.hasMoreElements()) {
            keyAlias = aliasenum.nextElement();
            LogUtil.writeLog(String.format("keyAlias=%s", keyAlias));
            priKey = (PrivateKey) keyStore.getKey(keyAlias, nPassword);
            if (priKey != null) {
                break;
            }
        }
        return priKey;
    }

    /**
     * 从文件中加载公钥
     *
     * @param publickKeyPath
     *            公钥文件路径
     * @return 公钥对象
     * @throws CertificateException
     * @throws IOException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     */
    public static CertHolder loadPublicKey(String publickKeyPath)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            IOException, CertificateException {
        CertificateFactory cf = null;
        FileInputStream in = null;
        try {
            // BouncyCastle's X.509 factory parses the first certificate in the file, which is
            // returned wrapped in a holder tagged ALG_SM2.
            cf = CertificateFactory.getInstance(X_509, SMUtil.PROVIDER_BC);
            in = new FileInputStream(publickKeyPath);
            X509Certificate publicCert = (X509Certificate) cf
                    .generateCertificate(in);

            CertHolder certHolder = CertLoader.buildCertHolder(publicCert);
            certHolder.setAlg(SecssConstants.ALG_SM2);
            return certHolder;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }

        }
    }

    /**
     * 生成密钥对
     *
     * @return 密钥对
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        // Names the curve through ECGenParameterSpec on the BouncyCastle EC generator, seeded with
        // a fresh SecureRandom per call.
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec(CURVE_NAME);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(EC, SMUtil.PROVIDER_BC);
        kpg.initialize(sm2Spec, new SecureRandom());
        return kpg.generateKeyPair();
    }

    /**
     * DER SEQUENCE of two key purpose OIDs, client authentication then email protection, in the
     * shape of an extended key usage extension value.
     */
    public static DERSequence extendedKeyUsage() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(KeyPurposeId.id_kp_clientAuth);
        vector.add(KeyPurposeId.id_kp_emailProtection);
        return new DERSequence(vector);
    }

    /**
     * 签名
     *
     * @param inputBytes
     *            原文
     * @param privateKey
     *            签名私钥
     * @return 签名结果
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public static byte[] sign(byte[] inputBytes, PrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {

        // The algorithm is requested by its SM3-with-SM2 OID string; the result is a DER SEQUENCE
        // of r and s in minimal encoding.
        Signature signature = Signature.getInstance(
                GMObjectIdentifiers.sm2sign_with_sm3.toString(),
                SMUtil.PROVIDER_BC);

        try {
            // The ID is set before initSign so it is hashed into the digest; a rejection is
            // rethrown unchecked.
            signature.setParameter(SM2_PARAM_SPEC);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage(),e);
        }

        signature.initSign(privateKey);
        signature.update(inputBytes);
        return signature.sign();
    }

    /**
     * Same SM3 digest and USER_ID as sign, but through SM2Signer with EpccDSAEncoding, so any r or
     * s shorter than 32 bytes is zero-padded where sign would encode it minimally. Only
     * BCECPrivateKey is accepted; other types fail the cast, and signing errors surface as
     * RuntimeException.
     */
    public static byte[] signForJMJ(byte[] inputBytes, PrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {

        BCECPrivateKey bcecPrivateKey = (BCECPrivateKey) privateKey;

        ECPrivateKeyParameters privateKeyParameters = new ECPrivateKeyParameters(
                bcecPrivateKey.getD(), ecDomainParameters);

        SM2Signer signer = new SM2Signer(new EpccDSAEncoding());

        ParametersWithID parameters = new ParametersWithID(privateKeyParameters,
                USER_ID);

        signer.init(true, parameters);
        signer.update(inputBytes, 0, inputBytes.length);
        try {
            return signer.generateSignature();
        }
        catch (CryptoException e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    /**
     * 验证签名
     *
     * @param inputBytes
     *            原文
     * @param signBytes
     *            签名值
     * @param publicKey
     *            签名公钥
     * @return 验证结果
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public static boolean verifySign(byte[] inputBytes, byte[] signBytes,
                                     PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Mirror of sign: same OID, ID set before initVerify, and a DER signature such as sign
        // returns is expected.
        Signature signature = Signature.getInstance(
                GMObjectIdentifiers.sm2sign_with_sm3.toString(),
                SMUtil.PROVIDER_BC);

        try {
            signature.setParameter(SM2_PARAM_SPEC);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage(),e);
        }

        signature.initVerify(publicKey);
        signature.update(inputBytes);
        return signature.verify(signBytes);
    }

    public static boolean verifySignForJMJ(byte[] inputBytes, byte[] signBytes,
                                           PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {

        // Only the public point Q is taken from the key, rebound to the shared domain parameters
        // and USER_ID, with the same padding encoding as signForJMJ.
        BCECPublicKey bcPk = (BCECPublicKey) publicKey;

        ECPoint q = bcPk.getQ();

        ECPublicKeyParameters pubKeyParameters = new ECPublicKeyParameters(q,
                ecDomainParameters);

        SM2Signer signer = new SM2Signer(new EpccDSAEncoding());

        ParametersWithID parameters = new ParametersWithID(pubKeyParameters,
                USER_ID);
        signer.init(false, parameters);
        signer.update(inputBytes, 0, inputBytes.length);
        return signer.verifySignature(signBytes);
    }


    public static byte[] convertPk(PublicKey pk) {
        if (pk instanceof BCECPublicKey) {
            BCECPublicKey bcPk = (BCECPublicKey) pk;

            ECPoint q = bcPk.getQ();
            // Uncompressed encoding 0x04 || X || Y, 65 bytes on this 256-bit curve; any key that
            // is not a BCECPublicKey yields null.
            return q.getEncoded(false);
        } else
            return null;
    }

    /**
     * Drops the leading 0x04 of the uncompressed C1 point. Example: a 10-byte message gives 65 +
     * 10 + 32 = 107 bytes from encrypt and 106 here.
     */
    public static byte[] encryptForJMJ(byte[] inputBytes, PublicKey key)
            throws InvalidCipherTextException {
        byte[] encryptBytes = encrypt(inputBytes, key);
        byte[] rtnBytes = new byte[encryptBytes.length - 1];
        System.arraycopy(encryptBytes, 1, rtnBytes, 0, rtnBytes.length);
        return rtnBytes;
    }

    /**
     * 解密
     *
     * @param encryptBytes
     *            密文
     * @param key
     *            私钥
     * @return 解密结果
     * @throws InvalidCipherTextException
     */
    public static byte[] decryptForJMJ(byte[] encryptBytes, PrivateKey key)
            throws InvalidCipherTextException {
        // Reverses encryptForJMJ: 106 input bytes become 107 with 0x04 first, which decrypt parses
        // as an uncompressed C1 point.
        byte[] newEncryptBytes = new byte[encryptBytes.length + 1];
        newEncryptBytes[0] = 0x04;
        System.arraycopy(encryptBytes, 0, newEncryptBytes, 1,
                encryptBytes.length);
        return decrypt(newEncryptBytes, key);
    }

    /**
     * 加密
     *
     * @param inputBytes
     *            原文
     * @param key
     *            公钥
     * @return 加密结果
     * @throws InvalidCipherTextException
     */
    public static byte[] encrypt(byte[] inputBytes, PublicKey key)
            throws InvalidCipherTextException {

        // Only the point Q of the BCECPublicKey is used, with the shared domain parameters.
        BCECPublicKey ecPublicKey = (BCECPublicKey) key;

        ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(
                ecPublicKey.getQ(), ecDomainParameters);

        // C1C2C3 orders output as the random point C1, the masked plaintext C2 of equal length,
        // then the 32-byte SM3 check value C3; decrypt must use the same mode.
        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C2C3);

        // A fresh SecureRandom per call makes each encryption of the same plaintext differ.
        sm2Engine.init(true, new ParametersWithRandom(ecPublicKeyParameters,
                new SecureRandom()));
        try {
            return sm2Engine.processBlock(inputBytes, 0, inputBytes.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密
     *
     * @param data
     *            密文
     * @param key
     *            私钥
     * @return 解密结果
     */
    public static byte[] decrypt(byte[] data, PrivateKey key) {
        BCECPrivateKey ecPrivateKey = (BCECPrivateKey) key;
        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(
                ecPrivateKey.getD(), ecDomainParameters);
        // Decryption needs no random source; a ciphertext whose C3 does not match the recovered
        // plaintext makes processBlock fail, rethrown as a RuntimeException.
        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        sm2Engine.init(false, ecPrivateKeyParameters);
        try {
            return sm2Engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 计算密钥ID（私钥）
     *
     * @param privateKey
     *            私钥
     * @return 密钥ID
     */
    public static String getKeyId(PrivateKey privateKey) {

        BCECPrivateKey bcecPrivateKey = (BCECPrivateKey) privateKey;

        // Recomputes the public point as d times G with the key's own parameters and normalises it
        // to affine form, so the fingerprint can match the public overload's result for the paired
        // key.
        ECPoint q = new FixedPointCombMultiplier().multiply(
                bcecPrivateKey.getParameters().getG(), bcecPrivateKey.getD())
                .normalize();

        String keyId = ECUtil.generateKeyFingerprint(q,
                bcecPrivateKey.getParameters());

        // ECUtil returns colon-separated hex pairs; removing colons turns, for example, a1:b2:c3
        // into a1b2c3.
        return keyId.replace(":", "");
    }

    /**
     * 计算密钥ID（公钥）
     *
     * @param publicKey
     *            公钥
     * @return 密钥ID
     */
    public static String getKeyId(PublicKey publicKey) {
        // Fingerprints Q directly with the key's parameters and strips colons as the private
        // overload does.
        BCECPublicKey bcecPublicKey = (BCECPublicKey) publicKey;

        String keyId = ECUtil.generateKeyFingerprint(
                bcecPublicKey.getQ(), bcecPublicKey.getParameters());

        return keyId.replace(":", "");
    }

}
