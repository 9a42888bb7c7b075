/*
 * Joins a folder and a name the way java.io.File does: join("a", "b") gives "a/b".
 */
package common.core.base.io;

import java.io.File;

public class PathUtils {

    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
