/*
 * Checks how Utils reads the column selection from file name suffixes and copies the files under
 * their stripped names, plus its sign check on column lists and its numeric test. The same input
 * directory is read with the carboseq mapper and then with the aial mapper, which handle file
 * names differently.
 */
package fr.lanvatia.csopra.carboseq.semantifier.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void fileNameSuffixesGiveTheColumnsToCheck(@TempDir Path in, @TempDir Path out) throws IOException {
        // The suffix _2_-3 selects columns, _all means every column, and a name without a suffix
        // carries no selection.
        for (String name : new String[]{"site_2_-3.csv", "crop_all.csv", "soil.csv", "mat_rot_cult.csv"}) {
            Files.writeString(in.resolve(name), "A,B,C\n");
        }

        Map<String, Integer[]> columns = Utils.getFilesAndColumnsToCheck(in + "/", out + "/", "carboseq");
        // Positive column 2 becomes index 1, while the excluded column -3 keeps its value, and
        // mixed signs still pass at this step.
        assertArrayEquals(new Integer[]{1, -3}, columns.get("site.csv"));
        assertArrayEquals(new Integer[0], columns.get("crop.csv"));
        // A file without a suffix gets no entry in the map.
        assertNull(columns.get("soil.csv"));
        // The copy in the output directory loses its suffix: site_2_-3.csv becomes site.csv.
        assertTrue(Files.exists(out.resolve("site.csv")));

        Map<String, Integer[]> aial = Utils.getFilesAndColumnsToCheck(in + "/", out + "/", "aial");
        // With the aial mapper, names are kept as given and every file gets an empty array.
        assertArrayEquals(new Integer[0], aial.get("mat_rot_cult.csv"));
        assertArrayEquals(new Integer[0], aial.get("site_2_-3.csv"));

        Files.writeString(in.resolve("bad_0.csv"), "A\n");
        // A suffix of 0 names no column, so reading the directory fails.
        assertThrows(IllegalArgumentException.class, () -> Utils.getFilesAndColumnsToCheck(in + "/", out + "/", "carboseq"));
    }

    @Test
    void signsAndNumbers() {
        assertTrue(Utils.checkSameSign(new Integer[]{1, 2}));
        assertTrue(Utils.checkSameSign(new Integer[]{-1, -2}));
        assertFalse(Utils.checkSameSign(new Integer[]{1, 2, -3}));
        // A null array passes the sign check.
        assertTrue(Utils.checkSameSign(null));

        assertTrue(Utils.isNumeric("-3"));
        assertTrue(Utils.isNumeric("2.5"));
        // Exponent notation is not numeric here, although the double type check in SemantifyTest
        // accepts "1e3".
        assertFalse(Utils.isNumeric("1e3"));
        assertFalse(Utils.isNumeric("Wheat"));
    }
}
