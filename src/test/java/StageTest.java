/*
 * JUnit tests that drive a running game through the Game helper. Each test starts one in "memory"
 * mode, begins a new game, then changes the canvas, level, hero and enemies while holding
 * game.canvas's monitor, and afterwards waits a number of frames or for a Game.Condition before
 * asserting. The helpers stage, stand and walk switch stages and pose enemies, writing positions
 * and speeds in 16.16 fixed point, so x << 16 is x whole pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stages, from src/main/resources/lvl1.map .. lvl3.map: on every stage the floor's top is at
 * y 120 and a standing hero's centre at 109.
 */
public class StageTest
{
   static final int STANDING = 109;

   /**
    * Reads one pixel of the rendered screen as 0xRRGGBB.
    */
   static int pixel(Game game, int x, int y)
   {
      int[] rgb = new int[1];
      game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops the top byte, so the result can be compared with plain RGB constants such
      // as 0xDC1E1E.
      return rgb[0] & 0xFFFFFF;
   }

   /** Moves on to a stage the way advanceStage does. */
   static Player stage(final Game game, final int index) throws InterruptedException
   {
      // The old Level object is kept so the wait can tell a freshly built level from the current
      // one, even when the index is unchanged.
      final Level old = game.canvas.level;

      // The index and the sub-state are set under one lock, so the start sub-state always sees the
      // new index.
      synchronized (game.canvas)
      {
         game.canvas.levelIndex = index;
         game.canvas.setSubState(GameCanvas.SUBSTATE_START);
      }

      game.waitFor("stage " + index, new Game.Condition()
      {
         boolean holds()
         {
            return game.canvas.level != old && game.canvas.subState == GameCanvas.SUBSTATE_RUN;
         }
      });
      game.frames(2);
      // The player is read only after the load, because each Level carries its own player object.
      return game.canvas.level.player;
   }

   /** Puts an enemy, landed and standing, at x facing left, its sprite's bottom on the floor. */
   static void stand(Game game, Actor enemy, int x)
   {
      enemy.landed = true;
      enemy.state = 0;
      enemy.dir = -1;
      enemy.speed = 0;
      enemy.reset = false;
      // Position and target are set equal, so with speed 0 the enemy has nowhere to go until walk
      // moves the target.
      enemy.pos.posX = enemy.target.posX = x << 16;
      // Subtraction binds tighter than the shift, so this is (120 - height) << 16; for a sprite 14
      // px tall that is 106 << 16.
      enemy.pos.posY = enemy.target.posY = 120 - game.canvas.sprites[enemy.typeIndex][0].height << 16;
   }

   /** Stands an enemy at x as stand does, walking towards x to at 10 px a second. */
   static void walk(Game game, Actor enemy, int x, int to)
   {
      stand(game, enemy, x);
      enemy.target.posX = to << 16;
      // The doc comment's 10 px a second, in the same 16.16 form.
      enemy.speed = 10 << 16;
   }

   @Test
   public void newGameShowsStageOneWithItsHudAndBackground() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      assertEquals(1, game.canvas.levelIndex);
      assertEquals(1, game.canvas.level.levelId);
      assertEquals(100, hero.body.health);
      game.frames(1);
      assertEquals("health bar", 0xDC1E1E, pixel(game, 31, 2));
      assertEquals("mana bar", 0x285AE6, pixel(game, 42, 16));
      assertEquals("background", game.canvas.palette[1], pixel(game, 100, 90));
      // The key icon is only checked after another frame, once the HUD has been drawn with the new
      // flag.
      hero.hasKey = true;
      game.frames(1);
      assertEquals("key icon", 0xF0DC28, pixel(game, 34, 13));
   }

   @Test
   public void theExitLoadsStageTwoWithScoreHealthKeyAndSword() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      Level first = game.canvas.level;

      synchronized (game.canvas)
      {
         // Score 7 and health 60 differ from a new hero's values, so the asserts below prove they
         // were carried over rather than reset.
         hero.score = 7;
         hero.body.health = 60;
         hero.hasKey = true;
         hero.hasBadge = true;
         // the exit piece is the floor at x 600..608
         game.place(604, STANDING);
      }

      game.waitFor("stage 2", new Game.Condition()
      {
         boolean holds()
         {
            return game.canvas.level != first && game.canvas.subState == GameCanvas.SUBSTATE_RUN;
         }
      });
      assertEquals(2, game.canvas.levelIndex);
      assertEquals(2, game.canvas.level.levelId);
      Player next = game.canvas.level.player;
      assertEquals(7, next.score);
      assertEquals(60, next.body.health);
      assertTrue(next.hasKey);
      assertTrue(next.hasBadge);
   }

   @Test
   public void theBossFightsThroughItsPhasesHealsInItsFlamesAndItsLastDeathEndsTheGame() throws Exception
   {
      Game game = Game.start("memory");
      game.newGame();
      final Player hero = stage(game, 3);
      final Actor boss = game.canvas.level.enemies[0];
      assertEquals(53, boss.kind);

      // The boss's kind after each of the four phase changes. The loop below runs five times: four
      // kills that each advance a phase, and one last kill that ends the game.
      int[] kinds = {53, 54, 54, 55};

      for (int phase = 0; phase <= kinds.length; phase++)
      {
         synchronized (game.canvas)
         {
            // Each round refills the hero, stands the boss 3 px ahead of it with 10 health and
            // presses -5, so the single frame that follows lands a hit.
            game.place(100, STANDING);
            hero.facing = 1;
            hero.body.health = 100;
            hero.mana = Player.MANA_MAX;
            stand(game, boss, 103);
            boss.health = 10;
            game.canvas.handleKeyPress(-5);
         }

         game.frames(1);
         assertEquals(4, boss.state);

         // After the fifth kill no phase follows, so only the end screen remains to be checked.
         if (phase == kinds.length)
         {
            break;
         }

         final int next = phase + 1;
         game.waitFor("boss phase " + next, new Game.Condition()
         {
            boolean holds()
            {
               return game.canvas.level.bossPhase == next;
            }
         });
         assertEquals(kinds[phase], boss.kind);
         // Kind 55 comes back with 100 health and the others with 50; for example, after phase 3
         // kinds[3] is 55, so 100 is expected.
         assertEquals(kinds[phase] == 55 ? 100 : 50, boss.health);

         if (phase == 1)
         {
            // into the flame on the tile at x 144..152
            synchronized (game.canvas)
            {
               stand(game, boss, 140);
               boss.health = 20;
            }

            game.frames(1);
            // One frame in the flame takes the health from 20 to 100.
            assertEquals(100, boss.health);
         }
      }

      game.waitForSubState(GameCanvas.SUBSTATE_EXIT);
      // Index 4 lies past the three stages.
      assertEquals(4, game.canvas.levelIndex);
      game.press(-5);
      assertEquals(GameCanvas.STATE_MENU, game.canvas.state);
   }

   @Test
   public void pauseFreezesTheStageResumeGoesOnAndMenuLeavesIt() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      // -6 toggles pause, and holding -4 for 4 frames walks the hero; the position must not change
      // while paused, but must grow once resumed.
      game.press(-6);
      assertEquals(GameCanvas.SUBSTATE_PAUSED, game.canvas.subState);
      int x = hero.worldX;
      game.hold(-4, 4);
      assertEquals(x, hero.worldX);
      game.press(-6);
      assertEquals(GameCanvas.SUBSTATE_RUN, game.canvas.subState);
      game.hold(-4, 4);
      assertTrue(hero.worldX > x);
      Level played = game.canvas.level;
      // Pause first, then -7 leaves for the menu.
      game.press(-6);
      game.press(-7);
      assertEquals(GameCanvas.STATE_MENU, game.canvas.state);
      Player again = game.newGame();
      assertNotSame(played, game.canvas.level);
      assertEquals(1, game.canvas.levelIndex);
      // A new game builds a new Level and puts the hero back at the first stage's starting x.
      assertEquals(x, again.worldX);
   }

   @Test
   public void enemiesDropInAttackAndDieAndTurnAtTheirMarkers() throws Exception
   {
      Game game = Game.start("memory");
      final Player hero = game.newGame();
      final Actor enemy = game.canvas.level.enemies[0];
      // the enemy at x 231 drops in when the hero comes near, then attacks it
      game.place(250, STANDING);
      game.waitFor("the enemy's drop-in", new Game.Condition()
      {
         boolean holds()
         {
            return enemy.landed;
         }
      });
      game.waitFor("the enemy's attack", new Game.Condition()
      {
         boolean holds()
         {
            return hero.body.health < 100;
         }
      });

      // Two hits are needed. Before each one the hero, its mana and the enemy are reset, so the
      // earlier fight cannot change where the swing lands.
      for (int hit = 0; hit < 2; hit++)
      {
         synchronized (game.canvas)
         {
            game.place(250, STANDING);
            hero.facing = 1;
            hero.state = 0;
            hero.mana = Player.MANA_MAX;
            stand(game, enemy, 253);
            game.canvas.handleKeyPress(-5);
         }

         game.frames(3);
      }

      // Dying is the pair state 5 with active false.
      game.waitFor("the enemy's death", new Game.Condition()
      {
         boolean holds()
         {
            return enemy.state == 5 && !enemy.active;
         }
      });

      // the type 4 marker at x 224..228 turns an enemy walking left; the type 10 one at
      // x 344..348 lets it pass
      final Actor other = game.canvas.level.enemies[1];

      synchronized (game.canvas)
      {
         game.place(300, STANDING);
         walk(game, other, 336, 200);
      }

      // Walking left from 336 for two frames, the enemy keeps dir -1.
      game.frames(2);
      assertEquals(-1, other.dir);

      synchronized (game.canvas)
      {
         game.place(200, STANDING);
         // Starting at 222, just left of the type 4 marker, the enemy must turn to dir 1 within
         // one frame.
         walk(game, other, 222, 100);
      }

      game.frames(1);
      assertEquals(1, other.dir);

      // an enemy turning round to the hero behind it holds up none of the enemies after it
      game.press(-6);
      game.press(-7);
      game.newGame();
      final Actor turning = game.canvas.level.enemies[0];
      final Actor walking = game.canvas.level.enemies[1];

      synchronized (game.canvas)
      {
         game.place(300, STANDING);
         // The hero at 300 stands behind the left-facing enemy at 260. The walker starts at 340,
         // and one direct update, made under the lock, handles both enemies in the same step.
         stand(game, turning, 260);
         walk(game, walking, 340, 250);
         game.canvas.update(6553);
      }

      assertEquals(1, turning.dir);
      // The walker has moved left of 340, so the turn did not stop it.
      assertTrue(walking.pos.posX < 340 << 16);
   }

   @Test
   public void aStoneFallsOnceLandsAndHurtsTheHeroOnlyOnce() throws Exception
   {
      Game game = Game.start("memory");
      final Player hero = game.newGame();
      final Actor stone = game.canvas.level.dropsToAdd[0];
      assertEquals(30, stone.kind);
      // 70 px above the hero on the floor, where the camera stops at the map's bottom, it stays
      int top = stone.pos.posY;

      synchronized (game.canvas)
      {
         // STANDING - 70 is 39, so the stone sits 70 px above the hero's centre; two frames later
         // it must still be in state 0.
         stone.pos.posY = stone.target.posY = STANDING - 70 << 16;
         game.place(196, STANDING);
      }

      game.frames(2);
      assertEquals(0, stone.state);
      stone.pos.posY = stone.target.posY = top;
      // beneath the stone at x 192
      game.place(196, STANDING);
      game.waitFor("the hit", new Game.Condition()
      {
         boolean holds()
         {
            return hero.body.health < 100;
         }
      });
      game.waitFor("the stone's end", new Game.Condition()
      {
         boolean holds()
         {
            return stone.kind == -1;
         }
      });
      // Once the stone has ended, health is 100 - 20 = 80, meaning it hit exactly once.
      assertEquals(80, hero.body.health);

      // the stone of a new game, falling with nobody below, lands on the floor
      game.press(-6);
      game.press(-7);
      game.newGame();
      final Actor other = game.canvas.level.dropsToAdd[0];
      game.place(196, STANDING);
      game.waitFor("the fall", new Game.Condition()
      {
         boolean holds()
         {
            return other.state == 1;
         }
      });
      // The hero steps away from under the falling stone, so it reaches the floor instead.
      game.place(150, STANDING);
      game.waitFor("the landing", new Game.Condition()
      {
         boolean holds()
         {
            return other.state == 2;
         }
      });
      // The ints widen to the double overload of assertEquals, so the stone's bottom, y + 14, may
      // be off from the floor at 120 by up to 4 px.
      assertEquals(120, (other.pos.posY >> 16) + 14, 4);
   }

   @Test
   public void aTrapTurnsOnAndOffAndHurtsOnlyWhileOn() throws Exception
   {
      Game game = Game.start("memory");
      final Player hero = game.newGame();
      final Actor trap = game.canvas.level.dropsToAdd[1];
      assertEquals(32, trap.kind);
      game.place(330, STANDING);
      game.waitFor("the trap on", new Game.Condition()
      {
         boolean holds()
         {
            return trap.state == 1;
         }
      });
      game.waitFor("the trap off", new Game.Condition()
      {
         boolean holds()
         {
            return trap.state == 0;
         }
      });
      // inside the trap while it is off
      game.place(385, STANDING);
      game.frames(1);
      // Either the trap switched on during that frame, or the hero is still unhurt while standing
      // in it.
      assertTrue(trap.state == 1 || hero.body.health == 100);
      game.waitFor("a hurt", new Game.Condition()
      {
         boolean holds()
         {
            return hero.body.health < 100;
         }
      });
      assertEquals(1, trap.state);
   }

   @Test
   public void pickupsAreTakenAsTheRulesSay() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      Sprite[] pickups = game.canvas.level.pickups;
      // key at x 56, health at x 80, sword at x 152 on the platform
      synchronized (game.canvas)
      {
         hero.hasKey = true;
         game.place(62, STANDING);
      }

      game.frames(2);
      // A hero who already holds the key leaves it alone; frame 0 shows it untaken, and frame 5
      // shows it taken.
      assertEquals(0, pickups[0].frame);
      hero.hasKey = false;
      game.frames(2);
      assertTrue(hero.hasKey);
      assertEquals(5, pickups[0].frame);

      game.place(86, STANDING);
      game.frames(2);
      // At full health the pickup stays; at 50 it is used up (type -1) and gives 25, so health
      // becomes 75.
      assertEquals("health stays at 100", 21, pickups[1].type);
      hero.body.health = 50;
      game.frames(2);
      assertEquals(-1, pickups[1].type);
      assertEquals(75, hero.body.health);

      assertFalse(hero.hasBadge);
      // The hero's centre goes half its box above y 72, standing on the platform next to the sword
      // at 152.
      game.place(158, 72 - hero.boxHalfH);
      game.frames(2);
      assertTrue(hero.hasBadge);
   }
}
