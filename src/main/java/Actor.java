/**
 * A moving, animated entity. pos moves toward target at speed (16.16 pixels a second); the
 * animation shows frames first .. first + count - 1 at rate frames a second (16.16).
 */
final class Actor
{
   /**
    * PLAY_ONCE stops on the last frame when the run ends; PLAY_LOOP starts over from first.
    */
   static final int PLAY_ONCE = 0;
   static final int PLAY_LOOP = 1;

   Sprite pos;
   Sprite target;
   Sprite origin;
   int speed;
   int dir;
   byte state;
   int timer;
   int kind;
   int typeIndex;
   int health;
   int frame;
   boolean finished;
   boolean landed;
   boolean active;
   boolean reset;

   int animFirst;
   int animCount;
   int animRate;
   int animMode;
   /** frames advanced since setAnim, 16.16 */
   int animTime;

   Actor(int x, int y)
   {
      pos = new Sprite(x, y);
      target = new Sprite(x, y);
      origin = new Sprite(x, y);
   }

   /** count 0 shows first alone. */
   final void setAnim(int first, int count, int rate, int mode)
   {
      animFirst = first;
      animCount = count;
      animRate = rate;
      animMode = mode;
      animTime = 0;
      frame = first;
      finished = false;
   }

   /** cycle is the step in seconds, 16.16. */
   final void update(int cycle)
   {
      // The long product keeps speed times cycle from overflowing: speed 40 << 16 and cycle 6553
      // (about 0.1 s) give 40 * 6553 = 262120, just under 4 pixels.
      int step = (int) (((long) speed * cycle) >> 16);
      pos.posX = approach(pos.posX, target.posX, step);
      pos.posY = approach(pos.posY, target.posY, step);

      if (pos.posX == target.posX && pos.posY == target.posY)
      {
         // update never clears reset.
         reset = true;
      }

      if (animCount > 0 && animRate > 0)
      {
         animTime += (int) (((long) animRate * cycle) >> 16);
         int index = animTime >> 16;

         if (index >= animCount)
         {
            // In loop mode finished is also set at each wrap; only setAnim clears it.
            finished = true;

            if (animMode == PLAY_ONCE)
            {
               index = animCount - 1;
               animTime = index << 16;
            }
            else
            {
               index %= animCount;
               // Drops whole cycles and keeps the fraction: count 4 and animTime 5.5 << 16 give
               // index 1 and animTime 1.5 << 16.
               animTime -= (animTime >> 16) / animCount * animCount << 16;
            }
         }

         frame = animFirst + index;
      }
   }

   /**
    * Moves value by step toward goal without passing it; a step of 0, or value equal to goal,
    * leaves it unchanged.
    */
   private static int approach(int value, int goal, int step)
   {
      if (value < goal)
      {
         return Math.min(value + step, goal);
      }

      return Math.max(value - step, goal);
   }
}
