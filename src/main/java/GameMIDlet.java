import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host creates this MIDlet, which shows the one GameCanvas and runs its game loop
 * in a thread of its own.
 */
public final class GameMIDlet extends MIDlet
{
   /** The game loop runs while this is set */
   boolean running;
   GameCanvas canvas;

   protected void startApp()
   {
      if (canvas != null)
      {
         return;
      }

      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      running = true;
      new Thread(canvas).start();
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp(boolean unconditional)
   {
      running = false;
   }

   /** Called by the game loop on the shutdown event, after which the loop returns. */
   final void quit()
   {
      destroyApp(true);
      notifyDestroyed();
   }
}
