/*
 * Tests the main menu, help, about, sound and exit screens, and text wrapping, by driving the
 * MIDlet through Game and reading the canvas's menu nodes, state, scroll position and text line
 * counts. The sound test replaces two SoundManager slots with recording players to see what is
 * started and stopped. It also restarts the MIDlet on a file record store to show the sound
 * setting is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
   @BeforeClass
   public static void ownRecordStores() throws Exception
   {
      // MicroEmulator keeps file record stores under user.home.
      File home = Files.createTempDirectory("records").toFile();
      // Record stores left by earlier runs would change the sound setting a file-store test starts
      // with, so each run gets an empty home.
      System.setProperty("user.home", home.getPath());
   }

   static String selected(Game game)
   {
      // The label of the menu node the cursor is on.
      return game.canvas.mainMenu.current.label;
   }

   @Test
   public void upAndDownWrapAndSoftKeysGoInAndBack() throws Exception
   {
      Game game = Game.start("memory");
      String[] s = game.canvas.strings;
      // Up from the first entry wraps to the last one, s[6], and down wraps back to s[1]; digit 8
      // also moves down.
      game.press(-1);
      assertEquals(s[6], selected(game));
      game.press(-2);
      assertEquals(s[1], selected(game));
      game.press(Game.KEY_DOWN_DIGIT);
      assertEquals(s[2], selected(game));
      // back at the top level does nothing
      game.press(-7);
      assertEquals(s[2], selected(game));
      // -6 goes into the selected entry's submenu, whose first child is s[7]; -7 goes back with
      // s[2] selected again.
      game.press(-6);
      assertEquals(s[7], selected(game));
      game.press(-7);
      assertEquals(s[2], selected(game));
      game.press(Game.KEY_UP_DIGIT);
      assertEquals(s[1], selected(game));

      // the sixth entry of a submenu, selected, is shown whole with its highlight
      MenuNode exit = (MenuNode) game.canvas.mainMenu.root.children.elementAt(4);

      for (int i = 0; i < 4; i++)
      {
         // Exit is the fifth top-level entry; four more children make its sixth entry reachable.
         exit.addChild(0, -1, s[11]);
      }

      // Up wraps to Exit, -6 enters it, and five downs reach the sixth child.
      game.press(-1);
      game.press(-6);

      for (int i = 0; i < 5; i++)
      {
         game.press(-2);
      }

      assertTrue(exit.children.elementAt(5) == game.canvas.mainMenu.current);
      game.frames(1);
      int highlight = 0;

      // Counts the rows of the highlight colour down the column at x 80; the expected 16 means the
      // bar is drawn whole.
      for (int y = 22; y < 122; y++)
      {
         if (StageTest.pixel(game, 80, y) == 0x5A3C8C)
         {
            highlight++;
         }
      }

      assertEquals(16, highlight);
   }

   @Test
   public void helpScrollsWhileDownOrUpIsHeldAndStartsAtTheTopAgain() throws Exception
   {
      Game game = Game.start("memory");
      // Two downs from s[1] reach the entry that opens help.
      game.press(-2);
      game.press(-2);
      game.press(-5);
      assertEquals(GameCanvas.STATE_HELP, game.canvas.state);
      int lines = game.canvas.textLines[0];
      // Each help line takes 14 pixels, so the text must be taller than the clip for scrolling to
      // be tested.
      assertTrue("help is taller than its box", lines * 14 > game.canvas.clipHeight);
      game.canvas.keyPressed(-2);
      // lines * 2 + 4 frames are enough to reach the end, where scrollY stops at clipHeight -
      // lines * 14, a negative value.
      game.frames(lines * 2 + 4);
      assertEquals("scrolled to the end", game.canvas.clipHeight - lines * 14, game.canvas.scrollY);
      game.canvas.keyReleased(-2);
      game.canvas.keyPressed(-1);
      game.frames(3);
      game.canvas.keyReleased(-1);
      game.frames(1);
      int back = game.canvas.scrollY;
      // Three frames of up scroll back only part of the way, so scrollY lies strictly between the
      // end and 0.
      assertTrue(back > game.canvas.clipHeight - lines * 14 && back < 0);
      game.press(-7);
      assertEquals(GameCanvas.STATE_MENU, game.canvas.state);
      // Digit 5 selects like -5, and help opens again at scrollY 0.
      game.press(Game.KEY_SELECT_DIGIT);
      assertEquals(GameCanvas.STATE_HELP, game.canvas.state);
      assertEquals(0, game.canvas.scrollY);
   }

   @Test
   public void aboutShowsTheMidletVersion() throws Exception
   {
      Game game = Game.start("memory");
      // Two ups from s[1], wrapping through the last entry, reach the one that opens About.
      game.press(-1);
      game.press(-1);
      game.press(-5);
      assertEquals(GameCanvas.STATE_ABOUT, game.canvas.state);
      assertTrue(game.canvas.strings[21].indexOf("Version 1.0.0") >= 0);
   }

   /** Records what the game asks of a sound. */
   static final class RecordingPlayer implements Player
   {
      /**
       * Starts as prefetched, as SoundManager.load leaves its players; start and stop move it
       * between STARTED and PREFETCHED.
       */
      int state = PREFETCHED;
      int loopCount = 1;
      int starts;

      public void start() { state = STARTED; starts++; }
      public void stop() { state = PREFETCHED; }
      public void setLoopCount(int count) { loopCount = count; }
      public int getState() { return state; }
      public void realize() { }
      public void prefetch() { }
      public void deallocate() { }
      public void close() { }
      public long setMediaTime(long time) { return 0; }
      public long getMediaTime() { return 0; }
      public long getDuration() { return 0; }
      public String getContentType() { return "audio/ott"; }
      public void addPlayerListener(PlayerListener listener) { }
      public void removePlayerListener(PlayerListener listener) { }
      public javax.microedition.media.Control[] getControls() { return null; }
      public javax.microedition.media.Control getControl(String type) { return null; }
   }

   @Test
   public void soundCyclesPlaysMusicOnlyWhenOnAndSurvivesARestart() throws Exception
   {
      // The file store keeps the saved setting after quit, so the second start can read it back.
      Game game = Game.start("file");
      RecordingPlayer music = new RecordingPlayer();
      RecordingPlayer effect = new RecordingPlayer();
      // SoundManager.play checks only for null, so these players receive every loop count, start
      // and stop the game asks for.
      game.canvas.sound.players[0] = music;
      game.canvas.sound.players[1] = effect;
      // Down to the sound entry, then -5 into its submenu, whose first child s[7] is the current
      // setting.
      game.press(-2);
      game.press(-5);
      String[] s = game.canvas.strings;
      assertEquals(s[7], selected(game));
      // off plays nothing
      game.canvas.playSoundEffect(GameCanvas.SOUND_2);
      assertEquals(0, effect.starts);
      // Each -5 on the setting moves to the next value: s[8] plays effects but not music.
      game.press(-5);
      assertEquals(s[8], selected(game));
      assertEquals(0, music.starts);
      game.canvas.playSoundEffect(GameCanvas.SOUND_2);
      assertEquals(1, effect.starts);
      game.press(-5);
      assertEquals(s[9], selected(game));
      assertEquals(Player.STARTED, music.state);
      // s[9] starts the music with loop count -1, which loops it forever.
      assertEquals(-1, music.loopCount);
      // an effect does not cut the music, which has the higher priority
      game.canvas.playSoundEffect(GameCanvas.SOUND_2);
      // play returns before stopping anything, because the music's slot has the higher priority
      // and is STARTED, so starts stays 1.
      assertEquals(1, effect.starts);
      assertEquals(Player.STARTED, music.state);
      game.press(-5);
      assertEquals(s[7], selected(game));
      // Off stops the music, which puts it back in PREFETCHED.
      assertEquals(Player.PREFETCHED, music.state);
      // Leaves the setting at effects, 1, before quitting.
      game.press(-5);
      assertEquals(s[8], selected(game));
      game.quit();

      game = Game.start("file");
      // The restarted MIDlet reads the setting back from the file store as 1.
      assertEquals(1, game.canvas.sound.setting);
      game.press(-2);
      game.press(-5);
      assertEquals(s[8], selected(game));
   }

   @Test
   public void exitNoReturnsToExitAndYesEndsTheMidlet() throws Exception
   {
      Game game = Game.start("memory");
      // Up to Exit, into it, down to its second entry, and select it: the menu returns to Exit.
      game.press(-1);
      game.press(-5);
      game.press(-2);
      game.press(-5);
      assertEquals(game.canvas.strings[6], selected(game));
      assertTrue(game.midlet.running);
      // -5 enters Exit again and -5 on its first entry ends the MIDlet.
      game.press(-5);
      game.press(-5);
      assertFalse(game.midlet.running);
      // The test expects the host to hold no context for an ended MIDlet.
      assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(game.midlet));
   }

   @Test
   public void wrappedTextBreaksAtCaretsAndAtTheBoxWidth() throws Exception
   {
      Game game = Game.start("memory");
      Graphics g = Image.createImage(128, 128).getGraphics();
      // The clip is 60 pixels wide, and drawWrappedText wraps to that width.
      g.setClip(0, 0, 60, 128);
      String word = "word";
      int perLine = 0;
      String line = word;

      // Builds the longest run of "word"s that fits in 60 pixels with this font.
      while (g.getFont().stringWidth(line + " " + word) <= 60)
      {
         line += " " + word;
         perLine++;
      }

      // The test expects carets to break the text into three lines.
      game.canvas.drawWrappedText(g, "a^b^^c", 0, Graphics.TOP | Graphics.LEFT, false, false);
      assertEquals(3, game.canvas.textLines[0]);
      // One word more than fits makes two lines, and textLines[2] is expected to hold the first
      // line's character count.
      game.canvas.drawWrappedText(g, line + " " + word, 0, Graphics.TOP | Graphics.LEFT, false, false);
      assertEquals(2, game.canvas.textLines[0]);
      assertEquals(line.length(), game.canvas.textLines[2]);
   }
}
