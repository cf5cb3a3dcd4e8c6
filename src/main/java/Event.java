/**
 * One entry of the game loop's queue: its kind and the data that goes with it.
 */
final class Event
{
   int kind;
   Object data;

   Event(int kind, Object data)
   {
      this.kind = kind;
      this.data = data;
   }
}
