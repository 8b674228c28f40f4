package cn.jiguang.storage;

/**
 * Holds one pair of local and remote times, both -1 until set, and reports the local time minus
 * the remote time.
 */
public final class TimeOffset {
   private static volatile long localTime = -1L;
   private static volatile long remoteTime = -1L;

   static void set(long local, long remote) {
      // Both fields are written together under the class lock.
      synchronized(TimeOffset.class) {
         localTime = local;
         remoteTime = remote;
      }
   }

   static boolean hasSample() {
      return localTime != -1L || remoteTime != -1L;
   }

   static long getOffset() {
      // Example: local 1000 and remote 400 give 600. Before set, both are -1, giving 0.
      return localTime - remoteTime;
   }
}
