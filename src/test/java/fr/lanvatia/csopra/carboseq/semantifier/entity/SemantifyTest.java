/*
 * Checks Semantify's column index check, its value type check on rows and its handling of a
 * missing input file. The typed case builds a Turtle ontology with one double, one integer and one
 * boolean measurement, whose URIs serve as the column names of the rows fed to processRow.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.lanvatia.csopra.carboseq.semantifier.exceptions.ColumnOutOfIndexException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.WrongColumnInputException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SemantifyTest {

    /**
     * Column names are the URIs of the measurements in the Turtle ontology below, typed double,
     * integer and boolean in that order.
     */
    static final String[] HEADER = {"http://t.org#d", "http://t.org#i", "http://t.org#b"};

    @Test
    void aColumnPastTheHeaderIsRefused() {
        Semantify semantify = new Semantify(new OWLOnto("data/ontology.owl"));

        // The header has two columns, indexes 0 and 1, so column 2 lies past its end.
        assertThrows(ColumnOutOfIndexException.class,
                () -> semantify.checkColumnsAndReplaceHeaders(new String[]{"CROP", "LAT"}, new Integer[]{2}, new ArrayList<>(), "f.csv"));
    }

    @Test
    void rowsAreCheckedAgainstTheTypeOfTheirColumn(@TempDir Path dir) throws IOException {
        Path ontology = dir.resolve("types.ttl");
        Files.writeString(ontology, "@prefix oboe: <http://ecoinformatics.org/oboe/oboe.1.2/oboe-core.owl#> .\n"
                + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
                + "<http://t.org#d> a oboe:Measurement ; oboe:hasValue xsd:double .\n"
                + "<http://t.org#i> a oboe:Measurement ; oboe:hasValue xsd:integer .\n"
                + "<http://t.org#b> a oboe:Measurement ; oboe:hasValue xsd:boolean .\n");
        Semantify semantify = new Semantify(new OWLOnto(ontology.toString()));

        // "1e3" passes as a double, "-4" as an integer and "true" as a boolean.
        assertDoesNotThrow(() -> semantify.processRow(row("1e3", "-4", "true"), new Integer[0], new ArrayList<>(), HEADER, null, false));
        // Each row breaks one column: "x" is not a double, "3.0" is not an integer, "TRUE" is not
        // accepted as a boolean, and a null value fails in the double or boolean column.
        for (String[] bad : new String[][]{{"x", "1", "true"}, {"1", "3.0", "true"}, {"1", "1", "TRUE"}, {null, "1", "true"}, {"1", "1", null}}) {
            assertThrows(WrongColumnInputException.class,
                    () -> semantify.processRow(row(bad), new Integer[0], new ArrayList<>(), HEADER, null, false));
        }
    }

    @Test
    void aMissingInputFileFailsTheRun(@TempDir Path dir) {
        Semantify semantify = new Semantify(new OWLOnto("data/ontology.owl"));

        // crop.csv is named in the column map but never written to the directory, so reading it
        // fails.
        assertThrows(IOException.class, () -> semantify.matchLabelsAndURIs(dir + "/", dir + "/", Map.of("crop.csv", new Integer[0]), false, null));
    }

    /**
     * Pairs values with HEADER by position, so at most three values can be given.
     */
    private static Map<String, String> row(String... values) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(HEADER[i], values[i]);
        }
        return row;
    }
}
