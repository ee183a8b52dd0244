/*
 * Static helpers for a CSV-to-RDF pipeline's file handling: listing .csv names, preparing and
 * deleting directories, resolving the mapper config directory from MicroProfile Config, and
 * copying inputs under names stripped of their column suffixes while mapping each to the columns
 * to check. It also moves "tmp_" outputs onto their final names and writes a flat uris.json. No
 * state is shared; each method works only on its arguments, the file system and configuration.
 * getFilesAndColumnsToCheck relies on getCsvFilesNames, and copies into an output directory that
 * must already exist, as createIfNotExistsOutputDir can ensure.
 */
package fr.lanvatia.csopra.carboseq.semantifier.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.microprofile.config.ConfigProvider;

public class Utils {

    /**
     * Returns bare names, not paths, of direct entries whose name ends in ".csv" (case-sensitive,
     * not recursive). Gives null when the path is missing or not a directory, and an empty list
     * when nothing matches.
     */
    public static List<String> getCsvFilesNames(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            List<String> filesNames = new ArrayList<>();
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".csv")) {
                    filesNames.add(file.getName());
                }
            }
            return filesNames;
        }
        return null;
    }

    /**
     * mkdir creates only the last path level, so a missing parent makes it fail and the method
     * returns null; otherwise the same string passed in comes back.
     */
    public static String createIfNotExistsOutputDir(String outputDir) {
        File directory = new File(outputDir);
        if (!directory.exists()) {
            boolean created = directory.mkdir();
            if (!created) {
                return null;
            }

        }
        return outputDir;
    }

    /**
     * Deletes the direct entries, then the directory itself; delete results are ignored, so a
     * non-empty subdirectory stays, and so does the directory.
     */
    public static void deleteDirectory(String directory) {

        File dir = new File(directory);
        String[] entries = dir.list();
        for (String s : entries) {
            File currentFile = new File(dir.getPath(), s);
            currentFile.delete();
        }
        dir.delete();
    }

    public static String getConfigDir() {
        String confDir = null;
        // get config mapper directory  from the environment
        String configMapperDirEnv = getConfigFromEnvironment("config_mapper", "CONFIG_MAPPER",
                "config_mapper_dir", "CONFIG_MAPPER_DIR", "config_mappers", "CONFIG_MAPPERS",
                "config_mappers_dir", "CONFIG_MAPPERS_DIR");
        // The first non-empty value among the eight names, in argument order, wins and is used
        // exactly as given; the fallback is "config_mappers" under the working directory, with a
        // trailing separator. Either way, a missing path or a non-directory throws
        // RuntimeException.
        if (configMapperDirEnv != null && !configMapperDirEnv.isEmpty()) {
            confDir = configMapperDirEnv;
        } else {
            confDir = System.getProperty("user.dir") + File.separator + "config_mappers" + File.separator;
        }
        if (!new File(confDir).exists()) {
            throw new RuntimeException("Dir not found : " + confDir);
        }
        if (!new File(confDir).isDirectory()) {
            throw new RuntimeException("Is not Directory : " + confDir);
        }
        return confDir;
    }

    /**
     * Queries every MicroProfile Config source, not only environment variables, and returns the
     * first non-empty value, or null when no name has one.
     */
    private static String getConfigFromEnvironment(String... variableNames) {
        for (String variableName : variableNames) {
            String configValue = ConfigProvider.getConfig().getOptionalValue(variableName, String.class).orElse(null);
            if (configValue != null && !configValue.isEmpty()) {
                return configValue;
            }
        }
        return null;
    }

    /**
     * Copies each .csv into outputDir under its stripped name and maps that name to the columns to
     * check. For a non-aial mapper, "site_2_-3.csv" becomes "site.csv" -> [1, -3], "site_all.csv"
     * gives an empty array, and "site.csv" gives null. Inputs with the same stripped name, such as
     * "site_1.csv" and "site_2.csv", overwrite both the copy and the map entry. A failed copy is
     * only printed, and its map entry stays.
     */
    public static Map<String, Integer[]> getFilesAndColumnsToCheck(String inputDir, String outputDir, String mapperName) {
        List<String> csvs = Utils.getCsvFilesNames(inputDir);
        Map<String, Integer[]> filesAndColumnsToCheck = new HashMap<>();
        // Null comes only from a missing or non-directory input; an empty directory yields an
        // empty map without an exception.
        if (csvs == null) {
            throw new RuntimeException("No csv file found in the directory :" + inputDir);
        }

        for (String file : csvs) {
            // Every name here ends in ".csv", so lastIndexOf never returns -1 and ext is always
            // ".csv".
            String filename = file.substring(0, file.lastIndexOf("."));
            String ext = file.substring(file.lastIndexOf("."));
            String name;

            // Get all filenames without the columns numbers : 'filename_{columns}.csv' &  ignoring all columns for aial forcefully
            if (!mapperName.equals("aial")) {
                // "site_2_-3" splits into ["site", "2", "-3"]. A base name with its own
                // underscore, such as "my_site_2", gives the name "my", and the non-numeric "site"
                // leaves its slot null.
                String[] fileSplit = filename.split("_");
                name = fileSplit[0];
                if (fileSplit.length != 1) {
                    // One slot per suffix part; slots for parts that do not parse stay null, and
                    // checkSameSign skips those.
                    Integer[] columns = new Integer[fileSplit.length - 1];
                    for (int i = 1; i < fileSplit.length; i++) {
                        // "all" anywhere throws away any columns already parsed and yields an
                        // empty array.
                        if (fileSplit[i].equals("all")) {
                            columns = new Integer[0];
                            break;
                        }
                        if (fileSplit[i].equals("0")) throw new IllegalArgumentException("The column index must start at 1 !");
                        try {
                            // Trace: "2" becomes 1, while "-3" stays -3.
                            Integer tryCastToNumber = Integer.valueOf(fileSplit[i]);
                            // Negatives stay 1-based, since -1 cannot become -0; Semantify shifts
                            // them when it reads the excluded columns.
                            columns[i - 1] = tryCastToNumber > 0 ? tryCastToNumber - 1 : tryCastToNumber; // 1-based file index to 0-based column index
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    filesAndColumnsToCheck.put(name + ext, columns);
                } else {
                    filesAndColumnsToCheck.put(name + ext, null); // equivalent to columns=all
                }

            } else {
                // The aial mapper keeps the full base name, underscores included, and never parses
                // columns.
                name = filename;
                Integer[] columns = new Integer[0];
                filesAndColumnsToCheck.put(name + ext, columns); // the aial mapping ignore all columns tests
            }

            // The copy runs for every mapper and lands under the stripped name, replacing any
            // existing file.
            File input = new File(inputDir + File.separator + file);
            File output = new File(outputDir + File.separator + name + ext);

            try {
                // copying
                Path sourcePath = input.toPath();
                Path targetPath = output.toPath();
                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return filesAndColumnsToCheck;
    }

    /**
     * Only names starting with "tmp_" are moved, within dir, onto the name without the prefix,
     * replacing any existing file; a failed move is printed and the loop continues.
     */
    public static void renameTmps(String dir, Set<String> csvs) {
        for (String file : csvs) {
            if (file.startsWith("tmp_")) {
                String filename = file.substring("tmp_".length());

                File input = new File(dir + "/" + file);
                File output = new File(dir + "/" + filename);

                try {
                    // Moving
                    Path sourcePath = input.toPath();
                    Path targetPath = output.toPath();
                    Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Checks only neighbouring pairs, skipping any pair with a null, and a 0 counts as either
     * sign. Null, empty or one-element arrays give true. Example: [1, null, -3] gives true,
     * because both pairs contain the null.
     */
    public static boolean checkSameSign(Integer[] cols) {
        if (cols == null) return true;
        boolean sameSign = true;
        for (int i = 0; i < cols.length - 1; i++) {
            if (cols[i] == null || cols[i + 1] == null) continue;
            if (cols[i] * cols[i + 1] < 0) {
                sameSign = false;
                break;
            }
        }
        return sameSign;
    }

    /**
     * Removes every whitespace run, inner ones too: " a b " becomes "ab".
     */
    public static String removeWhiteSpaces(String str) {
        return str.replaceAll("\\s+", "");
    }

    /**
     * Accepts an optional leading minus, digits and an optional fraction with at least one digit;
     * "1.", ".5", "+1" and "1e3" fail.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * The file path is outputDir joined directly to "uris.json", so outputDir needs a trailing
     * separator. Keys and values are written unescaped.
     */
    public static void generateUrisJson(Map<String, String> uris, String outputDir) {
        // JSON built by hand
        String json = "{\n";
        for (Map.Entry<String, String> entry : uris.entrySet())
            json += "\t\"" + entry.getKey() + "\": \"" + entry.getValue() + "\",\n";
        // Trace for {a=b}: "{\n\t\"a\": \"b\",\n" loses its last two characters (",\n") and gets
        // "\n}" appended. An empty map yields "{\n}".
        json = (uris.isEmpty() ? "{" : json.substring(0, json.length() - 2)) + "\n}"; // remove comma of last entry

        // FileWriter overwrites any existing file; an I/O error is only printed.
        try (FileWriter file = new FileWriter(outputDir + "uris.json")) {
            file.write(json);
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
