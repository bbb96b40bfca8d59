package org.eclipse.internal.net4j.buffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes strings as a short byte count and UTF-8 bytes.
 */
public final class BufferUtil
{
  private BufferUtil()
  {
  }

  /**
   * @param bestEffort <code>true</code> to cut the string to the space left in the buffer instead of overflowing.
   */
  public static void putString(ByteBuffer byteBuffer, String str, boolean bestEffort)
  {
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    int length = bestEffort ? Math.min(bytes.length, byteBuffer.remaining() - 2) : bytes.length;
    byteBuffer.putShort((short)length).put(bytes, 0, length);
  }

  public static String getString(ByteBuffer byteBuffer)
  {
    byte[] bytes = new byte[byteBuffer.getShort()];
    byteBuffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
