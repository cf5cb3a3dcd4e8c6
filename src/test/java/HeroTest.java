/*
 * Plays stage 1 through Game, which starts the MIDlet headless, sends keys and waits in frames of
 * 100 ms of sleep each. It then reads the Player's fields to check walking, jumping, walls,
 * ladders, water, attacks, health, the door and painting. Steps that set fields or call
 * updateLevel or handleKeyPress directly hold the canvas's lock, as Game.place does. Each test
 * starts a new Game, which quits the previous MIDlet first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero on stage 1 (src/main/resources/lvl1.map): the floor's top is at y 120, where a
 * standing hero's centre is at 109; a ladder at x 112..120 reaches from the floor through a
 * platform whose top is at 72; water at x 416..464; a locked door at x 496..504.
 */
public class HeroTest
{
   static final int STANDING = 109;

   /**
    * Whole pixels from 16.16 by an arithmetic shift, which rounds down.
    */
   static int x(Player player)
   {
      return player.worldX >> 16;
   }

   static int y(Player player)
   {
      return player.worldY >> 16;
   }

   @Test
   public void walksTurnsJumpsAndIsStoppedByWalls() throws Exception
   {
      Game game = Game.start("memory");
      final Player hero = game.newGame();
      assertEquals(STANDING, y(hero));
      int start = x(hero);
      // The test expects key -4 to walk right, so facing becomes 1.
      game.hold(-4, 4);
      assertEquals(1, hero.facing);
      assertTrue(x(hero) > start + 8);
      start = x(hero);
      // Player.handleKey turns -1 into a jump only while the hero is on the ground and off any
      // ladder.
      game.canvas.keyPressed(-1);
      game.frames(2);
      assertTrue(hero.airborne);
      assertTrue(y(hero) < STANDING - 8);
      game.canvas.keyReleased(-1);
      // Rise and fall take 2 * 140 / 400 = 0.7 s, so 12 frames (1.25 s of sleep) leave time to
      // land.
      game.frames(12);
      assertFalse(hero.airborne);
      assertEquals(STANDING, y(hero));
      // the wall at x 0..8
      game.canvas.keyPressed(-3);
      game.waitFor("the wall", new Game.Condition()
      {
         boolean holds()
         {
            // touchObject pushes a hero coming from the right to centreX + halfW + boxHalfW, which
            // here is 8 + boxHalfW.
            return x(hero) <= 8 + hero.boxHalfW;
         }
      });
      // Keeping left held a while longer shows the wall keeps the hero there.
      game.frames(3);
      game.canvas.keyReleased(-3);
      assertEquals(-1, hero.facing);
      assertEquals(8 + hero.boxHalfW, x(hero));
      assertEquals(STANDING, y(hero));
   }

   @Test
   public void climbsALadderThroughAFloorAndWalksSlowlyInWater() throws Exception
   {
      Game game = Game.start("memory");
      final Player hero = game.newGame();
      // x 116 lies inside the ladder's 112..120, so checkOnLadder sets onLadder during the next
      // frame's updateEntities.
      game.place(116, STANDING);
      game.frames(1);
      assertTrue(hero.onLadder);
      // Holding -1 climbs; the jump is refused while onLadder is set.
      game.holdUntil(-1, "the top of the ladder", new Game.Condition()
      {
         boolean holds()
         {
            return y(hero) + hero.boxHalfH < 72;
         }
      });
      game.holdUntil(-4, "the platform", new Game.Condition()
      {
         boolean holds()
         {
            return !hero.onLadder && !hero.airborne;
         }
      });
      // Landing on top of a box sets worldY to its top minus boxHalfH.
      assertEquals(72 - hero.boxHalfH, y(hero));
      // back onto the ladder, and down through the platform to its foot
      game.holdUntil(-3, "the ladder", new Game.Condition()
      {
         boolean holds()
         {
            return hero.onLadder;
         }
      });
      // Down climbs with climbing set. At the ladder's foot, Player.update clamps worldY so the
      // feet sit on ladderBottom.
      game.canvas.keyPressed(-2);
      game.frames(2);
      assertTrue(hero.climbing);
      game.waitFor("the foot of the ladder", new Game.Condition()
      {
         boolean holds()
         {
            return y(hero) == STANDING;
         }
      });
      game.canvas.keyReleased(-2);

      game.place(420, STANDING);
      game.frames(2);
      assertTrue(hero.inWater);
      // 6553 is about 0.1 s in 16.16. Walking in water uses WALK_SPEED >> 1, so one step is 20 *
      // 6553 = 131060 against 262120 on land, exactly half.
      synchronized (game.canvas)
      {
         game.canvas.rightHeld = true;
         int before = hero.worldX;
         game.canvas.updateLevel(6553);
         int inWater = hero.worldX - before;
         // update reads inWater from the last frame, so the first call on dry ground still walks
         // slowly and refreshes the flag; only the second call is measured.
         game.place(300, STANDING);
         game.canvas.updateLevel(6553);
         before = hero.worldX;
         game.canvas.updateLevel(6553);
         game.canvas.rightHeld = false;
         assertEquals(hero.worldX - before, inWater * 2);
      }
   }

   @Test
   public void attacksSpendManaThatRefillsAndHitAFacedEnemy() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      // The attack costs ATTACK_COST and sets state 1. Its two frames at 4 a second last 0.5 s,
      // after which body.finished returns state to 0 while mana refills at 2500 a second.
      game.press(-5);
      assertEquals(1, hero.state);
      int spent = hero.mana;
      assertTrue(spent < Player.MANA_MAX);
      game.frames(5);
      assertEquals(0, hero.state);
      assertTrue("refilled", hero.mana > spent);
      // 1500 mana is below the 2000 cost, so the press leaves state at 0.
      hero.mana = Player.ATTACK_COST - 500;
      game.press(-5);
      assertEquals(0, hero.state);

      // an enemy just in front of the hero, landed and walking
      Actor enemy = game.canvas.level.enemies[0];
      synchronized (game.canvas)
      {
         hero.mana = Player.MANA_MAX;
         game.canvas.handleKeyPress(-5);
         enemy.landed = true;
         enemy.state = 0;
         enemy.dir = -1;
         enemy.speed = 0;
         // The enemy stands still 3 pixels in front of the hero, so the attack set up in the same
         // lock reaches it.
         enemy.pos.posX = enemy.target.posX = (x(hero) + 3) << 16;
         enemy.pos.posY = enemy.target.posY = (120 - 14) << 16;
      }
      game.frames(1);
      assertEquals(2, enemy.state);
      assertEquals(50 - 30, enemy.health);
   }

   @Test
   public void healthStaysWithinItsRangeHurtPassesAndDeathShowsGameOver() throws Exception
   {
      Game game = Game.start("memory");
      final Player hero = game.newGame();
      synchronized (game.canvas)
      {
         // Health is clamped to 0..100, so adding 50 to 100 leaves 100.
         hero.applyDelta((byte) 50);
         assertEquals(100, hero.body.health);
         hero.applyDelta((byte) -30);
         hero.setAction(53);
         assertEquals(70, hero.body.health);
         assertEquals(2, hero.state);
      }
      // The hurt animation runs two frames at 10 a second, 0.2 s, well inside six frames.
      game.frames(6);
      assertEquals(0, hero.state);
      synchronized (game.canvas)
      {
         // 70 - 100 is clamped to 0, which starts dying with state -1.
         hero.applyDelta((byte) -100);
         assertEquals(0, hero.body.health);
         assertEquals(-1, hero.state);
         // While dying, setAction and applyDelta return at once, so neither state nor health
         // changes.
         hero.setAction(53);
         hero.applyDelta((byte) 25);
         assertEquals(-1, hero.state);
         assertEquals(0, hero.body.health);
      }
      // The death animation runs three frames at 5 a second, 0.6 s; then Player.update sets -66
      // and the game-over sub-state.
      game.waitFor("the end of the fall", new Game.Condition()
      {
         boolean holds()
         {
            return hero.state == -66;
         }
      });
      assertEquals(GameCanvas.SUBSTATE_GAMEOVER, game.canvas.subState);
      game.press(-5);
      assertEquals(GameCanvas.STATE_MENU, game.canvas.state);
   }

   @Test
   public void theKeyOpensTheDoorOnceAndIsUsedUp() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      game.place(470, STANDING);
      game.hold(-4, 10);
      // Walking right from 470, touchObject stops the hero with its right box edge on the door's
      // left edge, 496.
      assertEquals("the closed door stops the hero", 496 - hero.boxHalfW, x(hero));
      Sprite door = game.canvas.level.props[0];
      assertEquals(0, door.frame);

      // With the key, touchObject finds the door tile through isDoor, and openDoor sets the
      // nearest closed prop's frame to 1 and uses up the key.
      hero.hasKey = true;
      game.hold(-4, 4);
      assertEquals(1, door.frame);
      assertFalse(hero.hasKey);
      game.hold(-4, 6);
      assertTrue("through the open door", x(hero) > 504);
   }

   @Test
   public void paintDrawsThePoseOfTheStateAroundTheHero() throws Exception
   {
      Game game = Game.start("memory");
      Player hero = game.newGame();
      game.frames(1);
      // Player.paint centres the sprite on worldX, worldY less the camera, so this is the sprite's
      // middle on the screen.
      int cx = x(hero) - game.canvas.level.cameraX;
      int cy = y(hero) - game.canvas.level.cameraY;
      int[] pixel = new int[1];
      game.screen.getRGB(pixel, 0, 1, cx, cy, 1, 1);
      // The mask drops the alpha byte of the ARGB pixel.
      assertEquals(0xE6966E, pixel[0] & 0xFFFFFF);
      // One pixel left of the sprite's half width lies outside the sprite.
      game.screen.getRGB(pixel, 0, 1, cx - hero.spriteHalfW - 1, cy, 1, 1);
      assertEquals(0x010101, pixel[0] & 0xFFFFFF);
      // State 1 makes paint use redFlashSprite, so the centre pixel changes colour.
      game.press(-5);
      game.screen.getRGB(pixel, 0, 1, cx, cy, 1, 1);
      assertEquals(0xFFC8A0, pixel[0] & 0xFFFFFF);
   }
}
