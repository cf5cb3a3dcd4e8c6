import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, in this process, and drives it as a player
 * would: keys go through the canvas's key callbacks, and the game loop runs in its own thread.
 * The headless host has no screen, so a thread of this class paints the canvas into an image of
 * 128 x 128 as a screen would.
 */
final class Game
{
   final GameMIDlet midlet;
   final GameCanvas canvas;
   final Image screen = Image.createImage(128, 128);

   private Game(GameMIDlet midlet)
   {
      this.midlet = midlet;
      this.canvas = midlet.canvas;
      Thread display = new Thread()
      {
         public void run()
         {
            while (Game.this.midlet.running)
            {
               canvas.paint(screen.getGraphics());

               try
               {
                  Thread.sleep(50);
               }
               catch (InterruptedException exception)
               {
                  return;
               }
            }
         }
      };
      display.setDaemon(true);
      display.start();
   }

   /** rms is "memory" or "file"; the MIDlet's properties come from the project's game.jad. */
   static Game start(String rms) throws Exception
   {
      Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "game.jad"});
      GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      Game game = new Game(midlet);
      game.waitForState(GameCanvas.STATE_SPLASH);
      game.press(-5);
      game.waitForState(GameCanvas.STATE_MENU);
      return game;
   }

   abstract static class Condition
   {
      abstract boolean holds();
   }

   void waitForState(final byte state) throws InterruptedException
   {
      waitFor("state " + state, new Condition()
      {
         boolean holds()
         {
            return canvas.state == state;
         }
      });
   }

   void waitFor(String what, Condition condition) throws InterruptedException
   {
      for (long end = System.currentTimeMillis() + 15000; !condition.holds();)
      {
         if (System.currentTimeMillis() > end)
         {
            throw new AssertionError("timed out waiting for " + what + " in state " + canvas.state + "/" + canvas.subState + " loaded " + canvas.loaded + " running " + midlet.running);
         }

         Thread.sleep(20);
      }
   }

   /** Presses and releases a key, then lets the game loop run two frames. */
   void press(int keyCode) throws InterruptedException
   {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      frames(2);
   }

   void frames(int count) throws InterruptedException
   {
      Thread.sleep(100 * count + 50);
   }
}
