/*
 * Checks OWLOnto lookups against the bundled ontology and against small Turtle ontologies written
 * to a temporary directory. It covers label to URI lookups (case handling, unknown and ambiguous
 * labels), unit lookup for observation labels, conversion factors between units and the value type
 * of measured observations.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OWLOntoTest {

    static final String NS = "http://csopralibs.org#";

    final OWLOnto onto = new OWLOnto("data/ontology.owl");

    @Test
    void labelsGiveTheirConceptOrThemselves() {
        assertEquals(NS, onto.getNamespace());
        assertEquals(NS + "Wheat", onto.getURIFromLabel("wheat"));

        // The list holds a known label in capitals, a French label, an unknown label and a number,
        // to show how each kind comes back.
        Map<String, String> uris = onto.getURIsFromLabels(new ArrayList<>(List.of("CROP", "Laissé sur place", "unknown label", "12")));
        // Unknown labels map to themselves, while the numeric label "12" is absent from the
        // result.
        assertEquals(Map.of("CROP", NS + "Crop", "Laissé sur place", NS + "LeftOnField", "unknown label", "unknown label"), uris);
        assertEquals("unknown label", onto.getURIFromLabel("unknown label"));
    }

    @Test
    void unitsConversionsAndTypes() throws Exception {
        // Only OC_THA, whose key comes back upper-cased, gets a unit; CROP has none and is left
        // out.
        assertEquals(Map.of("OC_THA", NS + "TonnePerHectare"), onto.getObservationsUnit(new String[]{"oc_tha", "CROP"}));
        // 1 kg/ha is 0.001 t/ha, so the factor from kg/ha to t/ha is 0.001.
        assertEquals(0.001, onto.getConversionFactor("kg/ha", "t/ha"));
        assertEquals(0.001, onto.getConversionFactorFromURI("KG/HA", NS + "TonnePerHectare"));
        // The reverse direction, from t/ha to the kilogram-per-hectare URI, is expected to give
        // 0.0 here.
        assertEquals(0.0, onto.getConversionFactorFromURI("t/ha", NS + "KilogramPerHectare"));
        // Only the typed observation gets an entry; Crop has no value type and is left out.
        assertEquals(Map.of(NS + "SoilOrganicCarbonStock", "double"),
                onto.getObservationTypes(List.of(NS + "SoilOrganicCarbonStock", NS + "Crop")));
    }

    @Test
    void mixedCaseUnitLabelsAndAmbiguousLabels(@TempDir Path dir) throws Exception {
        Path ontology = dir.resolve("labels.ttl");
        // The measurement label "Soc_tha" is mixed case, and two concepts share the label "Both".
        Files.writeString(ontology, "@prefix oboe: <http://ecoinformatics.org/oboe/oboe.1.2/oboe-core.owl#> .\n"
                + "@prefix skos: <http://www.w3.org/2004/02/skos/core#> .\n"
                + "<http://t.org#o> a oboe:Observation ; oboe:hasMeasurement <http://t.org#m> .\n"
                + "<http://t.org#m> skos:altLabel \"Soc_tha\" ; oboe:usesStandard <http://t.org#u> .\n"
                + "<http://t.org#a> skos:altLabel \"Both\" .\n<http://t.org#b> skos:altLabel \"Both\" .\n");
        OWLOnto labels = new OWLOnto(ontology.toString());

        assertEquals(Map.of("SOC_THA", "http://t.org#u"), labels.getObservationsUnit(new String[]{"soc_tha"}));
        // Two passes show a repeated lookup of the ambiguous label gives the same result each
        // time.
        for (int i = 0; i < 2; i++) {
            // An ambiguous label gives null from the single lookup and no entry in the map.
            assertNull(labels.getURIFromLabel("Both"));
            assertEquals(Map.of(), labels.getURIsFromLabels(new ArrayList<>(List.of("Both"))));
        }
    }
}
