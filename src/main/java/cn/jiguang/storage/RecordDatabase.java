/*
 * Stores PushRecord rows in one SQLite table through a process-wide singleton that wraps a
 * DbHelper. Callers first call openDatabase to set the db field, then use createTable, insert,
 * update, exists, countRows or a query method, and finally call close. Every data method
 * synchronizes on the instance and catches its own exceptions, returning 0, false or null instead
 * of throwing. Query methods return a cursor already moved to its first row, and toRecord turns
 * such a cursor into a PushRecord by fixed column positions.
 */
package cn.jiguang.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jiguang.log.Logger;

public final class RecordDatabase {
   /**
    * Built once in the static block. insert and update pick each column key by a fixed index here,
    * so reordering this array changes which column each value lands in.
    */
   private static final String[] strings;
   /**
    * Guards creation of the singleton in getInstance.
    */
   private static final Object lock;
   /**
    * volatile so the double-checked lock in getInstance publishes a fully constructed instance to
    * other threads.
    */
   private static volatile RecordDatabase instance;
   /**
    * Null until openDatabase succeeds. Calls that use it before then throw inside their try blocks
    * and return 0, false or null.
    */
   private SQLiteDatabase db;
   private DbHelper helper;
   /**
    * Projection for queryWhere. Entries 2 to 11 are the columns insert fills from content, extra,
    * tag, source, state, active, attempts, priority, level and finished, which is the order
    * toRecord reads at cursor positions 2 to 11.
    */
   public static final String[] columns;

   static {
      strings = new String[]{
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode("")
      };
      columns = new String[]{
         strings[14], decode(""), strings[9], strings[7], strings[13], strings[17],
         strings[11], strings[10], strings[16], strings[8], strings[15], strings[12]
      };
      lock = new Object();
   }

   // XORs each character with a five-value rolling key.
   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 127;
               break;
            case 1:
               key = 32;
               break;
            case 2:
               key = 54;
               break;
            case 3:
               key = 69;
               break;
            default:
               key = 51;
               break;
         }
         chars[index] = (char) (key ^ chars[index]);
      }
      return new String(chars).intern();
   }

   private RecordDatabase(Context context) {
      // Only the helper is created here; no database is opened until openDatabase is called.
      this.helper = new DbHelper(context);
   }

   /**
    * The Context from the first call builds the singleton's helper, and Contexts passed on later
    * calls are ignored.
    */
   public static RecordDatabase getInstance(Context context) {
      if (instance == null) {
         synchronized(lock) {
            if (instance == null) {
               instance = new RecordDatabase(context);
            }
         }
      }

      return instance;
   }

   /**
    * Replaces db with the helper's writable database. If that throws, the assignment never
    * happens, so db keeps its previous value, the message is logged and false is returned.
    */
   private boolean openWritable() {
      synchronized(this) {
         boolean opened = false;

         try {
            this.db = this.helper.getWritableDatabase();
            opened = true;
         } catch (Exception e) {
            Logger.severe(strings[5], strings[6] + e.getMessage());
            return opened;
         }

         return opened;
      }
   }

   /**
    * Same as openWritable but for read-only access, logging with strings[19] as the message
    * prefix.
    */
   private boolean openReadable() {
      synchronized(this) {
         boolean opened = false;

         try {
            this.db = this.helper.getReadableDatabase();
            opened = true;
         } catch (Exception e) {
            Logger.severe(strings[5], strings[19] + e.getMessage());
            return opened;
         }

         return opened;
      }
   }

   // New rows always store 1 in the active column and 0 in the finished column.
   public final long insert(String key, String content, String extra, String tag, String source, int state, int active, int attempts, int priority, int level, int finished) {
      synchronized(this) {
         // Stays 0 if insert throws. SQLiteDatabase.insert itself returns -1 on failure, so a
         // caller can see either value for a row that was not stored.
         long rowId = 0L;
         ContentValues values = new ContentValues();
         values.put(strings[14], key);
         values.put(strings[9], content);
         values.put(strings[7], extra);
         values.put(strings[13], tag);
         values.put(strings[17], source);
         values.put(strings[11], state);
         values.put(strings[10], 1);
         values.put(strings[16], attempts);
         values.put(strings[8], priority);
         values.put(strings[15], level);
         values.put(strings[12], 0);

         try {
            rowId = this.db.insert(strings[3], null, values);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return rowId;
      }
   }

   /**
    * Returns null for a null or empty cursor. Otherwise it reads the cursor's current row, so the
    * cursor must already be positioned, which the query methods do with moveToFirst. A read error
    * leaves the remaining fields unset, but the partly filled record is still returned.
    */
   public final PushRecord toRecord(Cursor cursor) {
      synchronized(this) {
         PushRecord record = null;
         if (cursor != null && cursor.getCount() != 0) {
            record = new PushRecord();

            try {
               record.setKey(cursor.getString(1));
               record.setContent(cursor.getString(2));
               record.setExtra(cursor.getString(3));
               record.setTag(cursor.getString(4));
               record.setSource(cursor.getString(5));
               record.setState(cursor.getInt(6));
               record.setActive(cursor.getInt(7));
               record.setAttempts(cursor.getInt(8));
               record.setPriority(cursor.getInt(9));
               record.setLevel(cursor.getInt(10));
               record.setFinished(cursor.getInt(11));
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Logs the whole record at verbose level.
            Logger.verbose(strings[5], record.toString());
         } else {
            Logger.debug(strings[5], strings[4]);
         }

         return record;
      }
   }

   /**
    * Closes the current db but keeps the reference, so openDatabase must run again before any
    * further use; until then calls fail inside their try blocks.
    */
   public final void close() {
      synchronized(this) {
         if (this.db != null) {
            this.db.close();
         }

      }
   }

   public final boolean exists(String key) {
      synchronized(this) {
         boolean found = false;
         // The key is bound as a parameter, not concatenated. The result counts as found when the
         // first column of the first row is nonzero.
         String sql = strings[18] + "?";
         Cursor cursor = null;

         try {
            cursor = this.db.rawQuery(sql, new String[]{key});
            if (cursor != null) {
               // If the query returns no rows, getInt throws, and the catch turns that into false.
               cursor.moveToFirst();
               if (cursor.getInt(0) != 0) {
                  found = true;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

         }

         return found;
      }
   }

   /**
    * Must be called before any data method. true opens for writing and false for reading only.
    */
   public final boolean openDatabase(boolean writable) {
      synchronized(this) {
         return writable ? this.openWritable() : this.openReadable();
      }
   }

   /**
    * The SQL is strings[22], then the chosen column, then strings[21]. With useActive true the
    * column is the one insert always sets to 1; with false it is the column written from state.
    */
   public final int countRows(boolean useActive) {
      synchronized(this) {
         int result = 0;
         String column = strings[11];
         if (useActive) {
            column = strings[10];
         }

         String sql = strings[22] + column + strings[21];
         Cursor cursor = null;

         try {
            cursor = this.db.rawQuery(sql, null);
            if (cursor != null) {
               cursor.moveToFirst();
               // Reads the first column of the first row. An empty result throws here and the
               // method returns 0.
               result = cursor.getInt(0);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

         }

         return result;
      }
   }

   /**
    * Runs the statement held in strings[1]. Any failure is only printed, so callers get no sign of
    * it.
    */
   public final void createTable() {
      synchronized(this) {
         String sql = strings[1];

         try {
            this.db.execSQL(sql);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Unlike insert, writes every passed value, including active and finished, to rows whose key
    * matches. Returns true only when at least one row changed, so an unknown key gives false.
    */
   public final boolean update(String key, String content, String extra, String tag, String source, int state, int active, int attempts, int priority, int level, int finished) {
      synchronized(this) {
         boolean updated = false;
         String where = strings[2] + "?";
         ContentValues values = new ContentValues();
         values.put(strings[14], key);
         values.put(strings[9], content);
         values.put(strings[7], extra);
         values.put(strings[13], tag);
         values.put(strings[17], source);
         values.put(strings[11], state);
         values.put(strings[10], active);
         values.put(strings[16], attempts);
         values.put(strings[8], priority);
         values.put(strings[15], level);
         values.put(strings[12], finished);

         try {
            if (this.db.update(strings[3], values, where, new String[]{key}) > 0) {
               updated = true;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return updated;
      }
   }

   /**
    * The caller owns the returned cursor and must close it. It is already on its first row, or
    * null if the query threw.
    */
   public final Cursor queryAll() {
      synchronized(this) {
         Cursor result = null;
         String sql = strings[20];

         try {
            Cursor cursor = this.db.rawQuery(sql, null);
            if (cursor != null) {
               result = cursor;
               cursor.moveToFirst();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      }
   }

   /**
    * Runs the query in strings[0] and returns the cursor positioned as in queryAll; the caller
    * must close it.
    */
   public final Cursor queryFirst() {
      synchronized(this) {
         Cursor result = null;
         String sql = strings[0];

         try {
            Cursor cursor = this.db.rawQuery(sql, null);
            if (cursor != null) {
               result = cursor;
               cursor.moveToFirst();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      }
   }

   /**
    * Distinct query using the columns projection for rows matching the key. As with the other
    * queries, the caller must close the result.
    */
   public final Cursor queryWhere(String key) {
      synchronized(this) {
         Cursor result = null;

         try {
            String where = strings[2] + "?";
            Cursor cursor = this.db.query(true, strings[3], columns, where, new String[]{key}, null, null, null, null);
            result = cursor;
            if (cursor != null) {
               cursor.moveToFirst();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      }
   }
}
