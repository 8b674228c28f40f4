/*
 * Reads a stream as UTF-8 into a list of trimmed, non-blank lines. Try-with-resources closes the
 * reader, and with it the stream, even when reading throws.
 */
package cn.jiguang.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 读出流中的所有非空行，并关闭流
     */
    public static ArrayList<String> readLines(InputStream in) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Whitespace-only lines are dropped, so "  a \n\n b" gives ["a", "b"].
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }
}
