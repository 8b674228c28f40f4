/*
 * Wraps one multi-process SharedPreferences file in static getters and setters for int, long,
 * String and boolean values, plus a bulk write of an SPBuffer. Every public method first checks
 * the Context. On null it logs an error and a warning and leaves storage untouched, and getters
 * return the caller's default. With a Context, ensurePrefs opens the shared prefs field, which
 * every method then reads or writes. Setters use apply, so writes are queued rather than committed
 * before the method returns.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.android.SPBuffer;
import cn.jiguang.core.AppConfig;
import cn.jiguang.log.Logger;

public final class PrefsHelper {
   /**
    * Built once in the static block. Index 0 is the first argument of every Logger call here, and
    * index 2 is the name passed to getSharedPreferences.
    */
   private static final String[] strings;
   /**
    * Shared by all methods and opened lazily; null until the first call with a non-null Context.
    */
   private static SharedPreferences prefs;

   static {
      strings = new String[]{decode(""), decode(""), decode(""), decode("")};
      prefs = null;
   }

   // XORs each character with a five-value rolling key.
   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 56;
               break;
            case 1:
               key = 65;
               break;
            case 2:
               key = 34;
               break;
            case 3:
               key = 17;
               break;
            default:
               key = 94;
               break;
         }
         chars[index] = (char) (key ^ chars[index]);
      }
      // Interning lets equal decoded results share one String instance.
      return new String(chars).intern();
   }

   /**
    * Returns true only for a non-null Context. A null one logs strings[3] at error level here, and
    * every caller then logs a warning as well, so one null Context gives two log lines.
    */
   private static boolean checkContext(Context context) {
      boolean valid = false;
      if (context == null) {
         Logger.error(strings[0], strings[3]);
      } else {
         valid = true;
      }

      return valid;
   }

   // Reopens the preferences when they are missing or the app config has not been set up.
   private static void ensurePrefs(Context context) {
      if (prefs != null) {
         // With prefs already open, it is fetched again from the Context on each call for as long
         // as AppConfig.appContext stays null.
         if (AppConfig.appContext == null) {
            prefs = context.getSharedPreferences(strings[2], Context.MODE_MULTI_PROCESS);
         }
      } else {
         prefs = context.getSharedPreferences(strings[2], Context.MODE_MULTI_PROCESS);
      }

   }

   public static void writeBuffer(Context context, SPBuffer buffer) {
      if (checkContext(context)) {
         ensurePrefs(context);
         // The buffer writes its own content into the shared prefs, and the true flag is passed
         // straight through to SPBuffer.writeTo.
         buffer.writeTo(prefs, true);
      } else {
         Logger.warn(strings[0], strings[1]);
      }

   }

   /**
    * Returns the stored value, or defValue when the key is absent or the Context is null. getLong,
    * getString and getBoolean follow the same pattern.
    */
   public static int getInt(Context context, String key, int defValue) {
      if (checkContext(context)) {
         ensurePrefs(context);
         defValue = prefs.getInt(key, defValue);
      } else {
         Logger.warn(strings[0], strings[1]);
      }

      return defValue;
   }

   public static long getLong(Context context, String key, long defValue) {
      if (checkContext(context)) {
         ensurePrefs(context);
         defValue = prefs.getLong(key, defValue);
      } else {
         Logger.warn(strings[0], strings[1]);
      }

      return defValue;
   }

   public static String getString(Context context, String key, String defValue) {
      if (checkContext(context)) {
         ensurePrefs(context);
         defValue = prefs.getString(key, defValue);
      } else {
         Logger.warn(strings[0], strings[1]);
      }

      return defValue;
   }

   public static boolean getBoolean(Context context, String key, boolean defValue) {
      if (checkContext(context)) {
         ensurePrefs(context);
         defValue = prefs.getBoolean(key, defValue);
      } else {
         Logger.warn(strings[0], strings[1]);
      }

      return defValue;
   }

   public static void putInt(Context context, String key, int value) {
      if (checkContext(context)) {
         ensurePrefs(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt(key, value);
         // apply updates the in-memory prefs at once and writes to disk in the background, so a
         // read right after sees the new value even before the file is written.
         editor.apply();
      } else {
         Logger.warn(strings[0], strings[1]);
      }

   }

   public static void putLong(Context context, String key, long value) {
      if (checkContext(context)) {
         ensurePrefs(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putLong(key, value);
         editor.apply();
      } else {
         Logger.warn(strings[0], strings[1]);
      }

   }

   public static void putString(Context context, String key, String value) {
      if (checkContext(context)) {
         ensurePrefs(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(key, value);
         editor.apply();
      } else {
         Logger.warn(strings[0], strings[1]);
      }

   }

   public static void putBoolean(Context context, String key, boolean value) {
      if (checkContext(context)) {
         ensurePrefs(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean(key, value);
         editor.apply();
      } else {
         Logger.warn(strings[0], strings[1]);
      }

   }
}
