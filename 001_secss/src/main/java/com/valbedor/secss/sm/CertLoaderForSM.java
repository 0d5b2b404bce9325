/*
 * Loads SM2 key material into the certHolder field inherited from CertLoader, leaving the parsing
 * to SM2Util. initPrivateCert reads a password-protected SM2 key file that holds both a
 * certificate and an encrypted private scalar, while initPublicCert reads a certificate file
 * alone. Both log the resulting holder and turn each declared checked failure into a
 * SecurityException carrying GET_CERT_ID_ERROR, so callers see one error code whatever went wrong.
 */
package com.valbedor.secss.sm;

import com.valbedor.secss.CertLoader;
import com.valbedor.secss.LogUtil;
import com.valbedor.secss.SecssConstants;
import com.valbedor.secss.SecurityException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CertLoaderForSM extends CertLoader {

    @Override
    public void initPrivateCert(String certPath,String pwd)throws SecurityException {
        try{
             // certHolder is assigned only after loadPrivateKey returns, so on any exception the
             // previously loaded holder stays in place.
             certHolder= SM2Util.loadPrivateKey(certPath, pwd);
             LogUtil.writeLog(certHolder.toString());
        }catch(InvalidKeyException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(CertificateException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(NoSuchAlgorithmException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(NoSuchPaddingException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(InvalidAlgorithmParameterException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(IllegalBlockSizeException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(BadPaddingException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(IOException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }
    }

    @Override
    public void initPublicCert(String certPath) throws SecurityException {
        try{
             // Same replace-on-success pattern as initPrivateCert, but no password is taken and
             // only a certificate file is read.
             certHolder = SM2Util.loadPublicKey(certPath);
             LogUtil.writeLog(certHolder.toString());
        }catch(NoSuchAlgorithmException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(InvalidKeySpecException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(CertificateException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }catch(IOException e){
             LogUtil.writeErrorLog("加载公钥异常", e);
             throw new SecurityException(SecssConstants.GET_CERT_ID_ERROR);
        }
    }

}
