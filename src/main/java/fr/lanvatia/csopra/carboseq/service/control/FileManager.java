/*
 * Removes a directory tree depth first, so each directory is already empty when it is deleted.
 */
package fr.lanvatia.csopra.carboseq.service.control;

import java.io.File;

public class FileManager {

    /**
     * Deletes the directory with everything under it.
     */
    public static void deleteDirectory(File directory) {
        File[] entries = directory.listFiles();
        // listFiles returns null for a plain file, which ends the recursion there.
        if (entries != null) {
            for (File entry : entries) {
                deleteDirectory(entry);
            }
        }
        directory.delete();
    }
}
