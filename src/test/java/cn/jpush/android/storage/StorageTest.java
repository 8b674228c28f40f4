/*
 * Checks cache pruning and small file helpers in FileHelper, plus CommonLogger's tag. It uses the
 * plain Robolectric application, with no rule and no servers.
 */
package cn.jpush.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.jiguang.api.BaseLogger;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cacheDirKeepsTheNewestFiles() throws Exception {
        // prepareCacheDir returns a folder path. Its parent is the directory where the numbered
        // files are written and pruned.
        String dir = FileHelper.prepareCacheDir(context, "rich");
        File cache = new File(dir).getParentFile();
        // Eleven files get modification times 1,000,000 ms apart, f0 the oldest and f10 the
        // newest.
        for (int i = 0; i < 11; i++) {
            File f = new File(cache, "f" + i);
            assertTrue(FileHelper.writeStringToFile(f.getPath(), "page " + i, context));
            f.setLastModified(1_000_000L * (i + 1));
        }
        // A file is also written inside the prepared folder before it is prepared again.
        assertTrue(FileHelper.writeBytesToFile(new File(dir, "img").getPath(), new byte[]{7}));
        // Preparing again prunes by age: the oldest file, f0, is gone, while the newest, f10,
        // stays with its content intact.
        FileHelper.prepareCacheDir(context, "rich");
        assertFalse(new File(cache, "f0").exists());
        assertTrue(new File(cache, "f10").exists());
        assertArrayEquals("page 10".getBytes(), Files.readAllBytes(new File(cache, "f10").toPath()));
        // getFileName gives an empty string for this path. ensureFilesDir joins the name straight
        // onto the files directory with no separator.
        assertEquals("", FileHelper.getFileName("/a/b.html"));
        assertEquals(context.getFilesDir() + "x", FileHelper.ensureFilesDir(context, "x"));
    }

    @Test
    public void commonLoggerGivesItsTag() {
        BaseLogger logger = new CommonLogger();
        assertEquals("", logger.getCommonTag());
    }
}
