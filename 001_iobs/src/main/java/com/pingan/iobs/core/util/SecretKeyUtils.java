/*
 * Turns a stored secret key string into its SHA-1 digest, either as raw bytes or as Base64 text
 * through JavaBase64. Authentication uses the byte form to rebuild the signing key.
 */
package com.pingan.iobs.core.util;

import com.pingan.iobs.core.auth.JavaBase64;

import java.security.MessageDigest;

/**
 * 根据系统存储的SecretKey,按照公有算法进行不可逆的SHA摘要处理
 * 
 */
public class SecretKeyUtils {

    public static String getSKWithSecretary(String SecretKey) throws Exception {
        try {
            // getBytes uses the platform default charset, so a key with non-ASCII characters can
            // digest differently on JVMs with different defaults.
            byte[] shaSecretKey = encryptSHA(SecretKey.getBytes());
            return JavaBase64.encryptBASE64(shaSecretKey);
        } catch (Exception e) {
            throw e;
        }
    }

    public static byte[] getSKWithSecretaryByte(String SecretKey) throws Exception {
        try {
            return encryptSHA(SecretKey.getBytes());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * SHA摘要
     * 
     * @param data
     *            待处理数据
     * @return byte[] 摘要数据
     * @throws Exception
     */
    public static byte[] encryptSHA(byte[] data) throws Exception {
        // 执行消息摘要
        MessageDigest sha = MessageDigest.getInstance("SHA");
        // "SHA" is the JCA name for SHA-1, so digest returns 20 bytes.
        sha.update(data);
        return sha.digest();
    }
}
