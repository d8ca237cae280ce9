/*
 * Reads unsigned little-endian integers from a byte array through a moving cursor. A read that
 * would run past the end returns 0 and leaves the cursor unchanged.
 */
package unnamed;

// 字节读取器类，用于从字节数组中按 little-endian（小端序）读取整数
public final class ByteReader {
   private byte[] data = null;
   private int position = 0;

   public ByteReader(byte[] data) {
      this.data = data;
   }

   public final int readUnsigned(int bytes) {
      if (this.position + bytes > this.data.length) {
         return 0;
      } else {
         int v = 0;

         for(int x = 0; x < bytes; ++x) {
            // Byte x is shifted left by 8*x bits, so bytes 0x34, 0x12 read as 0x1234.
            v |= (255 & this.data[this.position + x]) << (x << 3);
         }

         this.position += bytes;
         return v;
      }
   }
}
