/*
 * Reads a units file listing, for each input CSV, the unit each column is given in, then rescales
 * those columns to the unit the controller reports for them. The constructor creates the output
 * "input/" directory and fills inputUnitMap from its "units.csv". convert() then reads each listed
 * CSV from that directory and records the controller's units in appUnitMap. It multiplies the
 * values of columns whose units differ and writes "tmp_" copies. These copies replace the
 * originals in one rename pass after every file is done.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity;

import fr.lanvatia.csopra.carboseq.semantifier.control.SemantifierController;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MultipleConceptsForLabelException;
import fr.lanvatia.csopra.carboseq.semantifier.utils.Utils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.supercsv.io.CsvMapReader;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class UnitConverter {
    private SemantifierController controller = SemantifierController.getInstance();

    /**
     * Keys are file names with ".csv" appended; each value maps a column name to the unit URI read
     * from units.csv.
     */
    private Map<String, Map<String, String>> inputUnitMap;

    /**
     * Filled only by convert(), and only for columns the controller knows a unit for; a file's
     * inner map is created even when none of its columns match.
     */
    private Map<String, Map<String, String>> appUnitMap;

    private String outDir;

    public UnitConverter() {
        this.inputUnitMap = new HashMap<String, Map<String, String>>();
        this.appUnitMap = new HashMap<String, Map<String, String>>();
        // The same directory holds units.csv, the CSVs to convert and their tmp_ copies.
        this.outDir = Utils.createIfNotExistsOutputDir(controller.getOutputDir() + "input/");
        this.initializeUnitMap(outDir + "units.csv");
    }

    public Map<String, Map<String, String>> getInputUnitMap() {
        return inputUnitMap;
    }

    public Map<String, Map<String, String>> getAppUnitMap() {
        return appUnitMap;
    }

    public void initializeUnitMap(String filepath) {
        // this method reads "units.csv" to get the columns units
        // format: filename,column,URI (unit)

        try (ICsvMapReader csvReader = new CsvMapReader(new FileReader(filepath, StandardCharsets.UTF_8),
                CsvPreference.STANDARD_PREFERENCE);) {
            String[] headers = csvReader.getHeader(true);
            Map<String, String> row;
            while ((row = csvReader.read(headers)) != null) {
                String fileName = row.get("Filename");
                if (fileName == null) {
                    continue;
                }
                // Rows of units.csv name files without extension, so "soil" becomes the key
                // "soil.csv" to match the file read in convert().
                String filenameWithExt = fileName + ".csv";
                if (inputUnitMap.get(filenameWithExt) == null) {
                    inputUnitMap.put(filenameWithExt, new HashMap<String, String>());
                }
                // Column and unit are taken from the second and third header positions rather than
                // by name, so column order in units.csv matters; a repeated column keeps the last
                // unit read.
                inputUnitMap.get(filenameWithExt).put(row.get(headers[1]), row.get(headers[2]));
            }
        } catch (IOException e) {
            // A read failure is only printed, leaving the maps with whatever rows were read before
            // it.
            e.printStackTrace();
        }
    }

    public void convert() {
        // convert the units in the CSV files
        // the user can specify the units in the input CSV files
        // from "units.csv"

        for (String filename : inputUnitMap.keySet()) {
            if (appUnitMap.get(filename) == null) {
                appUnitMap.put(filename, new HashMap<String, String>());
            }

            try (ICsvMapReader csvReader = new CsvMapReader(new FileReader(outDir + filename, StandardCharsets.UTF_8),
                    CsvPreference.STANDARD_PREFERENCE);
                 ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "tmp_" + filename, StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE);) {

                List<Map<String, String>> rows = new ArrayList<>();

                String[] headers = csvReader.getHeader(true);

                csvWriter.writeHeader(headers);

                Map<String, String> row;
                // All rows are buffered first so each column can be scaled in place across every
                // row before anything is written.
                while ((row = csvReader.read(headers)) != null) {
                    rows.add(row);
                }


                TreeMap<String, String> units = controller.getObservationsUnit(headers);

                for (String column : inputUnitMap.get(filename).keySet()) {
                    String appUnit = units.get(column);

                    if (appUnit == null) {
                        continue;
                    }

                    appUnitMap.get(filename).put(column, appUnit);

                    String inputUnit = inputUnitMap.get(filename).get(column);

                    // Matching units need no scaling, but the unit is still recorded in appUnitMap
                    // above.
                    if(inputUnit.equals(appUnit)) {
                        continue;
                    }

                    double conversionFactor = controller.getConversionFactorFromURI(inputUnit, appUnit);

                    // A factor of 0.0 is taken as "no conversion known" and the column is left as
                    // read.
                    if (conversionFactor == 0.0) {
                        continue;
                    }

                    for (Map<String, String> r : rows) {
                        String value = r.get(column);
                        if (value == null) {
                            continue;
                        }
                        // For example, "2.5" with a factor of 1000 is written back as "2500.0"; a
                        // non-numeric cell throws NumberFormatException, which this method does
                        // not catch.
                        double convertedValue = Double.parseDouble(value) * conversionFactor;
                        r.put(column, String.valueOf(convertedValue));
                    }

                }

                for (Map<String, String> r : rows) {
                    csvWriter.write(r, headers);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MultipleConceptsForLabelException e) {
                // Wrapping lets convert() keep an empty throws clause while stopping the whole
                // run.
                throw new RuntimeException(e);
            }
        }

        Set<String> tmps = new HashSet<>();

        for (String filename : inputUnitMap.keySet()) {
            tmps.add("tmp_" + filename);
        }

        Utils.renameTmps(outDir, tmps);

    }
}
