import javax.microedition.lcdui.Graphics;

/**
 * A choice among size entries for the dialog screen: up and down move it, back returns to the
 * menu.
 */
final class Controller
{
   final GameCanvas owner;
   final int size;
   int selected;

   Controller(GameCanvas owner, int size)
   {
      this.owner = owner;
      this.size = size;
   }

   final void handleKey(int keyCode)
   {
      if (keyCode == -1 || keyCode == GameCanvas.KEY_NUM2)
      {
         selected = (selected + size - 1) % size;
      }

      if (keyCode == -2 || keyCode == GameCanvas.KEY_NUM8)
      {
         selected = (selected + 1) % size;
      }
   }

   final void back()
   {
      owner.setState(GameCanvas.STATE_MENU);
   }

   final void draw(Graphics g, int x, int y)
   {
      owner.drawText(g, "< " + (selected + 1) + " / " + size + " >", x, y, Graphics.HCENTER | Graphics.TOP);
   }
}
