import java.io.ByteArrayOutputStream;

/**
 * GameCanvas's store: the bytes written between open and close are kept as the one record of the
 * MIDP record store of this name; size loads that record, read returns its bytes in order.
 */
final class RecordStore
{
   final String name;
   javax.microedition.rms.RecordStore store;
   ByteArrayOutputStream output;
   byte[] data = new byte[0];
   int position;

   RecordStore(String name)
   {
      this.name = name;
   }

   final void open()
   {
      output = new ByteArrayOutputStream();
   }

   final void write(int value)
   {
      output.write(value);
   }

   /** Opens the store and loads its record; 0 when there is none. */
   final int size()
   {
      data = new byte[0];
      position = 0;

      try
      {
         store = javax.microedition.rms.RecordStore.openRecordStore(name, true);

         if (store.getNumRecords() > 0)
         {
            data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
         }
      }
      catch (Exception exception)
      {
      }

      return data == null ? 0 : data.length;
   }

   final int read()
   {
      return data[position++];
   }

   /** Stores what was written since open, if anything, then closes the store. */
   final void close()
   {
      try
      {
         if (output != null)
         {
            byte[] bytes = output.toByteArray();
            output = null;
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() > 0)
            {
               store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bytes, 0, bytes.length);
            }
            else
            {
               store.addRecord(bytes, 0, bytes.length);
            }
         }

         if (store != null)
         {
            store.closeRecordStore();
            store = null;
         }
      }
      catch (Exception exception)
      {
      }
   }
}
