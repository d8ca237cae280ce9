/*
 * A single shared instance holds the dancer sprites and three short tables per dancer (action,
 * picture, image). loadImages picks a sprite by type 0-3, and loadData builds a resource path from
 * type and action and decodes that table into a field. Types 0 and 2 share the boy fields, while 1
 * and 3 share the girl fields, so loading one variant replaces the other. release drops every
 * reference.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class DanceResources {
   private static DanceResources instance;
   Image soundIcon;
   Image maleSprite;
   short[][] boyImageData;
   short[][] boyPictureData;
   short[][] boyActionData;
   Image femaleSprite;
   short[][] girlImageData;
   short[][] girlPictureData;
   private short[][] girlActionData;

   public static DanceResources getInstance() {
      if (instance == null) {
         instance = new DanceResources();
      }

      return instance;
   }

   private DanceResources() {
   }
   
   // 从资源文件读取二维 short 数据表
   private short[][] loadFromResource(String path) {
       short[][] result = null;
       try {
           DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
           // The stream begins with a two-byte little-endian length, low byte first, followed by
           // that many bytes of table data.
           int len = dis.read() | dis.read() << 8;
           byte[] data = new byte[len];
           dis.readFully(data);
           dis.close();
           ByteReader reader = new ByteReader(data);
           // Layout: a 2-byte row count, then for each row a 1-byte length and that many 2-byte
           // values. For example, bytes 01 00 02 05 00 07 00 decode to the single row {5, 7}.
           result = new short[reader.readUnsigned(2)][];

           for(int i = 0; i < result.length; ++i) {
              result[i] = new short[reader.readUnsigned(1)];

              for(int j = 0; j < result[i].length; ++j) {
                 // Values above 32767 become negative after the cast to short.
                 result[i][j] = (short)reader.readUnsigned(2);
              }
           }
       } catch (Exception e) {
           // Any exception, including a resource that cannot be opened, makes the method return
           // null, and loadData then stores that null in the target field.
           result = null;
       }

       return result;
   }

   // 加载舞者图像和音符图标图像
   public final void loadImages(int type) {
      switch (type) {
      // Type 0 also loads the sound icon. Types 2 and 3 replace the same sprite fields used by 0
      // and 1, and any other type loads nothing.
      case 0:
         this.maleSprite = GraphicsUtil.loadImage("/image/dance/boy.png");
         this.soundIcon = GraphicsUtil.loadImage("/image/dance/sound.png");
         return;
      case 1:
    	 this.femaleSprite = GraphicsUtil.loadImage("/image/dance/girl.png");   
    	 break;
      case 2:
          this.maleSprite = GraphicsUtil.loadImage("/image/dance/starboy.png");
          return;
       case 3:
          this.femaleSprite = GraphicsUtil.loadImage("/image/dance/stargirl.png");
          return;
      default:
      }
   }

   public final void release() {
      this.maleSprite = null; // 男舞者图像
      this.femaleSprite = null; // 女舞者图像
      this.soundIcon = null; // 音符图标
      this.boyImageData = null; // 男舞者图像数据
      this.boyPictureData = null; // 男舞者图片数据
      this.boyActionData = null; // 男舞者动作数据
      this.girlImageData = null; // 女舞者图像数据
      this.girlPictureData = null; // 女舞者图片数据
      this.girlActionData = null; // 女舞者动作数据
   }

   // 加载正确的男（或女）舞者数据文件
   public final void loadData(int type, int action) {
      StringBuffer path = new StringBuffer();
      // A type outside 0-3 adds no prefix, so the path is only the suffix.
      switch (type) {
      case 0:
          path.append("/data/boy");
          break;
      case 1:
          path.append("/data/girl");
          break;
      case 2:
          path.append("/data/starboy");
          break;
      case 3:
         path.append("/data/stargirl");
         break;
   }
      // For example, type 2 with action 1 yields "/data/starboyPicture.jt". An unknown action adds
      // no suffix.
      switch (action) {
      case 0:
         path.append("Action.jt");
         break;
      case 1:
          path.append("Picture.jt");
          break;
      case 2:
          path.append("Image.jt");
          break;

      default:
      }

      System.out.println(path.toString());
      // 加载数据文件
      short[][] data = loadFromResource(path.toString()); 
      // A type outside 0-3, or an action outside 0-2, still reads the file but stores the result
      // nowhere.
      switch (type) {
      case 0:case 2:
         switch (action) {
         case 0:
            this.boyActionData = data;
            break;
         case 1:
             this.boyPictureData = data;
             break;
         case 2:
             this.boyImageData = data;
             break;
         }
         break;
      case 1:case 3:
         switch (action) {
         case 0:
            this.girlActionData = data;
            break;
         case 1:
             this.girlPictureData = data;
             break;
         case 2:
             this.girlImageData = data;
             break;
         }
      }

   }

   public final short[][] getActionData(int type) {
      // Types 0 and 2 return the boy table, and every other value returns the girl table.
      return type != 0&& type!=2 ? this.girlActionData : this.boyActionData;
   }
}
