package fr.lanvatia.csopra.carboseq.semantifier.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OWLOntoTest {

    static final String NS = "http://csopralibs.org#";

    final OWLOnto onto = new OWLOnto("data/ontology.owl");

    @Test
    void labelsGiveTheirConceptOrThemselves() {
        assertEquals(NS, onto.getNamespace());
        assertEquals(NS + "Wheat", onto.getURIFromLabel("wheat"));

        Map<String, String> uris = onto.getURIsFromLabels(new ArrayList<>(List.of("CROP", "Laissé sur place", "unknown label", "12")));
        assertEquals(Map.of("CROP", NS + "Crop", "Laissé sur place", NS + "LeftOnField", "unknown label", "unknown label"), uris);
        assertEquals("unknown label", onto.getURIFromLabel("unknown label"));
    }

    @Test
    void unitsConversionsAndTypes() throws Exception {
        assertEquals(Map.of("OC_THA", NS + "TonnePerHectare"), onto.getObservationsUnit(new String[]{"oc_tha", "CROP"}));
        assertEquals(0.001, onto.getConversionFactor("kg/ha", "t/ha"));
        assertEquals(0.001, onto.getConversionFactorFromURI("KG/HA", NS + "TonnePerHectare"));
        assertEquals(0.0, onto.getConversionFactorFromURI("t/ha", NS + "KilogramPerHectare"));
        assertEquals(Map.of(NS + "SoilOrganicCarbonStock", "double"),
                onto.getObservationTypes(List.of(NS + "SoilOrganicCarbonStock", NS + "Crop")));
    }
}
