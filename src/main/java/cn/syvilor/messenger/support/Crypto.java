/*
 * encrypt derives the key, draws a fresh 16-byte IV from SecureRandom and returns Base64 of the IV
 * followed by the cipher text. decrypt reverses these steps and needs the same pass phrase.
 * Because the IV is random, encrypting the same text twice gives different outputs.
 */
package cn.syvilor.messenger.support;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored texts with AES-CBC under a key derived from a pass phrase (the first 16 bytes of
 * its SHA-256). The output is Base64 of a random IV followed by the cipher text, so it can be kept
 * in preferences.
 */
public final class Crypto {
	private static SecretKeySpec keyFor(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		// SHA-256 gives 32 bytes and only the first 16 are used, so the key is AES-128 and equal
		// pass phrases always give equal keys.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public static String encrypt(String key, String plain) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String key, String cipherText) throws Exception {
		byte[] in = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first 16 decoded bytes are the IV and the rest is the cipher text. With a wrong pass
		// phrase, doFinal usually fails on the PKCS5 padding check.
		cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}
}
