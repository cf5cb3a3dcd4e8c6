/**
 * An entity of the map: its position (16.16 unless its user says whole pixels), type, kind,
 * frame and size, and whether it is active.
 */
final class Sprite
{
   int posX;
   int posY;
   int type;
   byte kind;
   int frame;
   int size;
   boolean active;

   Sprite()
   {
   }

   Sprite(int x, int y)
   {
      posX = x;
      posY = y;
   }
}
