package fr.lanvatia.csopra.carboseq.semantifier.entity;

import fr.lanvatia.csopra.carboseq.semantifier.control.SemantifierController;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.ColumnOutOfIndexException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MultipleTypesForObservationException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.WrongColumnInputException;
import fr.lanvatia.csopra.carboseq.semantifier.utils.Utils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Semantify {
    private OWLOnto onto;

    private SemantifierController controller = SemantifierController.getInstance();

    public Semantify(OWLOnto onto)
    {
        this.onto=onto;
    }


    /**
     * Replace the columns (in the header) with their URI. If columns are specified, then only these columns will be checked.
     * @param header the header of the CSV file
     * @param columns the columns to check (starting at 0)
     */
    public void checkColumnsAndReplaceHeaders(String[] header, Integer[] columns, List<Integer> cols, String file) throws ColumnOutOfIndexException {
        List<String> labels = new ArrayList<>();
        TreeMap<String,String> uris = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

        // A null selection leaves the header untouched, and cols stays empty.
        if (columns == null) {
            return;
        }

        // An empty array, or one holding a null, falls through to the branch that converts every
        // column.
        if (columns.length > 0 && !Arrays.stream(columns).anyMatch(column -> column == null)) {
            boolean negative = columns[0] < 0; // if negative, we will exclude the columns

            for (int i = 0; i < columns.length; i++) {
                if (negative) {
                    // Exclusion indices are stored as 0-based positives: columns [-1, -3] gives
                    // cols [0, 2], and every other column is converted.
                    cols.add(-columns[i] - 1);
                } else {
                    cols.add(columns[i]);
                }
                // cols.get(i) is the entry added just above only while cols starts empty. The same
                // pairing of columns[i] with cols.get(i) is relied on later in replaceRow and
                // checkColumnType.
                if (cols.get(i) >= header.length) {
                    controller.getLogger().error("The column n°" + cols.get(i) + " does not exist in the file " + file + ". Index starts at 0.");
                    throw new ColumnOutOfIndexException("The column n°" + cols.get(i) + " does not exist in the file " + file + ". Index starts at 0.");
                }
                if (!negative) {
                    // All whitespace is stripped, including inside the label ("Soil depth" becomes
                    // "Soildepth"). The caller's header array is changed in place, so rows later
                    // read with it are keyed by these names.
                    header[cols.get(i)] = header[cols.get(i)].replaceAll("\\s", ""); // remove spaces
                    labels.add(header[cols.get(i)]);
                }
            }

            if (!negative) {
                uris = onto.getURIsFromLabels(labels); // label -> URI
                // replace the label by the URI in the header
                for (int i = 0; i < columns.length; i++) {
                    // Headers with no URI keep their whitespace-stripped label.
                    if (uris.containsKey(header[cols.get(i)])) {
                        header[cols.get(i)] = uris.get(header[cols.get(i)]);
                    }
                }
            }

            if (negative) { // excluded columns
                for (int i = 0; i < header.length; i++) {
                    if (!cols.contains(i)) {
                        header[i] = header[i].replaceAll("\\s", ""); // remove spaces
                        labels.add(header[i]);
                    }
                }
                uris = onto.getURIsFromLabels(labels); // label -> URI
                // replace the label by the URI in the header
                for (int i = 0; i < header.length; i++) {
                    if (uris.containsKey(header[i])) {
                        header[i] = uris.get(header[i]);
                    }
                }
            }
        } else { // no columns specified
            for (int i = 0; i < header.length; i++) {
                header[i] = header[i].replaceAll("\\s", ""); // remove spaces
                labels.add(header[i]);
            }

            uris = onto.getURIsFromLabels(labels); // label -> URI
            // replace the label by the URI in the header
            for (int i = 0; i < header.length; i++) {
                if (uris.containsKey(header[i])) {
                    header[i] = uris.get(header[i]);
                }
            }
        }
    }

    /**
     * Replace the labels in the row with their URI. If columns are specified, then only these columns will be replaced.
     * @param row the row to replace
     * @param columns the columns to replace (starting at 0)
     */
    private void replaceRow(Map<String, String> row, Integer[] columns, List<Integer> cols, String[] header, boolean noRowCheck) {

        // A null selection means no value replacement. This differs from an empty array, which
        // means every column.
        if (columns == null || noRowCheck) { // if no columns are specified, or no replacement, then we do not replace the values
            return;
        }

        List<String> labels = new ArrayList<>();

        // we replace the labels by their uris
        if (columns.length > 0) { // columns are specified
            boolean negative = columns[0] < 0; // if negative, we will exclude the columns

            // row: column name -> value
            // header: id -> column name

            if (!negative) {
                // columns: the columns to check (starting at 0)
                // cols: the columns to check (id)
                // ex: columns = [1, 2, 3], cols = [1, 2, 3]
                // header: id -> column name
                // ex: header[1] = "SampleOriginID"

                for (int i = 0; i < columns.length; i++) {
                    // Row keys are the header names already replaced by URIs, because the header
                    // was rewritten before any row was read.
                    labels.add(row.get(header[cols.get(i)]));
                }
                TreeMap<String, String> uris = onto.getURIsFromLabels(labels); // label -> URI
                // replace the label by the URI in the row
                for (int i = 0; i < columns.length; i++) {
                    String cellValue = row.get(header[cols.get(i)]);
                    if (cellValue != null && uris.containsKey(cellValue)) {
                        row.put(header[cols.get(i)], uris.get(row.get(header[cols.get(i)])));
                    }
                }
            } else {
                // cols: the excluded columns (id)

                for (int i = 0; i < row.size(); i++) { // row: column name -> value
                    if (!cols.contains(i)) { // if the column is not in the list (excluded columns)
                        labels.add(row.get(header[i])); // add the label
                    }
                }
                TreeMap<String, String> uris = onto.getURIsFromLabels(labels); // label -> URI
                // replace the label by the URI in the row
                for (int i = 0; i < row.size(); i++) {
                    String cellValue = row.get(header[i]);
                    if (!cols.contains(i) && cellValue != null && uris.containsKey(cellValue)) {
                        row.put(header[i], uris.get(row.get(header[i])));
                    }
                }
            }
        } else { // no columns specified
            for (int i = 0; i < row.size(); i++) {
                labels.add(row.get(header[i]));
            }

            TreeMap<String, String> uris = onto.getURIsFromLabels(labels); // label -> URI
            // replace the label by the URI in the row
            for (int i = 0; i < row.size(); i++) {
                String cellValue = row.get(header[i]);
                if (cellValue != null && uris.containsKey(cellValue)) {
                    row.put(header[i], uris.get(row.get(header[i])));
                }
            }
        }
    }
    
    public void checkColumnType(Map<String, String> row, String[] headers, Integer[] columns, List<Integer> cols) throws MultipleTypesForObservationException, WrongColumnInputException {
    	
    	if (columns == null) {
    		return;
    	}
    	
        List<String> headersToCheck = new ArrayList<>();
         
        if (columns.length > 0) { // columns are specified
            boolean negative = columns[0] < 0; // if negative, we will exclude the columns

            if (!negative) {
                for (int i = 0; i < columns.length; i++) {
                    headersToCheck.add(headers[cols.get(i)]);
                }
            } else {
                for (int i = 0; i < headers.length; i++) {
                    if (!cols.contains(i)) {
                        headersToCheck.add(headers[i]);
                    }
                }
            }
        } else { // no columns specified 
        	headersToCheck = Arrays.asList(headers);
        }

        // Only the selected headers are looked up. The loop below walks all headers and skips any
        // whose type is null.
        Map<String, String> types = onto.getObservationTypes(headersToCheck);
                
        for (String header : headers) {                       
            String type = types.get(header);
            if (type == null) { // the type of the column is not found (not in the ontology for example)
                continue;
            }
            
            // This check runs before replaceRow, so the value is still the raw cell text and not a
            // URI.
            String value = row.get(header);
            
            switch (type) {
                case "double":
                    try {
                        // Any text Double.valueOf accepts passes, such as "1e3" or "NaN".
                        Double.valueOf(value);
                    } catch (NumberFormatException | NullPointerException e) { // an empty cell is null
                        throw new WrongColumnInputException("The value " + value + " for the column " + header + " is not a double.");
                    }
                    
                    break;
                    
                case "integer":
                    try {
                        // "3.0" is rejected here because Integer.valueOf takes only whole-number
                        // text.
                        Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                        throw new WrongColumnInputException("The value " + value + " for the column " + header + " is not an integer.");
                    }        
                    break;
                    
                case "boolean":
                    // Only the exact lowercase words pass, so "TRUE", "1" or an empty cell is rejected.
                    if (!"true".equals(value) && !"false".equals(value)) {
                        throw new WrongColumnInputException("The value " + value + " for the column " + header + " is not a boolean.");
                    }
                    break;
                case "string":
                    break;
                default:
                    break;
            }
        }
    }

    public void processRow(Map<String, String> row, Integer[] columns, List<Integer> cols, String[] header, Integer checkLeft, boolean noRowCheck) throws MultipleTypesForObservationException, WrongColumnInputException {

        // With checkLeft null every row is type-checked. Otherwise only the first nbCheck rows are
        // checked. noRowCheck skips both the type check and the value replacement.
        if ((checkLeft == null || checkLeft > 0) && !noRowCheck) {
            checkColumnType(row, header, columns, cols);
        }

        replaceRow(row, columns, cols, header, noRowCheck);
    }

    public TreeMap<String, List<Map<String, String>>> matchLabelsAndURIs(String inputDir, String outputDir, Map<String, Integer[]> columnsToCheck, boolean noRowCheck, Integer nbCheck) throws Exception {

        Set<String> csvs = columnsToCheck.keySet(); // filenames

        int nbRows = 0;

        // File names are matched case-insensitively.
        TreeMap<String,List<Map<String,String>>> dataframes = new TreeMap<String,List<Map<String,String>>>(String.CASE_INSENSITIVE_ORDER);
        for (String file : csvs) {
            // Output goes to a "tmp_" copy. The copies are renamed only after every file has been
            // processed.
            try (ICsvMapReader csvReader = new CsvMapReader(new FileReader(inputDir + file, StandardCharsets.UTF_8),
                    CsvPreference.STANDARD_PREFERENCE);
                 ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outputDir + "tmp_" + file, StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE);) {


                long startHeader = System.nanoTime();

                Integer[] columns = columnsToCheck.get(file);
                String[] header = csvReader.getHeader(true);

                Map<String, String> row;
                List<Map<String, String>> data = new ArrayList<>();

                // replace the label by the URI in the header

                Integer checkLeft = nbCheck;

                // A mixed-sign selection throws here. This leaves the method without the rename at
                // the end.
                if (Utils.checkSameSign(columns)) {

                    // checkColumnsAndReplaceHeaders and processRow both replace the column/row with the corresponding URI
                    // however, processRow checks the type of the data, and checkColumnsAndReplaceHeaders checks the header (it cannot throw a type exception because it is not a row)

                    List<Integer> cols = new ArrayList<>();

                    checkColumnsAndReplaceHeaders(header, columns, cols, file);

                    // The header is written already URI-replaced. Rows are written with the same
                    // array, so column keys line up.
                    csvWriter.writeHeader(header); // header with URI

                    long endHeader = System.nanoTime();
                    System.out.println("Header: " + (endHeader - startHeader)/1000000 + " ms");

                    // process the rows
                    long startRows = System.nanoTime();
                    // Rows are read against the rewritten header, so their keys are URIs or
                    // stripped labels, never the raw CSV names.
                    while ((row = csvReader.read(header)) != null) {

                        processRow(row, columns, cols, header, checkLeft, noRowCheck);

                        // The count keeps decreasing past zero. That is harmless because the check
                        // requires checkLeft > 0.
                        if (checkLeft != null) {
                            checkLeft--;
                        }

                        data.add(row);

                        csvWriter.write(row, header);

                        nbRows++;
                    }

                    long endRows = System.nanoTime();
                    System.out.println("Rows: " + (endRows - startRows)/1000000 + " ms");
                } else{
                    throw new WrongColumnInputException("The columns to check must be all positive or all negative.");
                }
                dataframes.put(file, data);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }

        System.out.println("Nb rows: " + nbRows);


        Set<String> tmps = new HashSet<>();

        for (String file : csvs) {
            tmps.add("tmp_" + file);
        }

        Utils.renameTmps(outputDir, tmps);

        return dataframes;
    }
}
