package com.teltatia.internal;

import java.io.File;

/**
 * Deletes files and folder trees.
 */
public class FileUtil {

    /**
     * Deletes file and, when it is a folder, everything in it.
     */
    public static void deleteRecursively(File file) {
        // listFiles() gives null for a plain file or an unreadable folder, and the loop then does
        // nothing.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        // The children go first because a folder cannot be deleted while it still has contents;
        // the result of delete() is ignored.
        file.delete();
    }
}
