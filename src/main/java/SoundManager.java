import java.io.InputStream;

/**
 * Plays the game's sounds over MMAPI, one at a time: each slot holds a prefetched player and its
 * priority. setting is the sound setting: 0 off, 1 effects, 2 music and effects.
 */
final class SoundManager
{
   int setting;
   final byte none;
   /** The slot playing, or none */
   byte current;
   final javax.microedition.media.Player[] players;
   final byte[] priorities;

   SoundManager(byte none, byte count)
   {
      this.none = none;
      current = none;
      players = new javax.microedition.media.Player[count];
      priorities = new byte[count];
   }

   /** Leaves the slot empty when the host can't create or prefetch the player. */
   final void load(byte id, String resource, String contentType, byte priority)
   {
      players[id] = null;
      priorities[id] = priority;

      try
      {
         InputStream input = getClass().getResourceAsStream(resource);
         javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(input, contentType);
         player.prefetch();
         players[id] = player;
      }
      catch (Exception exception)
      {
      }
   }

   /**
    * Stops the sound playing unless it has the higher priority, in which case this one is not
    * played. loopCount -1 loops forever.
    */
   final void play(byte id, int loopCount)
   {
      if (players[id] == null)
      {
         return;
      }

      if (current != none && current != id && priorities[current] > priorities[id]
              && players[current] != null
              && players[current].getState() == javax.microedition.media.Player.STARTED)
      {
         return;
      }

      stop();

      try
      {
         players[id].setLoopCount(loopCount);
         players[id].start();
         current = id;
      }
      catch (Exception exception)
      {
      }
   }

   final void stop()
   {
      if (current != none && players[current] != null)
      {
         try
         {
            players[current].stop();
         }
         catch (Exception exception)
         {
         }
      }

      current = none;
   }
}
