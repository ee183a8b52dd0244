/*
 * Runs CarboseqMapper on a one-row crop file with a reduced mapping, to see what columns missing
 * from mapping.csv turn into. The controller must be set up with the ontology, the Semantify
 * instance and the output directory before the mapper runs, since the mapper reaches the run's
 * state through it.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.carboseq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanvatia.csopra.carboseq.semantifier.control.SemantifierController;
import fr.lanvatia.csopra.carboseq.semantifier.entity.OWLOnto;
import fr.lanvatia.csopra.carboseq.semantifier.entity.Semantify;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarboseqMapperTest {

    static final String NS = "http://csopralibs.org#";

    @Test
    void columnsLeftOutOfTheMappingTakeTheirDefault(@TempDir Path dir) throws Exception {
        // Drops the mapping rows for crop_code and frac_of_stem_that_remains, so both columns are
        // absent from the mapping the mapper reads.
        List<String> mapping = Files.readAllLines(Path.of("config_mappers/carboseq/mapping.csv")).stream()
                .filter(line -> !line.contains(",crop_code,") && !line.contains(",frac_of_stem_that_remains,"))
                .collect(Collectors.toList());
        Files.write(dir.resolve("mapping.csv"), mapping);
        Files.writeString(dir.resolve("crop.csv"), "ID,NUM,CROP,SOWING_DATE,HARVEST_DATE,CI_CC,EOM_C,EOM_TYPE,BIOCHAR_C,Irrig,Yield,Till,prop_residue_removal,C_WOODY_ELEMENTS\n"
                + "1,1,Wheat,2020-10-15,2021-07-20,0,1.2,Manure,0,0,7.5,1,0.25,0\n");
        OWLOnto onto = new OWLOnto("data/ontology.owl");
        Semantify semantify = new Semantify(onto);
        // The trailing "/" matters: the mapper writes under this directory, into
        // output/matRotObsCult.csv.
        SemantifierController.getInstance().setUp(onto, semantify, dir + "/");
        TreeMap<String, List<Map<String, String>>> dataframes = semantify.matchLabelsAndURIs(dir + "/", dir + "/",
                Map.of("crop.csv", new Integer[0]), false, null);

        new CarboseqMapper(dataframes).initializeMatRotObsCult();

        // The 0.75 matches 1 minus the prop_residue_removal of 0.25, and each row ends with \r\n.
        assertTrue(Files.readString(dir.resolve("output/matRotObsCult.csv")).endsWith("\r\n1,1,1_1_1," + NS + "Wheat,,,,,,0,7.5,,,0.75,,0\r\n"));
    }
}
