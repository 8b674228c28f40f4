/*
 * Builds and creates app storage directory paths and writes strings or bytes to files.
 * prepareCacheDir uses external storage when StorageState reports it; otherwise it uses a cache
 * folder under the internal files directory, which it prunes by one entry when that folder holds
 * more than ten. getExistingDir only looks up the external path and never creates it. Log messages
 * and the cache folder name are decoded once in the static initializer into STRINGS and
 * cacheDirPath.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.jiguang.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class FileHelper {

	private static final String[] STRINGS;
	public static final String cacheDirPath;

	static {
		// STRINGS is read by position throughout; index 3 is the tag in every Logger call here, so
		// reordering these entries changes every message.
		String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
		// The decoded name sits between two separators, so callers can append cacheDirPath
		// directly after getFilesDir().
		cacheDirPath = File.separator + decode("") + File.separator;
	}

	// Reverses the XOR obfuscation of the string literals above
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 43;
				break;
			case 2:
				key = 86;
				break;
			case 3:
				key = 82;
				break;
			default:
				key = 90;
				break;
			}
			chars[i] = (char) (key ^ chars[i]);
		}
		return new String(chars).intern();
	}

	/**
	 * The folder is appended to the files directory with no separator added, so it must supply its
	 * own. mkdir creates only the last level, and failures are printed and ignored, so the
	 * returned path may not exist.
	 */
	public static String ensureFilesDir(Context context, String folder) {
		String path = context.getFilesDir() + "" + folder;
		try {
			File folderFile = new File(path);
			if (!folderFile.exists()) {
				folderFile.mkdir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path + "";
	}

	public static String getFileName(String path) {
		// A null or empty path yields an empty name. Math.min clamps the start index so a match at
		// the very end gives an empty result rather than an exception.
		return TextUtils.isEmpty(path) ? "" : path.substring(Math.min(path.lastIndexOf("") + 1, path.length()), path.length());
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory. The result
	 * reflects only the final delete of the top file; it is false when the file is absent or on
	 * any exception.
	 */
	private static boolean deleteRecursively(File file) {
		try {
			if (!file.exists()) {
				return false;
			}
			if (file.isFile()) {
				return file.delete();
			}
			String[] names = file.list();
			if (names != null) {
				for (String name : names) {
					File childFile = new File(file, name);
					if (childFile.isDirectory()) {
						deleteRecursively(childFile);
					} else {
						childFile.delete();
					}
				}
			}
			return file.delete();
		} catch (Exception e) {
			Logger.e(STRINGS[3], STRINGS[5]);
			return false;
		}
	}

	/**
	 * The context is only checked for null, which throws. An empty path or value returns false
	 * without writing. An existing file is overwritten, not appended, using the platform default
	 * charset. IOExceptions are logged and reported as false.
	 */
	public static boolean writeStringToFile(String filePath, String value, Context context) {
		if (context == null) {
			throw new IllegalArgumentException(STRINGS[8]);
		}
		Logger.v(STRINGS[3], new StringBuilder().append(STRINGS[6]).append(filePath).append(STRINGS[9]).append(value).toString());
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		try {
			if (TextUtils.isEmpty(value)) {
				return false;
			}
			File f = new File(filePath);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(f);
				os.write(value.getBytes());
				os.flush();
			} finally {
				if (os != null) {
					os.close();
				}
			}
			return true;
		} catch (IOException e) {
			Logger.v(STRINGS[3], "", e);
			return false;
		}
	}

	/**
	 * Unlike writeStringToFile, IOExceptions propagate to the caller. An empty array returns false
	 * and leaves any existing file untouched.
	 */
	public static boolean writeBytesToFile(String filePath, byte[] content) throws IOException {
		FileOutputStream os = null;
		if (TextUtils.isEmpty(filePath) || content.length <= 0) {
			return false;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			file.createNewFile();
		}
		try {
			os = new FileOutputStream(file);
			os.write(content);
			os.flush();
		} finally {
			if (os != null) {
				os.close();
			}
		}
		return true;
	}

	public static String prepareCacheDir(Context context, String pkgName) {
		String path;
		try {
			if (!StorageState.hasExternalStorage()) {
				String cachePath = context.getFilesDir() + cacheDirPath;
				File f = new File(cachePath);
				if (f.exists() && f.isDirectory()) {
					File[] filesList = f.listFiles();
					// Pruning happens only above ten entries. With eleven, the array is sorted by
					// FileTimeComparator and the last element is deleted, so one entry is removed
					// per call.
					if (filesList != null && filesList.length > 10) {
						Arrays.sort(filesList, new FileTimeComparator());
						deleteRecursively(filesList[filesList.length - 1]);
					}
				}
				path = ensureInternalDir(context, pkgName);
			} else {
				// Unlike the internal branch, this path ends with a separator. mkdirs creates
				// every missing level.
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + STRINGS[4] + context.getPackageName() + File.separator + pkgName + File.separator;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from using the context, yields an empty string, which
			// callers must treat as failure.
			path = "";
		}
		return path;
	}

	/**
	 * Returns the external path without a trailing separator only if it already exists. Otherwise
	 * it returns an empty string, as it also does when there is no external storage or on error.
	 * There is no fallback to internal storage.
	 */
	public static String getExistingDir(Context context, String pkgName) {
		String result;
		String path = "";
		try {
			if (!StorageState.hasExternalStorage()) {
				Logger.w(STRINGS[3], STRINGS[0]);
				return path;
			}
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + STRINGS[4] + context.getPackageName() + File.separator + pkgName;
			File f = new File(path);
			if (f.exists()) {
				result = path;
			} else {
				Logger.w(STRINGS[3], STRINGS[2]);
				result = "";
			}
			return result;
		} catch (Exception e) {
			Logger.w(STRINGS[3], STRINGS[1]);
			e.printStackTrace();
			return "";
		}
	}

	private static String ensureInternalDir(Context context, String folder) {
		String path = context.getFilesDir() + cacheDirPath + folder;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path + "";
	}
}
