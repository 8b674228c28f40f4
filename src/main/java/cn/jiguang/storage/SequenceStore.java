/*
 * Hands out sequence numbers kept in a private SharedPreferences file, so the count continues
 * across restarts. init must run first to open the file. Before that, and whenever no value is
 * stored, nextSequence seeds from a random number below 32767. Each call moves the value forward
 * with advance and commits it synchronously under the class lock, so concurrent callers in one
 * process each get their own step.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public final class SequenceStore {
   private static final String[] strings;
   /**
    * Set once by init. While null, values are neither read nor stored.
    */
   private static SharedPreferences prefs;

   static {
      strings = new String[]{decode(""), decode("")};
   }

   // XORs each character with a five-value rolling key.
   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 59;
               break;
            case 1:
               key = 31;
               break;
            case 2:
               key = 39;
               break;
            case 3:
               key = 17;
               break;
            default:
               key = 110;
               break;
         }
         chars[index] = (char) (key ^ chars[index]);
      }
      return new String(chars).intern();
   }

   public static long nextSequence() {
      synchronized(SequenceStore.class) {
         long sequence = -1L;
         if (prefs == null) {
            sequence = -1L;
         } else {
            sequence = prefs.getLong(strings[0], -1L);
            // -1 marks a missing value, so a stored value is advanced only when one is present.
            if (sequence != -1L) {
               sequence = advance(sequence);
               prefs.edit().putLong(strings[0], sequence).commit();
            }
         }

         if (sequence == -1L) {
            // Seed example: a random 100 becomes 101 and, with prefs open, is saved, so the next
            // call returns 103.
            sequence = advance(Math.abs(new Random().nextInt(32767)));
            if (prefs != null) {
               prefs.edit().putLong(strings[0], sequence).commit();
            }
         }

         return sequence;
      }
   }

   // Steps to the next odd value, wrapping at 32767.
   private static long advance(long sequence) {
      // Examples: 10 gives 11, 11 gives 13, and 32766 gives 32767, which wraps to 0; 0 then gives
      // 1. Results are odd apart from that 0, and never -1.
      if (sequence % 2L == 0L) {
         ++sequence;
      } else {
         sequence += 2L;
      }

      return sequence % 32767L;
   }

   /**
    * Keeps the prefs from the first Context; later calls do nothing.
    */
   public static void init(Context context) {
      if (prefs == null) {
         prefs = context.getSharedPreferences(strings[1], Context.MODE_PRIVATE);
      }

   }
}
