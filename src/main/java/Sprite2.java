import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, numbered row by row. draw shows the current frame with its top-left
 * corner at drawX, drawY, inside the bounds set by setBounds.
 */
final class Sprite2
{
   final Image image;
   final int columns;
   final int width;
   final int height;
   int frame;
   int drawX;
   int drawY;
   int boundsX;
   int boundsY;
   int boundsW;
   int boundsH;

   Sprite2(Image image, int columns, int rows)
   {
      this.image = image;
      this.columns = columns;
      width = image.getWidth() / columns;
      height = image.getHeight() / rows;
   }

   final void setBounds(int x, int y, int w, int h)
   {
      boundsX = x;
      boundsY = y;
      boundsW = w;
      boundsH = h;
   }

   final void draw(Graphics g)
   {
      g.setClip(boundsX, boundsY, boundsW, boundsH);
      g.clipRect(drawX, drawY, width, height);
      g.drawImage(image, drawX - (frame % columns) * width, drawY - (frame / columns) * height, Graphics.TOP | Graphics.LEFT);
   }
}
