/*
 * Converts between a long and eight consecutive array bytes, most significant byte first, and the
 * two methods undo each other when given the same offset; offset through offset + 7 must lie
 * inside the array.
 */
package cn.syvilor.messenger.support;

/**
* 以大端字节序读取或写入长整型
 */
public final class BigEndianLongs {
  /**
   * Writes the specified Long into the byte array beginning at the
   * given offset.
   * 以大端字节序写入长整型
   */
  public static final void writeLong(final long src, final byte[] dest, final int offset) {
    // Each cast keeps only the low 8 bits of the shifted value, so 0x0102030405060708L is written
    // as bytes 01 through 08 in that order.
    dest[offset]     = (byte)(src >> 56);
    dest[offset + 1] = (byte)(src >> 48);
    dest[offset + 2] = (byte)(src >> 40);
    dest[offset + 3] = (byte)(src >> 32);
    dest[offset + 4] = (byte)(src >> 24);
    dest[offset + 5] = (byte)(src >> 16);
    dest[offset + 6] = (byte)(src >>  8);
    dest[offset + 7] = (byte)src;
  }

  /**
   * Reads a Long from the byte array beginning at the given offset.
   * 以大端字节序读取长整型
   * @return the long read from the array
   */
  public static final long readLong(final byte[] bytes, final int offset) {
    // Masking each byte with 0xFFl stops sign extension; without it a byte 0x80 would widen to a
    // negative long and set every higher bit.
    return ((bytes[offset]   & 0xFFl) << 56)
         | ((bytes[offset+1] & 0xFFl) << 48)
         | ((bytes[offset+2] & 0xFFl) << 40)
         | ((bytes[offset+3] & 0xFFl) << 32)
         | ((bytes[offset+4] & 0xFFl) << 24)
         | ((bytes[offset+5] & 0xFFl) << 16)
         | ((bytes[offset+6] & 0xFFl) <<  8)
         |  (bytes[offset+7] & 0xFFl);
  }
}
