import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tiles of a level: frames are rectangles of the sheet image, read from a .dat resource (a
 * frame count byte, then x, y, w, h as unsigned bytes per frame).
 */
final class TileSheet
{
   final Image image;
   /** x, y, w, h per frame */
   int[] frameRects;
   int partitionX;
   int partitionY;
   int partitionW;
   int partitionH;

   TileSheet(Image image, String datResource)
   {
      this.image = image;

      try
      {
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream(datResource));
         frameRects = new int[input.readUnsignedByte() * 4];

         for (int i = 0; i < frameRects.length; i++)
         {
            frameRects[i] = input.readUnsignedByte();
         }

         input.close();
      }
      catch (Exception exception)
      {
      }
   }

   /** The view the tiles are clipped to */
   final void setPartition(int x, int y, int w, int h)
   {
      partitionX = x;
      partitionY = y;
      partitionW = w;
      partitionH = h;
   }

   final void drawTile(Graphics g, int frame, int x, int y, boolean flipped)
   {
      g.setClip(partitionX, partitionY, partitionW, partitionH);
      g.clipRect(x, y, frameRects[(frame << 2) + 2], frameRects[(frame << 2) + 3]);
      g.drawImage(image, x - frameRects[frame << 2], y - frameRects[(frame << 2) + 1], Graphics.TOP | Graphics.LEFT);
   }

   final byte getTileWidth(int frame)
   {
      return (byte) frameRects[(frame << 2) + 2];
   }

   final byte getTileHeight(int frame)
   {
      return (byte) frameRects[(frame << 2) + 3];
   }
}
