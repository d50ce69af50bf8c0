/*
 * Reads a file in pieces of up to 16384 bytes and adds each piece, prefixed with a text header
 * line, as one byte array to a shared static queue that pollChunk drains from the front. Each
 * header is RBIN followed by a freshly incremented NetManager.sequenceNumber, then the current
 * mediaSequenceNumber, the total file size, the piece's offset and its length, ending in CRLF.
 * After splitting, percentPerChunk holds the share of the whole that each queued piece stands for.
 */
package cn.syvilor.messenger.support;

import cn.syvilor.messenger.protocol.NetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Splits a file into a sequence of RBIN payloads carrying at most
 * 16k of file data each.
* RBIN报文分割器
 */
public final class FileChunker {
	/**
	 * 数据块大小
	 */
  private static int chunkSize = 16384;
	/**
	 * 待发送的数据块队列
	 */
  public static LinkedList chunks = new LinkedList();
	/**
	 * 每个数据块占总发送数据的百分比，精确到小数点后2位
	 */
  public static float percentPerChunk;

  /**
   * Splits filename into one or more RBIN payloads and enqueues for
   * later processing.
   * 将路径(path)对应的文件分割为RBIN消息并加入队列
   * @param path 文件路径
   */
  public static void splitFile(final String path) {
    int index = 0;

    RandomAccessFile raf = null;
    File file = new File(path);
    // A missing file reports length 0, and opening it throws FileNotFoundException, which is only
    // printed, so nothing is queued.
    int totalFileSize = (int)file.length();
    try {
      raf = new RandomAccessFile(file, "r");

      while (index < totalFileSize) {
        // Full pieces are taken while a whole 16384 bytes remain, and a shorter last piece takes
        // the rest. A 40000-byte file gives offsets 0, 16384 and 32768 with lengths 16384, 16384
        // and 7232; an empty file gives no pieces.
        if (index + chunkSize <= totalFileSize) {
          StringBuilder sb = new StringBuilder();
          // The pre-increment gives every piece its own sequence number, while all pieces of one
          // file share a media sequence number.
          sb.append("RBIN").append(" ").append(++NetManager.sequenceNumber);
          sb.append(" ").append(NetManager.mediaSequenceNumber).append(" ").append(totalFileSize);
          sb.append(" ").append(index).append(" ").append(chunkSize).append("\r\n");
          String payloadHeader = sb.toString();
          
          byte[] header = payloadHeader.getBytes();
          // The header's character count is used as its byte count, which holds because every
          // header character is ASCII.
          int size = payloadHeader.length();

          byte[] payload = new byte[size + chunkSize];
          System.arraycopy(header, 0, payload, 0, size);
          
          byte[] fileContents = new byte[chunkSize];

          raf.seek(index);
          raf.read(fileContents, 0, chunkSize);
          
          System.arraycopy(fileContents, 0, payload, size, chunkSize);
          chunks.add(payload);

          index += chunkSize;
        } else {
          int partialChunkSize = totalFileSize - index;

          StringBuilder sb = new StringBuilder();
          sb.append("RBIN").append(" ").append(++NetManager.sequenceNumber);
          sb.append(" ").append(NetManager.mediaSequenceNumber).append(" ").append(totalFileSize);
          sb.append(" ").append(index).append(" ").append(partialChunkSize).append("\r\n");
          String payloadHeader = sb.toString();
          
          byte[] header = payloadHeader.getBytes();
          int size = payloadHeader.length();

          byte[] payload = new byte[size + partialChunkSize];
          System.arraycopy(header, 0, payload, 0, size);
          
          byte[] fileContents = new byte[partialChunkSize];

          raf.seek(index);
          raf.read(fileContents, 0, partialChunkSize);
          
          System.arraycopy(fileContents, 0, payload, size, partialChunkSize);
          chunks.add(payload);

          index += partialChunkSize; 
        }
      }

      // Rounds 100 divided by the queue size to two decimals, using Locale.US so the decimal point
      // parses back; three queued pieces give 33.33.
      percentPerChunk = Float.parseFloat(String.format(Locale.US, "%.2f", (100 / (float)chunks.size())));
    } catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } finally {
      if (raf != null) {
        try {
          // clean up.
          raf.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
  }
  
  /**
   * 取出chunks中的第一数据块
   */
  public static byte[] pollChunk()
  {
	  // getFirst throws NoSuchElementException on an empty queue, so callers check chunks first;
	  // pieces come out in the order splitFile added them.
	  byte[] payload = (byte[]) chunks.getFirst();
	  chunks.removeFirst();
	  return payload;
  }
  
  public static float getPercentPerChunk()
  {
	  return percentPerChunk;
  }
}
