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
   static final int KEY_UP_DIGIT = '2';
   static final int KEY_DOWN_DIGIT = '8';
   static final int KEY_SELECT_DIGIT = '5';

   static Game last;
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
      // The host runs one MIDlet at a time.
      if (last != null && last.midlet.running)
      {
         last.midlet.quit();
         last.frames(2);
      }

      final String[] arguments = {"--rms", rms, "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "game.jad"};
      // The host keeps a MIDlet's context per thread, so each start gets a thread of its own.
      Thread host = new Thread()
      {
         public void run()
         {
            Headless.main(arguments);
         }
      };
      host.start();
      host.join();
      GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      Game game = new Game(midlet);
      last = game;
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

   void waitForSubState(final byte subState) throws InterruptedException
   {
      waitFor("sub-state " + subState, new Condition()
      {
         boolean holds()
         {
            return canvas.subState == subState;
         }
      });
   }

   void waitFor(String what, Condition condition) throws InterruptedException
   {
      for (long end = System.currentTimeMillis() + 15000; !condition.holds();)
      {
         if (System.currentTimeMillis() > end)
         {
            throw new AssertionError("timed out waiting for " + what + " in state " + canvas.state + "/" + canvas.subState + " awaiting paint " + canvas.awaitingPaint + " running " + midlet.running);
         }

         Thread.sleep(20);
      }
   }

   /** New game from the main menu: stage 1 runs. */
   Player newGame() throws InterruptedException
   {
      press(-5);
      waitForSubState(GameCanvas.SUBSTATE_RUN);
      frames(2);
      return canvas.level.player;
   }

   /** Puts the hero's centre at x, y (pixels), falling no more. */
   void place(int x, int y)
   {
      synchronized (canvas)
      {
         Player player = canvas.level.player;
         player.worldX = x << 16;
         player.worldY = y << 16;
         player.speedY = 0;
         canvas.level.cameraX = x - 64;
      }
   }

   /** Holds a key for that many frames. */
   void hold(int keyCode, int count) throws InterruptedException
   {
      canvas.keyPressed(keyCode);
      frames(count);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   /** Holds a key until the condition holds. */
   void holdUntil(int keyCode, String what, Condition condition) throws InterruptedException
   {
      canvas.keyPressed(keyCode);
      waitFor(what, condition);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   /** Exit, Yes: the MIDlet ends. */
   void quit() throws InterruptedException
   {
      canvas.mainMenu.current = (MenuNode) ((MenuNode) canvas.mainMenu.root.children.elementAt(4)).children.elementAt(0);
      press(-5);
      waitFor("the end of the MIDlet", new Condition()
      {
         boolean holds()
         {
            return !midlet.running;
         }
      });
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
