/*
 * Records received PushMessage objects in two tiers: an in-memory ConcurrentLinkedQueue capped at
 * 200, and a serialized ArrayList file in app-private storage capped at 50. enqueue fills the
 * memory queue from the file on first use, then appends each new message to both tiers. The file
 * helpers lock on the class object, the same monitor that static synchronized enqueue holds, so
 * file reads and writes never overlap.
 */
package cn.jpush.android.storage;

import android.content.Context;

import cn.jpush.android.data.PushMessage;
import cn.jiguang.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PersistentQueue {

	private static final String[] STRINGS;
	/**
	 * Stays null until the first enqueue call builds it.
	 */
	public static Queue<PushMessage> messageQueue = null;

	static {
		// STRINGS[0] is the tag in every Logger call here, and STRINGS[12] names the backing file.
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
	}

	// Reverses the XOR obfuscation of the string literals above
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 24;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 33;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 94;
				break;
			}
			chars[i] = (char) (key ^ chars[i]);
		}
		return new String(chars).intern();
	}

	private static void deleteFile(Context context, String fileName) {
		synchronized (PersistentQueue.class) {
			if (context == null) {
				Logger.d(STRINGS[0], STRINGS[1]);
			} else {
				// Resolved against getFilesDir, the directory openFileOutput and openFileInput
				// use, so this removes the same file that loadList reads.
				File file = new File(context.getFilesDir(), fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Replaces the whole file with the full list. Errors are only logged, so callers cannot tell
	 * whether the save succeeded.
	 */
	private static <T> void saveList(Context context, String fileName, ArrayList<T> arrayList) {
		synchronized (PersistentQueue.class) {
			Logger.v(STRINGS[0], STRINGS[6]);
			if (context == null) {
				Logger.d(STRINGS[0], STRINGS[1]);
			} else if (arrayList == null) {
				Logger.d(STRINGS[0], STRINGS[5]);
			} else {
				try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
					oos.writeObject(arrayList);
				} catch (FileNotFoundException e) {
					Logger.w(STRINGS[0], STRINGS[4] + e.getMessage());
				} catch (IOException e) {
					Logger.w(STRINGS[0], STRINGS[7] + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns true only when the message is already queued. It returns false for a null context or
	 * message, and also after a successful add.
	 */
	public static synchronized boolean enqueue(Context context, PushMessage pushMessage) {
		// Loading happens once, even with a null context. In that case loadList returns null, the
		// queue starts empty, and the file is never reread afterwards.
		if (messageQueue == null) {
			messageQueue = new ConcurrentLinkedQueue<>();
			try {
				ArrayList<PushMessage> list = loadList(context, STRINGS[12]);
				if (list != null && !list.isEmpty()) {
					for (PushMessage message : list) {
						messageQueue.offer(message);
					}
				}
			} catch (Exception e) {
				Logger.w(STRINGS[0], STRINGS[8] + e.getMessage());
			}
		}
		if (context == null) {
			Logger.w(STRINGS[0], STRINGS[10]);
			return false;
		}
		if (pushMessage == null) {
			Logger.w(STRINGS[0], STRINGS[13]);
			return false;
		}
		// Duplicates are found with PushMessage.equals against the memory queue only, not against
		// the file.
		if (messageQueue.contains(pushMessage)) {
			Logger.e(STRINGS[0], STRINGS[9] + pushMessage);
			return true;
		}
		// At 200 entries poll drops the head, so after the offer the size stays at 200.
		if (messageQueue.size() >= 200) {
			messageQueue.poll();
		}
		messageQueue.offer(pushMessage);
		try {
			// The file list is reread on each call rather than copied from memory. At 50 entries
			// index 0 is dropped, so 50 becomes 49 and then 50 again after the add.
			ArrayList<PushMessage> localMessagesList = loadList(context, STRINGS[12]);
			if (localMessagesList == null) {
				localMessagesList = new ArrayList<>();
			}
			if (localMessagesList.size() >= 50) {
				localMessagesList.remove(0);
			}
			localMessagesList.add(pushMessage);
			saveList(context, STRINGS[12], localMessagesList);
		} catch (Exception e) {
			Logger.w(STRINGS[0], STRINGS[11] + e.getMessage());
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> loadList(Context context, String fileName) {
		synchronized (PersistentQueue.class) {
			if (context == null) {
				Logger.d(STRINGS[0], STRINGS[1]);
				return null;
			}
			ObjectInputStream ois = null;
			ArrayList<T> list = new ArrayList<>();
			try {
				ois = new ObjectInputStream(context.openFileInput(fileName));
				list = (ArrayList<T>) ois.readObject();
			} catch (Exception e) {
				Logger.d(STRINGS[0], STRINGS[2] + e.getMessage());
				deleteFile(context, fileName);
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						Logger.d(STRINGS[0], STRINGS[3] + e.getMessage());
					}
				}
			}
			return list;
		}
	}
}
