/*
 * Converts the AIAL input tables, held as lists of row maps keyed by input file name, into nine
 * CSV files under outDir, one per internal table name such as matRotCults or usmData. The
 * constructor asks the controller for a label-to-URI table, then uses it to give each table a
 * default input file name and a default value for every listed column the caller's mapping leaves
 * out, and only then runs validateInputCsvColumns. initializeCSVs writes the tables in a fixed
 * order. Each writer finds its input file through fileMapping, lets the controller check and
 * rewrite the header array, and copies just the header's columns from every row.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.aial;

import fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.Mapper;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.ColumnOutOfIndexException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.EmptyFileException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MissingColumnsException;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * initializeCSVs calls only two of the nine per-table overrides, initializeMatRotCults and
 * initializeMatRotObsCult. The other seven tables go through initializeCSV, while their overrides
 * can still be called on their own and write the same files with the same headers.
 */
public final class AialMapper extends Mapper {

	/**
	 * Label-to-URI table, filled once by loadDefaultMapping. String.CASE_INSENSITIVE_ORDER makes
	 * lookups ignore case, so get("Dose_N") finds the entry stored under "dose_n".
	 */
	private TreeMap<String,String> defaultMapping = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER) ;
	
	/**
	 * Order matters. Field initializers run after super returns, so defaultMapping already exists
	 * when loadDefaultMapping fills it. It must be filled before setDefaultMappingForAbsentColumns
	 * reads it. Validation comes last, after the defaults have been added.
	 */
	public AialMapper(TreeMap<String, List<Map<String, String>>> dataframes) throws MissingColumnsException {
		super(dataframes,"aial");
		loadDefaultMapping();
		setDefaultMappingForAbsentColumns();
		validateInputCsvColumns();
	}
	
	private void loadDefaultMapping() {
		// All labels are resolved in a single controller call. Only what getURIsFromLabels returns
		// for them is stored, and a later lookup of a label with no entry gives null.
		List<String> NamesList = new ArrayList<>(Arrays.asList("id_profil_csopra", "id_ferti_min", "date_ferti_min", "id_succession", "dose_n", "dose_p", "id_ferti_org", "date_ferti_org",
				"type_ferti_org", "masse_carb", "fraction_lignine", "ratio_c_n", "ratio_c_p", "ratio_c_s", "id_irrigation", "date_irrig", "dose_irrig",
				"id_culture", "nom_culture", "type_culture", "date_fin", "num_ordre", "date_fin_text", "culture_intermediaire", "rendement",
				"c_plante_aerien_c", "c_plante_aerien_c_ref", "c_plante_racine_c", "c_plante_racine_c_ref", "frac_of_stem_that_remains", "flag_yield_remains",
				"c_woody_elements", "type_travsol", "date_travsol", "latitude", "longitude", "drain", "periode_debut", "periode_fin", "x_lambert2_etendu",
				"y_lambert2_etendu",  "id_profil_aial", "no_horizon", "prof_sup", "prof_inf", "clay","silt", "sand", "bulkd", "ph"));
		Map<String, String> names = controller.getURIsFromLabels(NamesList);
		// Entries are copied one by one into the case-insensitive map rather than keeping the
		// controller's map, so later lookups ignore case. If two returned keys differ only in
		// case, the second overwrites the first.
		for(String name : names.keySet()) {
			this.defaultMapping.put(name, names.get(name));			
		}
	}
	
	// Map with default property if needed
		@Override
		public void setDefaultMappingForAbsentColumns() {
			// Each call pairs an internal table name with the input file base name used when the
			// caller gave none, plus the column labels that get a default when unmapped. For
			// example, usmData falls back to reading the dataframe stored under "usm_data.csv".
			setDefaultMappingIfAbsentFile("matRotCults", "mat_rot_cult", new ArrayList<>(Arrays.asList("id_culture", "id_succession", "id_profil_csopra", "nom_culture",
					"type_culture", "date_semis", "date_fin", "date_semis_text", "date_fin_text", "culture_intermediaire", "type_gestion_res")));
			setDefaultMappingIfAbsentFile("matRotFertMin", "mat_rot_fert_min", new ArrayList<>(Arrays.asList("id_profil_csopra", "id_ferti_min","date_ferti_min", "id_succession", "dose_n", "dose_p")));
			setDefaultMappingIfAbsentFile("matRotFertOrg", "mat_rot_fert_org", new ArrayList<>(Arrays.asList("id_profil_csopra", "id_ferti_org", "date_ferti_org", "type_ferti_org",
					"masse_carb", "fraction_lignine", "ratio_c_n", "ratio_c_p", "ratio_c_s", "id_succession")));
			setDefaultMappingIfAbsentFile("matRotIrrigation", "mat_rot_irrigation", new ArrayList<>(Arrays.asList("id_profil_csopra", "id_irrigation", "date_irrig", "dose_irrig", "id_succession")));
			setDefaultMappingIfAbsentFile("matRotObsCult", "mat_rot_obs_cult", new ArrayList<>(Arrays.asList("id_culture", "id_succession", "id_profil_csopra", "nom_culture", 
					"type_culture", "date_fin", "num_ordre", "date_fin_text", "culture_intermediaire", "rendement","c_plante_aerien_c", "c_plante_aerien_c_ref", "c_plante_racine_c", "c_plante_racine_c_ref", "frac_of_stem_that_remains", "flag_yield_remains", "c_woody_elements")));
			setDefaultMappingIfAbsentFile("matRotTravSol", "mat_rot_trav_sol", new ArrayList<>(Arrays.asList("id_profil_csopra", "id_succession", "id_culture", "type_travsol", "date_travsol")));
			setDefaultMappingIfAbsentFile("usmData", "usm_data", new ArrayList<>(Arrays.asList("id_profil_csopra", "id_profil_aial", "no_horizon", "prof_sup", "prof_inf", "clay","silt", "sand", "bulkd", "ph")));
			setDefaultMappingIfAbsentFile("usmDataSiteSucc", "usm_data_site_succ", new ArrayList<>(Arrays.asList("id_profil_csopra", "longitude", "latitude", "drain", "periode_debut", "periode_fin", "id_succession", "x_lambert2_etendu", "y_lambert2_etendu")));
			setDefaultMappingIfAbsentFile("usmSoilDataTimed", "usm_soil_data_timed", new ArrayList<>(Arrays.asList("id_profil_csopra", "stock_soc", "var_stock_soc", "demi_ic_stock_soc", "d13c","stock_n", "c_n", "date_annee")));			
		}

	/**
	 * Fills defaults without overriding anything. A file name already in fileMapping and a column
	 * entry already in that file's mapping are both kept. mapping.get(file) is dereferenced
	 * without a check, so mapping must already hold an entry for every table name passed in.
	 */
	@Override
	protected void setDefaultMappingIfAbsentFile(String file, String extFile, List<String> cols) {
		// A null column list leaves both fileMapping and mapping untouched.
		if (cols == null) { return; }
		// For example, with no caller-supplied file for matRotFertMin, fileMapping gets
		// "mat_rot_fert_min", which initializeCSV later turns into the dataframe key
		// "mat_rot_fert_min.csv".
		if (this.fileMapping.get(file) == null) {
			this.fileMapping.put(file, extFile);
		}
		Map<String, String> mapFile = mapping.get(file).getMapping();
		// Column entries in mapping are keyed by URI, not by label, so each label is first
		// resolved through the controller before the lookup.
		Map<String, String> colNames = controller.getURIsFromLabels(cols);
		for (String col : cols) {
			// Only an absent or null entry is filled. If the caller already mapped the URI for
			// clay, that entry stays, and only unmapped columns such as ph receive
			// defaultMapping's value for their label.
			if (mapFile.get(colNames.get(col)) == null) {
				mapping.get(file).getMapping().put(colNames.get(col), this.defaultMapping.get(col));
			}
		}
	}
	
	/**
	 * Tables are written in this fixed order. An EmptyFileException from any step propagates at
	 * once, so the tables after it are not written. I/O and column errors are caught inside each
	 * step instead and do not stop the remaining ones.
	 */
	@Override
	public void initializeCSVs() throws EmptyFileException {
			initializeCSV("usmDataSiteSucc",new String[]{"id_profil_csopra", "id_succession","periode_debut","periode_fin", "latitude", "longitude", "x_lambert2_etendu", "y_lambert2_etendu", "drain"});
			// matRotCults has its own method because it writes the URI of the residue management.
			initializeMatRotCults();
			initializeCSV("matRotFertMin", new String[] {"id_profil_csopra", "id_succession","id_ferti_min","date_ferti_min", "dose_n","dose_p"});
			initializeCSV("matRotFertOrg", new String[] {"id_profil_csopra", "id_succession","id_ferti_org","type_ferti_org","date_ferti_org","masse_carb","fraction_lignine","ratio_c_n","ratio_c_p","ratio_c_s"});
			initializeCSV("matRotIrrigation", new String[] {"id_profil_csopra", "id_succession","id_irrigation","date_irrig", "dose_irrig"});
			// matRotObsCult also uses its own method, because its weather_data_id column is never
			// copied from the input.
			initializeMatRotObsCult();
			initializeCSV("matRotTravSol", new String[] {"id_profil_csopra", "id_succession","id_culture", "type_travsol", "date_travsol"});
			initializeCSV("usmData", new String[] {"id_profil_csopra", "no_horizon", "prof_sup", "prof_inf", "clay", "sand", "silt", "bulkd", "ph"});
			initializeCSV("usmSoilDataTimed", new String[] {"id_profil_csopra", "stock_soc", "var_stock_soc", "date_annee", "demi_ic_stock_soc", "d13c", "stock_n", "c_n"});
	}

	/**
	 * Writes the same usmDataSiteSucc.csv, with the same nine-column header, as the initializeCSV
	 * call in initializeCSVs, but copies the columns by index.
	 */
	@Override
	public void initializeUsmDataSiteSucc() throws EmptyFileException {
		String file = fileMapping.get("usmDataSiteSucc") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("usmDataSiteSucc is empty [empty input file: " + file + "]");
		// Opening the FileWriter creates or truncates the output before the header check runs, so
		// an earlier file of that name is lost even if the check then fails. outDir is joined
		// without a separator and so must already end with one.
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "usmDataSiteSucc.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = new String[]{"id_profil_csopra", "id_succession","periode_debut","periode_fin", "latitude", "longitude", "x_lambert2_etendu", "y_lambert2_etendu", "drain"};
			// The header array goes to the controller before use. It then serves both as the
			// written header and as the keys read from each row, so whatever the check leaves in
			// it decides both.
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "usmDataSiteSucc");	
			csvWriter.writeHeader(header);
			if (inputData.isEmpty()) throw new EmptyFileException("usmDataSiteSucc is empty [empty input file: " + file + "]");
			else {
				// Each row is copied into a fresh map holding only the header's keys, and a column
				// the row lacks is stored as null. The writer emits values in header-array order,
				// so the HashMap's own order has no effect.
				for (Map<String, String> row : inputData) {
	 				Map<String, String> rowContent = new HashMap<>();
					rowContent.put(header[0], row.get(header[0]));
					rowContent.put(header[1], row.get(header[1]));
					rowContent.put(header[2], row.get(header[2]));
					rowContent.put(header[3], row.get(header[3]));
					rowContent.put(header[4], row.get(header[4]));
					rowContent.put(header[5], row.get(header[5]));
					rowContent.put(header[6], row.get(header[6]));
					rowContent.put(header[7], row.get(header[7]));
					rowContent.put(header[8], row.get(header[8]));
					csvWriter.write(rowContent, header);
				}
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			// Errors are printed and swallowed. The method returns normally, leaving the output
			// file empty or partly written.
			e.printStackTrace();
		}
	}

	/**
	 * Same copy as the generic path, except that the residue management column at index 7 is
	 * converted through the controller.
	 */
	@Override
	public void initializeMatRotCults() throws EmptyFileException {
		String file = fileMapping.get("matRotCults") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		// A missing (null) dataframe and an empty one both raise EmptyFileException before any
		// output file is opened.
		if (inputData == null || inputData.isEmpty()) throw new EmptyFileException("MatRotCults is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "matRotCults.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			// Index 7 must remain type_gestion_res, because the loop treats that position
			// specially. Reordering this array would change which column gets converted.
			String[] header = new String[] {"id_profil_csopra", "id_succession","id_culture","nom_culture","type_culture","date_fin","date_fin_text","type_gestion_res", "culture_intermediaire", "date_semis","date_semis_text"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotCults");
			csvWriter.writeHeader(header);
			for (Map<String, String> row : inputData) {
				// Use the URI of the residue management label when one is known
				String type = (row.get(header[7]) != null) ? controller.getURIFromLabel(row.get(header[7])) : null;
				// Falls back to the cell as read. A label the controller resolves is written as
				// its URI, an unresolved label is written unchanged, and a missing cell stays
				// null.
				String type_gestion_res = (type != null) ? type : row.get(header[7]);
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				rowContent.put(header[5], row.get(header[5]));
				rowContent.put(header[6], row.get(header[6]));
				rowContent.put(header[7], type_gestion_res);
				rowContent.put(header[8], row.get(header[8]));
				rowContent.put(header[9], row.get(header[9]));
				rowContent.put(header[10], row.get(header[10]));
				csvWriter.write(rowContent, header);
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces the same file and six columns as initializeCSV("matRotFertMin", ...) in
	 * initializeCSVs, copied by index.
	 */
	@Override
	public void initializeMatRotFertMin() throws EmptyFileException {
		String file = fileMapping.get("matRotFertMin") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("matRotFertMin is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "matRotFertMin.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = new String[] {"id_profil_csopra", "id_succession","id_ferti_min","date_ferti_min", "dose_n","dose_p"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotFertMin");	
			// The header is written before any row, so an input whose rows lack every column still
			// yields a file holding the header line.
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				rowContent.put(header[5], row.get(header[5]));
				csvWriter.write(rowContent, header);
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Produces the same file and ten columns as the matRotFertOrg call to initializeCSV. Output
	 * columns follow this array's order, not the order of the default mapping list.
	 */
	@Override
	public void initializeMatRotFertOrg() throws EmptyFileException {
		String file = fileMapping.get("matRotFertOrg") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("matRotFertOrg is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "matRotFertOrg.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = new String[] {"id_profil_csopra", "id_succession","id_ferti_org", "type_ferti_org","date_ferti_org","masse_carb", "fraction_lignine", "ratio_c_n", "ratio_c_p", "ratio_c_s"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotFertOrg");	
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				rowContent.put(header[5], row.get(header[5]));
				rowContent.put(header[6], row.get(header[6]));
				rowContent.put(header[7], row.get(header[7]));
				rowContent.put(header[8], row.get(header[8]));
				rowContent.put(header[9], row.get(header[9]));
				csvWriter.write(rowContent, header);
			}
			
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Produces the same file and five columns as the matRotIrrigation call to initializeCSV.
	 */
	@Override
	public void initializeMatRotIrrigation() throws EmptyFileException {
		String file = fileMapping.get("matRotIrrigation") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("matRotIrrigation is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "matRotIrrigation.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = new String[]{"id_profil_csopra", "id_succession","id_irrigation","date_irrig", "dose_irrig"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotIrrigation");	
			
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				
				csvWriter.write(rowContent, header);
			}

		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Copies sixteen columns by index, except index 5, which is never read from the input.
	 */
	@Override
	public void initializeMatRotObsCult() throws EmptyFileException {
		String file = fileMapping.get("matRotObsCult") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData == null || inputData.isEmpty()) throw new EmptyFileException("matRotObsCult is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "matRotObsCult.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			// weather_data_id sits at index 5. Indexes 6 to 15 must line up with the names after
			// it, since each put below reads and writes the same position.
			String[] header = new String[] {"id_profil_csopra", "id_succession","id_culture","nom_culture","type_culture", "weather_data_id","num_ordre","date_fin","date_fin_text","culture_intermediaire","rendement","c_plante_aerien_c","c_plante_racine_c","frac_of_stem_that_remains","flag_yield_remains","c_woody_elements"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotObsCult");	
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				// The header alone carries weather_data_id; each written row has no value in that
				// column.
				rowContent.put(header[5], null); 
				rowContent.put(header[6], row.get(header[6]));
				rowContent.put(header[7], row.get(header[7]));
				rowContent.put(header[8], row.get(header[8]));
				rowContent.put(header[9], row.get(header[9]));
				rowContent.put(header[10], row.get(header[10]));
				rowContent.put(header[11], row.get(header[11]));
				rowContent.put(header[12], row.get(header[12]));
				rowContent.put(header[13], row.get(header[13]));
				rowContent.put(header[14], row.get(header[14]));
				rowContent.put(header[15], row.get(header[15]));
								
				csvWriter.write(rowContent, header);
			}

		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Produces the same file and five columns as the matRotTravSol call to initializeCSV.
	 */
	@Override
	public void initializeMatRotTravSol() throws EmptyFileException {
		String file = fileMapping.get("matRotTravSol") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("matRotTravSol is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "matRotTravSol.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = new String[] {"id_profil_csopra", "id_succession","id_culture", "type_travsol", "date_travsol"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotTravSol");	
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				
				csvWriter.write(rowContent, header);
			}

		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Produces the same file as the usmData call to initializeCSV.
	 */
	@Override
	public void initializeUsmData() throws EmptyFileException {
		String file = fileMapping.get("usmData") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("usmData is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "usmData.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			// Output order is clay, sand, silt, while the default mapping lists clay, silt, sand.
			// The written column order comes only from this array.
			String[] header = new String[] {"id_profil_csopra", "no_horizon", "prof_sup", "prof_inf", "clay", "sand", "silt", "bulkd", "ph"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "usmData");	
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				rowContent.put(header[5], row.get(header[5]));
				rowContent.put(header[6], row.get(header[6]));
				rowContent.put(header[7], row.get(header[7]));
				rowContent.put(header[8], row.get(header[8]));
				
				csvWriter.write(rowContent, header);
			}

		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Produces the same file and eight columns as the usmSoilDataTimed call to initializeCSV.
	 * date_annee is written fourth because of its place in this array.
	 */
	@Override
	public void initializeUsmSoilDataTimed() throws EmptyFileException {
		String file = fileMapping.get("usmSoilDataTimed") + ".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		if (inputData.isEmpty()) throw new EmptyFileException("usmSoilDataTimed is empty [empty input file: " + file + "]");
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir + "usmSoilDataTimed.csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = new String[] {"id_profil_csopra", "stock_soc", "var_stock_soc", "date_annee", "demi_ic_stock_soc", "d13c", "stock_n", "c_n"};
			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "usmSoilDataTimed");	
			csvWriter.writeHeader(header);
			
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				rowContent.put(header[0], row.get(header[0]));
				rowContent.put(header[1], row.get(header[1]));
				rowContent.put(header[2], row.get(header[2]));
				rowContent.put(header[3], row.get(header[3]));
				rowContent.put(header[4], row.get(header[4]));
				rowContent.put(header[5], row.get(header[5]));
				rowContent.put(header[6], row.get(header[6]));
				rowContent.put(header[7], row.get(header[7]));
				
				csvWriter.write(rowContent, header);
			}

		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}	
	}

    /**
     * Generic writer used by initializeCSVs. It resolves name to an input file through
     * fileMapping, so "usmData" with the default "usm_data" reads the dataframe key "usm_data.csv"
     * and writes outDir + "usmData.csv".
     */
    private void initializeCSV(String name, String[] headers) throws EmptyFileException {
		String file = fileMapping.get(name)+".csv";
		List<Map<String, String>> inputData = dataframes.get(file);
		// A missing or empty dataframe raises EmptyFileException before the output file is
		// created, so nothing is written for that table and initializeCSVs stops there.
		if (inputData == null || inputData.isEmpty()) { throw new EmptyFileException(name + " is empty [ Empty/notFound input file : " + file + " ] "); }
		try (ICsvMapWriter csvWriter = new CsvMapWriter(new FileWriter(outDir+name+".csv", StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
			// The controller may rewrite the headers array. The rewritten names are then used both
			// for the written header and for reading each row.
			controller.checkColumnsAndReplaceHeaders(headers, new Integer[0], null, name);
			csvWriter.writeHeader(headers);
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<>();
				// Only header columns are kept. Extra input columns are dropped, and absent ones
				// become null, which the writer emits as a column with no value.
				for(String header : headers) {
					rowContent.put(header, row.get(header));
				}
				csvWriter.write(rowContent, headers);
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			// Errors are printed and swallowed, so the caller moves on to the next table with this
			// output possibly empty or partial.
			e.printStackTrace();
		}
    }

}
