/*
 * XORs the string's bytes with the key's bytes, repeating the key as often as needed, and returns
 * the result as base64 text.
 */
package cn.syvilor.messenger.support;

/**
 * Poorman's crypto. XORs a message string against a key to obfuscate
 * it, then base64-encodes the result.
* XOR散列
 */
public final class XorCipher {
  /**
   * 对字符串text和key进行Xor散列，并返回base64编码
   */
  public static String xorEncode(final String s, final String key) {
    // set up the key bytes and the buffer to be encrypted
    byte[] k = key.getBytes();
    byte[] t = s.getBytes();

    int i = 0;
    int j = 0;

    // key the buffer against the k
    //对字节数组t的每一个字节与key数组中的字节依次进行Xor散列，将key散列串接成t串
    while (i < t.length) {
      // With a 3-byte key, bytes 0, 3 and 6 use key byte 0; an empty key throws
      // ArrayIndexOutOfBoundsException here unless s is also empty.
      t[i] ^= k[j];

      i++;
      j++;

      if (j == k.length) {
        j = 0;
      }
    }

    // base64-encode the result and return it
    return new String(Base64Codec.encode(t));
  }
}
