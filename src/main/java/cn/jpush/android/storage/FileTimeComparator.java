/*
 * Orders files newest first by last-modified time.
 */
package cn.jpush.android.storage;

import java.io.File;
import java.util.Comparator;

/**
 * 新文件在前，最旧的排在最后
 */
final class FileTimeComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        // Swapping the arguments gives descending order: with a at 100 and b at 200 this returns
        // 1, so b sorts first.
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
