/*
 * Checks that the select press skips the splash, so the main menu comes up within nine seconds
 * with five root entries and the strings[1] label current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
   @Test
   public void loadingThenSplashThenSelectBringsTheMainMenu() throws Exception
   {
      long start = System.currentTimeMillis();
      Game game = Game.start("memory");
      assertTrue("the splash is skipped by select", System.currentTimeMillis() - start < 9000);
      assertEquals(5, game.canvas.mainMenu.root.children.size());
      assertEquals(game.canvas.strings[1], game.canvas.mainMenu.current.label);
   }
}
