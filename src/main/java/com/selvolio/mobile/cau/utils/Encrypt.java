/*
 * Encrypts and decrypts strings with DES, carrying ciphertext as Base64 text and keeping the key
 * and the latest result on the instance. Call setSecretKey first, then setEncString or
 * setDesString, then read getStrMi or getStrM. Intermediate byte buffers are cleared after each
 * call.
 */
package com.selvolio.mobile.cau.utils;

import com.selvolio.mobile.cau.weixin.BASE64Encoder;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密
 */
public class Encrypt {

	/**
	 * Stays null until setSecretKey succeeds, and also stays null if no DES provider exists.
	 */
	private SecretKey skey;
	private byte[] byteMi = null; // 加密后字节
	private byte[] byteMing = null; // 解密后字节
	private String strMi = ""; // 加密后字符串
	private String strM = ""; // 解密后字符串
	public static String DES_KEY = "urpSoft";

	/**
	 * 初始化秘钥
	 * @throws Exception
	 */
	public void setSecretKey(String key) throws Exception {
		SecretKey secretKey = null;
		try {
			SecretKeyFactory keyFactory;
			keyFactory = SecretKeyFactory.getInstance("DES");
			// DESKeySpec reads the first 8 bytes of the key in the platform default charset and
			// throws for shorter keys; that exception, unlike NoSuchAlgorithmException, reaches
			// the caller.
			secretKey = keyFactory.generateSecret(new DESKeySpec(key.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		skey = secretKey;
	}

	

	/**
	 * 字符串加密
	 * 
	 * @param strMing
	 */
	public void setEncString(String strMing) {
		try {
			// UTF-8 here pairs with the UTF-8 decoding in setDesString, so non-ASCII text survives
			// a round trip.
			byteMing = strMing.getBytes("UTF8");
			byteMi = this.getEncCode(byteMing);
			strMi = BASE64Encoder.encode(byteMi);
		} catch (Exception e) {
			strMi = "";
			e.printStackTrace();
		} finally {
			byteMing = null;
			byteMi = null;
		}
	}

	/**
	 * 加密
	 * @param byteS
	 */
	private byte[] getEncCode(byte[] byteS) {
		byte[] byteFina = null;
		Cipher cipher;
		try {
			try {
				// The algorithm name alone uses the provider's default mode and padding, so
				// decryption must use the same name to read this output.
				cipher = Cipher.getInstance("DES");
				SecureRandom random = new SecureRandom();
				cipher.init(Cipher.ENCRYPT_MODE, skey, random);
				byteFina = cipher.doFinal(byteS);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} finally {
			cipher = null;
		}
		return byteFina;
	}

	

	/**
	 * 解密
	 * 
	 * @param strMi
	 */
	public void setDesString(String strMi) {
		try {
			byteMi = BASE64Encoder.decode(strMi);
			byteMing = this.getDesCode(byteMi);
			// If decryption failed, byteMing is null and this constructor throws, which the catch
			// turns into an empty result.
			strM = new String(byteMing, "UTF8");
		} catch (Exception e) {
			strM = "";
			e.printStackTrace();
		} finally {
			byteMing = null;
			byteMi = null;
		}
	}

	/**
	 * 解密
	 * 
	 * @param byteD
	 */
	private byte[] getDesCode(byte[] byteD) {
		Cipher cipher;
		byte[] byteFina = null;
		try {
			try {
				cipher = Cipher.getInstance("DES");
				SecureRandom random = new SecureRandom();
				cipher.init(Cipher.DECRYPT_MODE, skey, random);
				byteFina = cipher.doFinal(byteD);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			cipher = null;
		}
		return byteFina;
	}

	public String getStrMi() {
		return strMi;
	}

	public String getStrM() {
		return strM;
	}

	public static void main(String[] args) {
		// Decrypts one sample ciphertext with a fixed key and prints the plaintext.
		Encrypt e = new Encrypt();

		try {
			e.setSecretKey("URPSOFTZHJWXTKEY");
			e.setDesString("NvJH8A6NQgAW9KQcGA87ns7291+TmxikvzgENPodgIj+UlD8+Aq2o9+Z+VSb3cWi");
			System.out.println(e.getStrM());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
