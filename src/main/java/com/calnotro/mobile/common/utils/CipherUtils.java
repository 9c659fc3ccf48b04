/*
 * RSA-encrypts bytes under a Base64 public key and AES-CBC encrypts or decrypts with a caller's
 * key and IV. RSA errors propagate to the caller, while the AES methods print any exception and
 * return null instead.
 */
package com.calnotro.mobile.common.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
	/**
	 * Encrypt bytes with [value] using public key specified with [key]
	 * 
	 * @param key
	 * @param value
	 * @return encrypted bytes
	 * @throws Exception
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] rsaEncrypt(String key, byte[] value) throws Exception {
		// Fetch the public key
		KeyFactory kf = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(key,
				Base64.DEFAULT));

		PublicKey publicKey = kf.generatePublic(spec);
		// PKCS#1 v1.5 padding caps the input at the modulus size minus 11 bytes, for example 245
		// bytes with a 2048-bit key.
		Cipher rsa = Cipher.getInstance("RSA/None/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encrypted = rsa.doFinal(value);
		return encrypted;
	}

	public static byte[] aesEncrypt(byte[] aesKey, byte[] aesIV, byte[] data) {
		byte[] ret = null;
		Cipher cipher;
		try {
			SecretKey secureKey = new SecretKeySpec(aesKey, "AES");
			// With NoPadding the data length must be a multiple of 16, the key 16, 24 or 32 bytes
			// and the IV 16 bytes; otherwise the exception is caught and null is returned.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(aesIV);
			cipher.init(Cipher.ENCRYPT_MODE, secureKey, iv);
			ret = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static byte[] aesDecrypt(byte[] aesKey, byte[] aesIV, byte[] data) {

		byte[] ret = null;
		Cipher cipher;
		try {
			SecretKey secureKey = new SecretKeySpec(aesKey, "AES");
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(aesIV);
			cipher.init(Cipher.DECRYPT_MODE, secureKey, iv);
			ret = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
