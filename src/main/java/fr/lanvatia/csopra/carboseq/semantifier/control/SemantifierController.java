package fr.lanvatia.csopra.carboseq.semantifier.control;

import fr.lanvatia.csopra.carboseq.semantifier.entity.OWLOnto;
import fr.lanvatia.csopra.carboseq.semantifier.entity.Semantify;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.ColumnOutOfIndexException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MultipleConceptsForLabelException;

import java.util.List;
import java.util.TreeMap;

import org.jboss.logging.Logger;

/**
 * The single access point of a run: Semantify, UnitConverter and the mappers reach the ontology and
 * the run's output directory through it.
 */
public class SemantifierController {

    // Built when the class loads, so Semantify and UnitConverter find it from their field initializers.
    private static final SemantifierController INSTANCE = new SemantifierController();

    private final Logger logger = Logger.getLogger(SemantifierController.class);

    private OWLOnto onto;

    private Semantify semantify;

    private String outputDir;

    public static SemantifierController getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the controller up for one run.
     *
     * @param outputDir the run's output directory, ending with a separator
     */
    public void setUp(OWLOnto onto, Semantify semantify, String outputDir) {
        this.onto = onto;
        this.semantify = semantify;
        this.outputDir = outputDir;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public TreeMap<String, String> getURIsFromLabels(List<String> labels) {
        return onto.getURIsFromLabels(labels);
    }

    public String getURIFromLabel(String label) {
        return onto.getURIFromLabel(label);
    }

    public TreeMap<String, String> getObservationsUnit(String[] observationLabels) throws MultipleConceptsForLabelException {
        return onto.getObservationsUnit(observationLabels);
    }

    public double getConversionFactorFromURI(String baseLabel, String goalURI) {
        return onto.getConversionFactorFromURI(baseLabel, goalURI);
    }

    public void checkColumnsAndReplaceHeaders(String[] header, Integer[] columns, List<Integer> cols, String file) throws ColumnOutOfIndexException {
        semantify.checkColumnsAndReplaceHeaders(header, columns, cols, file);
    }
}
