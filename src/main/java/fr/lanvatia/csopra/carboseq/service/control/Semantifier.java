package fr.lanvatia.csopra.carboseq.service.control;

import fr.lanvatia.csopra.carboseq.semantifier.control.SemantifierController;
import fr.lanvatia.csopra.carboseq.semantifier.entity.OWLOnto;
import fr.lanvatia.csopra.carboseq.semantifier.entity.Semantify;
import fr.lanvatia.csopra.carboseq.semantifier.entity.UnitConverter;
import fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.Mapper;
import fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.aial.AialMapper;
import fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.carboseq.CarboseqMapper;
import fr.lanvatia.csopra.carboseq.semantifier.utils.Utils;
import fr.lanvatia.csopra.carboseq.service.boundary.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Runs the semantifier on the csv files of one directory: units, URIs, then the mapper's tables.
 */
public class Semantifier {

    /**
     * Writes into outputDir the input copies (input/), the mapper's tables (output/), mapping.csv
     * and uris.json. Runs one at a time, since the controller holds the state of the run.
     *
     * @param nbCheck    number of rows to type-check by file, or null for every row
     * @param noRowCheck true to skip the type check and the replacement of values, null means false
     */
    public static synchronized void run(String inputDir, String outputDir, String mapper, String ontologyPath, Integer nbCheck, Boolean noRowCheck) throws Exception {
        Logger logger = LoggerFactory.getLogger();
        logger.info("Semantifier started with the mapper " + mapper + " on " + inputDir);

        String outDir = outputDir + File.separator;
        OWLOnto onto = new OWLOnto(ontologyPath);
        onto.getAllLabelsAndURIs();
        Semantify semantify = new Semantify(onto);
        SemantifierController.getInstance().setUp(onto, semantify, outDir);

        String inputCopyDir = Utils.createIfNotExistsOutputDir(outDir + "input/");
        Map<String, Integer[]> columnsToCheck = Utils.getFilesAndColumnsToCheck(inputDir, inputCopyDir, mapper);
        new UnitConverter().convert();
        TreeMap<String, List<Map<String, String>>> dataframes = semantify.matchLabelsAndURIs(inputCopyDir, inputCopyDir,
                columnsToCheck, Boolean.TRUE.equals(noRowCheck), nbCheck);

        Files.copy(Paths.get(Utils.getConfigDir(), mapper, "mapping.csv"), Paths.get(outDir, "mapping.csv"),
                StandardCopyOption.REPLACE_EXISTING);
        Mapper tablesMapper = mapper.equals("aial") ? new AialMapper(dataframes) : new CarboseqMapper(dataframes);
        tablesMapper.initializeCSVs();

        Utils.generateUrisJson(onto.getFound(), outDir);
        logger.info("Semantifier ended, results in " + outputDir);
    }
}
