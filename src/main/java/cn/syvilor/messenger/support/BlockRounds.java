/*
 * Keeps one DES key taken from an offset of a longer array. Each call runs a fresh
 * DES/ECB/NoPadding cipher over exactly 8 bytes. loadKey must come before either block call.
 */
package cn.syvilor.messenger.support;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on 8 byte blocks, with the 8 byte key loaded from a given offset of a longer key.
 * BlockCipher chains these rounds.
 */
final class BlockRounds {
	private SecretKeySpec key;

	final void loadKey(byte[] keyBytes, int offset) {
		key = new SecretKeySpec(keyBytes, offset, 8, "DES");
	}

	final void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		run(Cipher.ENCRYPT_MODE, in, inOff, out, outOff);
	}

	final void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		run(Cipher.DECRYPT_MODE, in, inOff, out, outOff);
	}

	private void run(int mode, byte[] in, int inOff, byte[] out, int outOff) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, key);
			// Any JCE failure, including a key that was never loaded or an array shorter than the
			// offset plus 8, comes back as IllegalStateException.
			cipher.doFinal(in, inOff, 8, out, outOff);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
