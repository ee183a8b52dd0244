/*
 * Loads a file-and-column mapping from mapping.csv in the controller's output directory and checks
 * loaded input tables against it. The constructor prepares an "output/" subdirectory, ends the
 * process if that fails, and then reads the mapping, so both mapping maps are filled before any
 * other call. Each mapping row links an application file to an external file and an application
 * column to an external column, and lookups on both maps ignore case. Input tables map a file name
 * to a list of rows, each row a column-to-value map.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity.mappers;

import fr.lanvatia.csopra.carboseq.semantifier.control.SemantifierController;
import fr.lanvatia.csopra.carboseq.semantifier.entity.PropertyMapping;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.EmptyFileException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MissingColumnsException;
import fr.lanvatia.csopra.carboseq.semantifier.utils.Utils;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class Mapper {

	 
	/**
	 * Application file name to external file name; when several rows name the same application
	 * file, the last row's external name wins.
	 */
	protected Map<String, String> fileMapping;
	
	/**
	 * Per application file, the PropertyMapping whose inner map links application column to
	 * external column; keys ignore case, so "Cults" and "cults" share one entry.
	 */
	protected Map<String, PropertyMapping> mapping = new TreeMap<String, PropertyMapping>(String.CASE_INSENSITIVE_ORDER);
	
	protected SemantifierController controller;
	
	/**
	 * Keyed by external file name including the ".csv" suffix, since validateInputCsvColumns looks
	 * files up that way.
	 */
	protected TreeMap<String, List<Map<String,String>>> dataframes;
	
	protected String outDir;
	
	public Mapper(TreeMap<String, List<Map<String,String>>> dataframes, String name) {
		super();
		this.fileMapping = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.dataframes = dataframes;
		this.controller = SemantifierController.getInstance();
		
		this.controller.getLogger().info("Initializing the output directory : " + this.controller.getOutputDir()+"output/");
		this.outDir = Utils.createIfNotExistsOutputDir(this.controller.getOutputDir()+"output/");
		if(this.outDir==null) {
			this.controller.getLogger().error("Error while initializing the output directory.");
			// Exit status 1 stops the JVM before the mapping is read.
			System.exit(1);
		}
		getPropertiesMapping();
	}

	/**
	 * These getters return the internal maps themselves, so caller changes affect later
	 * validation.
	 */
	public Map<String, PropertyMapping> getMapping() {
		return mapping;
	}

	public Map<String, String> getFileMapping() {
		return fileMapping;
	}

	public Map<String, List<Map<String, String>>> getDataframes() {
		return dataframes;
	}

	public void setDataframes(TreeMap<String, List<Map<String, String>>> dataframes) {
		this.dataframes = dataframes;
	}
	
	public void getPropertiesMapping() {
		 // Read as UTF-8 with the standard comma-separated, double-quoted preference; the reader
		 // is closed by try-with-resources.
		 try( ICsvMapReader csvReader = new CsvMapReader(new FileReader(controller.getOutputDir()+"/mapping.csv", StandardCharsets.UTF_8),  
					CsvPreference.STANDARD_PREFERENCE)){
			
			// The first line becomes the header, so the file needs columns appFileName,
			// extFileName, appColumnName and extColumnName; an absent one yields null values.
			String[] headers = csvReader.getHeader(true);
			Map<String, String> row;
			while((row = csvReader.read(headers))!= null) {
				
				fileMapping.put(row.get("appFileName"), row.get("extFileName"));
			
				// Example: rows (Cults, crops, id, crop_id) and (Cults, crops, year, yr) build one
				// PropertyMapping for Cults holding id to crop_id and year to yr.
				if(mapping.get(row.get("appFileName"))==null) {
					mapping.put(row.get("appFileName"),new PropertyMapping(row.get("appFileName")));
				}
				mapping.get(row.get("appFileName")).getMapping().put(row.get("appColumnName"), row.get("extColumnName"));
				
			}
			System.out.println(this.controller.getOutputDir());
			
			 
		 }catch (IOException e) {
			 // On a read failure the trace is printed and the constructor goes on with whatever
			 // rows were read before it.
			 e.printStackTrace();
		}
		
		
	}
	
	public void setDefaultMappingForAbsentColumns() {
		System.out.println("Not implemented here");
	}
	
	protected void setDefaultMappingIfAbsentFile(String file, String extFile, List<String> cols) {
		System.out.println("Not implemented here");
	}

	

	protected void validateInputCsvColumns() throws MissingColumnsException {
	    Set<String> appFiles = fileMapping.keySet();  // Application files
	    Map<String, List<String>> missingColsByFile = new HashMap<>();  // To track missing columns by file

	    // Loop through each application file
	    for (String appFile : appFiles) {
	        // Example: application file Cults mapped to crops is looked up as "crops.csv"; files
	        // absent from the dataframes or with no rows are skipped and never reported.
	        String extFile = fileMapping.get(appFile) + ".csv";  // External file name
	        PropertyMapping pm = mapping.get(appFile);  // Get the property mapping for the file
	        List<Map<String, String>> inputData = dataframes.get(extFile);  // Get the input data for the external file

	        // Only process if the input data is not null and not empty
	        if (inputData != null && !inputData.isEmpty()) {
	            // Loop through each column in the property mapping
	            for (String col : pm.getMapping().keySet()) {
	                // Check if the mapped external column exists in the input data
	                if (!inputData.get(0).containsKey(pm.getMapping().get(col))) {
	                    // Add missing columns to the tracking map
	                    if (missingColsByFile.get(extFile) == null) {
	                        missingColsByFile.put(extFile, new ArrayList<>());
	                    }
	                    // Only the first row's keys are checked, and the application column name,
	                    // not the external one, is recorded.
	                    missingColsByFile.get(extFile).add(col);
	                }
	            }
	        }
	    }

	    // If there are missing columns, generate the error message
	    if (!missingColsByFile.isEmpty()) {
	        StringBuilder errorMessage = new StringBuilder();
	        errorMessage.append("The following columns are missing in the input files : ");
	        
	        // Append the missing columns of each file to the error message
	        missingColsByFile.forEach((file, missingColumns) -> {
	            // The map is a HashMap, so files appear in no fixed order.
	            errorMessage.append("In file ").append(file).append(" : ");
	            String columnsString = String.join(", ", missingColumns);  // Join missing columns with commas
	            // Example result: "The following columns are missing in the input files : In file
	            // crops.csv : id, year // ".
	            errorMessage.append(columnsString).append(" // ");
	        });

	        String errorString = errorMessage.toString();
	        // Log the error and throw the exception
	        controller.getLogger().error(errorString);
	        throw new MissingColumnsException(errorString);
	    }
	}

	
	/**
	 * Runs every per-file initialization step of the input CSVs.
	 */
	public void initializeCSVs() throws EmptyFileException{
		// Steps run in this order; an EmptyFileException from one skips all later steps.
		this.initializeUsmDataSiteSucc();
		this.initializeMatRotCults();
		this.initializeMatRotFertMin();
		this.initializeMatRotFertOrg();
		this.initializeMatRotIrrigation();
		this.initializeMatRotObsCult();
		this.initializeMatRotTravSol();
		this.initializeUsmData();
		this.initializeUsmSoilDataTimed();
	}
	
	/**
	 * All nine initialize methods have empty bodies in this class, so initializeCSVs does nothing
	 * here.
	 */
	public void initializeUsmDataSiteSucc() throws EmptyFileException {
		
	}
	
	public void initializeMatRotCults() throws EmptyFileException {
		
	}
	
	public void initializeMatRotFertMin() throws EmptyFileException {
		
	}
	
	public void initializeMatRotFertOrg() throws EmptyFileException {
		
	}
	
	public void initializeMatRotIrrigation() throws EmptyFileException {
		
	}
	
	public void initializeMatRotObsCult() throws EmptyFileException {
		
	}
	
	public void initializeMatRotTravSol() throws EmptyFileException {
		
	}
	
	public void initializeUsmData() throws EmptyFileException {
		
	}
	
	public void initializeUsmSoilDataTimed() throws EmptyFileException {
		
	}
	
}
