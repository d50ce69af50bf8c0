/*
 * Encrypts and decrypts byte arrays one 8-byte block at a time. In encrypt, each block is
 * encrypted under the first key half, decrypted under the second half and encrypted again under
 * the first; decrypt runs the opposite steps. Both methods share one BlockRounds instance whose
 * loaded key changes between steps, so every pass runs under a single lock. Encrypt zero-pads its
 * output to whole blocks, and decrypt drops everything from the first zero byte on.
 */
package cn.syvilor.messenger.support;

/**
 * Encrypt-decrypt-encrypt block cipher over 8 byte blocks with a
 * 16 byte key used as two 8 byte halves.
 */
public final class BlockCipher {
  // single, reusable instance
  private static BlockRounds rounds = new BlockRounds();
  
  /**
   * synchronization lock.
   */
  private static int[] lock = new int[0];

  /**
   * Default key.
   */
  public static final byte[] defaultKey = {
    (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
  };

  /**
   * Encode a set of bytes against the key.
   * 利用提供的密钥将字节数组加密后，返回字节数组。
   * @param input 输入数组
   * @param key 密钥
   * @return 加密结果
   */
  public static byte[] encrypt(final byte[] input, final byte[] key) {
    // Buffers hold len / 8 + 1 blocks, so an extra block is always added: 10 input bytes become
    // 16, and 16 become 24, with the tail left zero.
    int len = input.length;
    // 缓冲区长度为大于input长度的最小的8的倍数
    byte[] inputBuff = new byte[(len / 8 + 1) * 8];
    byte[] outputBuff = new byte[(len / 8 + 1) * 8];
    
    System.arraycopy(input, 0, inputBuff, 0, len);
    
    synchronized (lock) {
      DebugLog.logVerbose("begin synchronized encode");
      for (int i = 0; i < (len / 8 + 1); i++) {
        // loadKey replaces the state of the shared instance, so the key is reloaded before every
        // step; the key must hold at least 16 bytes, read from offsets 0 and 8.
        rounds.loadKey(key, 0);
        rounds.encryptBlock(inputBuff, i * 8, outputBuff, i * 8);
        rounds.loadKey(key, 8);
        rounds.decryptBlock(outputBuff, i * 8, outputBuff, i * 8);
        rounds.loadKey(key, 0);
        rounds.encryptBlock(outputBuff, i * 8, outputBuff, i * 8);
      }
      DebugLog.logVerbose("after synchronized encode");
    }
    return outputBuff;
  }

  /**
   * Decrypt an encrypted series of bytes.
   * 以指定Key 对 byte数组 进行解密操作。
  * @param input 输入数组，encrypt编码后的数组
   * @param key 密钥
   * @return 解码结果串，截断于第一个0字节
   */
  public static byte[] decrypt(final byte[] input, final byte[] key) {
    int len = input.length;
    byte[] inputBuff = new byte[(len / 8 + 1) * 8];
    byte[] outputBuff = new byte[(len / 8 + 1) * 8];
    
    System.arraycopy(input, 0, inputBuff, 0, len);
    
    synchronized (lock) {
      DebugLog.logVerbose("begin synchronized decode");
      for (int i = 0; i < (len / 8 + 1); i++) {
        rounds.loadKey(key, 0);
        rounds.decryptBlock(inputBuff, i * 8, outputBuff, i * 8);
        rounds.loadKey(key, 8);
        rounds.encryptBlock(outputBuff, i * 8, outputBuff, i * 8);
        rounds.loadKey(key, 0);
        rounds.decryptBlock(outputBuff, i * 8, outputBuff, i * 8);
      }
      DebugLog.logVerbose("after synchronized decode");
    }

    // trim at the first zero byte
    byte[] trimmed = null;
    int rl = outputBuff.length;
    int newlen = 0;
    // Counts bytes up to the first zero, which removes encrypt's zero padding but also shortens
    // any plaintext that itself contains a zero byte.
    for (int i = 0; i < rl; i++) {
      if (outputBuff[i] != 0) {
        newlen++;
      } else {
        break;
      }
    }
    trimmed = new byte[newlen];
    System.arraycopy(outputBuff, 0, trimmed, 0, newlen);

    return trimmed;
  }
}
