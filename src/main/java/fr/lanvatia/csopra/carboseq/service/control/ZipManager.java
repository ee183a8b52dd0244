/*
 * Moves whole directory trees in and out of zip archives: unzip rebuilds an archive's entries
 * under a target directory, and zip walks a directory and stores each regular file under its
 * relative path. Both methods use only java.util.zip streams and share no state.
 */
package fr.lanvatia.csopra.carboseq.service.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks the uploaded zip and packs the results.
 */
public class ZipManager {

    /**
     * Writes every entry of the zip into dir, keeping the entries' folders.
     */
    public static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            // Each pass handles one entry; getNextEntry positions the stream at the start of that
            // entry's data.
            while ((entry = zipIn.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Archives may list a file without a separate entry for its folder, so the
                    // parent directories are created here first.
                    target.getParentFile().mkdirs();
                    // Reading from a ZipInputStream stops at the end of the current entry, so only
                    // this entry's bytes are copied.
                    Files.copy(zipIn, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Packs every file under dir into the zip, with paths relative to dir.
     */
    public static void zip(File dir, File zip) throws IOException {
        Path root = dir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Directories are filtered out because their paths appear in the file paths, and
            // sorting keeps the entry order the same on every run.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path file : files) {
                // Relativizing turns dir/output/usmData.csv into output/usmData.csv, and
                // separators become '/', the separator zip entry names use.
                zipOut.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        }
    }
}
