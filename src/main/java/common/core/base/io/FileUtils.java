package common.core.base.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    /**
     * A null path gives false instead of throwing.
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Returns false for null, a missing file or a non-empty folder.
     */
    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Reads a whole file in the platform charset, or null when it cannot be read.
     */
    public static String readString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return null;
        }
    }
}
