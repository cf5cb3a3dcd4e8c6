import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The hero. worldX and worldY (16.16) are the centre of its sprite; the collision box around
 * them is boxHalfW by boxHalfH. Level creates it, moves the camera with it and calls back
 * checkOnLadder and touchObject from updateEntities.
 */
final class Player
{
   /** pixels a second, 16.16 */
   static final int WALK_SPEED = 40 << 16;
   static final int CLIMB_SPEED = 30 << 16;
   static final int JUMP_SPEED = 140 << 16;
   static final int MAX_FALL_SPEED = 160 << 16;
   static final int WATER_FALL_SPEED = 30 << 16;
   /** pixels a second per second, 16.16 */
   static final int GRAVITY = 400 << 16;
   static final int MANA_MAX = 10000;
   static final int MANA_PER_SECOND = 2500;
   static final int ATTACK_COST = 2000;

   final Level level;
   /** The map start, whole pixels */
   Sprite anchor;
   int worldX;
   int worldY;
   int spriteHalfW;
   int spriteHalfH;
   int boxW;
   int boxH;
   int boxHalfW;
   int boxHalfH;
   final Actor body;
   /** 0 normal, 1 attacking, 2 hurt, -1 dying, -66 dead */
   int state;
   int facing = 1;
   int mana = MANA_MAX;
   byte score;
   boolean hasKey;
   boolean hasBadge;
   /** in the air */
   boolean airborne;
   /** climbing: floors don't stop it */
   boolean climbing;
   boolean onLadder;
   boolean inWater;
   /** vertical speed, 16.16 pixels a second */
   int speedY;
   /** the position at the start of the frame */
   int previousX;
   int previousY;
   /** lowest edge of the ladders touched in the last frame */
   int ladderBottom;

   Player(Level level)
   {
      this.level = level;
      body = new Actor(0, 0);
      body.health = 100;
   }

   final void update(int cycle)
   {
      GameCanvas game = level.game;
      previousX = worldX;
      previousY = worldY;
      boolean walking = false;

      if (state >= 0)
      {
         if (game.leftHeld || game.rightHeld)
         {
            facing = game.leftHeld ? -1 : 1;
            walking = true;
            worldX += facing * step(inWater ? WALK_SPEED >> 1 : WALK_SPEED, cycle);
         }
      }

      climbing = false;

      if (onLadder && speedY >= 0)
      {
         speedY = 0;

         if (state >= 0 && (game.upHeld || game.downHeld))
         {
            climbing = true;
            worldY += (game.upHeld ? -1 : 1) * step(CLIMB_SPEED, cycle);
         }
      }
      else
      {
         speedY = Math.min(speedY + step(GRAVITY, cycle), inWater ? WATER_FALL_SPEED : MAX_FALL_SPEED);
         worldY += step(speedY, cycle);
      }

      mana = Math.min(MANA_MAX, mana + step(MANA_PER_SECOND, cycle));
      body.update(cycle);

      if (state == 0)
      {
         int first = facing == -1 ? 0 : 5;

         if (walking && !airborne)
         {
            pose(first + 1, 4, 10 << 16, Actor.PLAY_LOOP);
         }
         else
         {
            pose(first, 0, 0, Actor.PLAY_ONCE);
         }
      }
      else if (body.finished)
      {
         if (state == -1)
         {
            state = -66;
            game.setSubState(GameCanvas.SUBSTATE_GAMEOVER);
         }
         else
         {
            state = 0;
         }
      }

      airborne = true;
      onLadder = false;
      inWater = false;
      ladderBottom = Integer.MIN_VALUE;
      level.updateEntities(cycle);

      if (onLadder)
      {
         airborne = false;

         // a climb down ends at the foot of the ladder
         if (climbing && (worldY >> 16) + boxHalfH > ladderBottom)
         {
            worldY = ladderBottom - boxHalfH << 16;
         }
      }
   }

   private static int step(int speed, int cycle)
   {
      return (int) (((long) speed * cycle) >> 16);
   }

   private void pose(int first, int count, int rate, int mode)
   {
      if (body.animFirst != first || body.animCount != count)
      {
         body.setAnim(first, count, rate, mode);
      }
   }

   /** A ladder (type 2) or water (type 3) box, centre and half sizes in pixels. */
   final void checkOnLadder(int centreX, int centreY, int halfW, int halfH, int cycle, int type)
   {
      if (type == 2)
      {
         onLadder = true;
         ladderBottom = Math.max(ladderBottom, centreY + halfH);
      }

      if (type == 3)
      {
         inWater = true;
      }
   }

   /**
    * A solid box, centre and half sizes in pixels: the player is pushed back out on the side it
    * came from; landing on top ends a fall, and a player that was inside already goes on top.
    * Holding the key opens a closed door there.
    */
   final void touchObject(int centreX, int centreY, int halfW, int halfH, int cycle)
   {
      if (hasKey && isDoor(centreX, centreY, halfW, halfH))
      {
         openDoor(centreX);
      }

      if ((previousY >> 16) - boxHalfH >= centreY + halfH)
      {
         worldY = centreY + halfH + boxHalfH << 16;
         speedY = Math.max(speedY, 0);
      }
      else if ((previousY >> 16) + boxHalfH > centreY - halfH && (previousX >> 16) + boxHalfW <= centreX - halfW)
      {
         worldX = centreX - halfW - boxHalfW << 16;
      }
      else if ((previousY >> 16) + boxHalfH > centreY - halfH && (previousX >> 16) - boxHalfW >= centreX + halfW)
      {
         worldX = centreX + halfW + boxHalfW << 16;
      }
      else
      {
         worldY = centreY - halfH - boxHalfH << 16;
         speedY = Math.min(speedY, 0);
         airborne = false;
      }
   }

   /** Whether the box is a door tile (type 6) of the level. */
   private boolean isDoor(int centreX, int centreY, int halfW, int halfH)
   {
      for (int i = level.firstTile; i < level.tileCount; i++)
      {
         if (level.tileTypes[i] == 6
                 && level.tileX[i] * level.tileSize + (level.tileset.getTileWidth(level.tileFrames[i]) >> 1) == centreX
                 && level.tileY[i] * level.tileSize + (level.tileset.getTileHeight(level.tileFrames[i]) >> 1) == centreY)
         {
            return true;
         }
      }

      return false;
   }

   /** Opens the closed prop nearest to x and uses the key up. */
   private void openDoor(int x)
   {
      Sprite nearest = null;

      for (int i = 0; i < level.props.length; i++)
      {
         Sprite prop = level.props[i];

         if (prop.active && prop.frame == 0
                 && (nearest == null || Math.abs((prop.posX >> 16) - x) < Math.abs((nearest.posX >> 16) - x)))
         {
            nearest = prop;
         }
      }

      if (nearest != null)
      {
         nearest.frame = 1;
         hasKey = false;
      }
   }

   final void handleKey(int keyCode)
   {
      if (state < 0)
      {
         return;
      }

      if ((keyCode == -1 || keyCode == Canvas.KEY_NUM2) && !airborne && !onLadder)
      {
         speedY = -JUMP_SPEED;
         airborne = true;
      }

      if ((keyCode == -5 || keyCode == Canvas.KEY_NUM5) && state == 0 && mana >= ATTACK_COST)
      {
         mana -= ATTACK_COST;
         state = 1;
         body.setAnim(facing == -1 ? 0 : 2, 2, 4 << 16, Actor.PLAY_ONCE);
      }
   }

   /** Health += delta, kept in 0..100; at 0 the player dies. */
   final void applyDelta(byte delta)
   {
      if (state < 0)
      {
         return;
      }

      body.health = Math.max(0, Math.min(100, body.health + delta));

      if (body.health == 0)
      {
         state = -1;
         body.setAnim(facing == -1 ? 0 : 3, 3, 5 << 16, Actor.PLAY_ONCE);
      }
   }

   /** Hit by the enemy or hazard of that kind: a short hurt reaction, never while dying. */
   final void setAction(int kind)
   {
      if (state < 0)
      {
         return;
      }

      state = 2;
      body.setAnim(facing == -1 ? 0 : 3, 2, 10 << 16, Actor.PLAY_ONCE);
   }

   final void paint(Graphics g, int cameraX, int cameraY)
   {
      GameCanvas game = level.game;
      Sprite2 sprite = state == 0 ? game.redSprite : state == 1 ? game.redFlashSprite : game.redDownSprite;
      sprite.frame = body.frame;
      sprite.drawX = (worldX >> 16) - cameraX - (sprite.width >> 1);
      sprite.drawY = (worldY >> 16) - cameraY - (sprite.height >> 1);
      sprite.draw(g);
   }
}
