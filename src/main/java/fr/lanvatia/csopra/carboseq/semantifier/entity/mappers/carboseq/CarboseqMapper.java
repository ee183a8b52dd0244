/*
 * Converts tabular input, held in memory as lists of row maps keyed by file name, into a fixed set
 * of CSV tables written under outDir. The constructor resolves default column mappings from labels
 * to URIs through the controller, fills in any file and column mappings still empty, then
 * validates the input columns. Each initialize method looks up its input table by mapped file
 * name, writes a header, and emits one output row per kept input row, plus a second row for cover
 * crops or biochar where a value calls for it. Row ids are built as profile id, succession 1 and
 * num joined by underscores. The idsNotFound set is the state shared between methods: the site
 * method fills it, and the other initializers skip rows whose profile id it holds.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.carboseq;

import fr.lanvatia.csopra.carboseq.semantifier.entity.PropertyMapping;
import fr.lanvatia.csopra.carboseq.semantifier.entity.mappers.Mapper;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.ColumnOutOfIndexException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MissingColumnsException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.WrongColumnInputException;
import fr.lanvatia.csopra.carboseq.semantifier.utils.Utils;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Relies on inherited state (controller, mapping, fileMapping, outDir); controller must already be
 * usable when the super constructor returns, since loadDefaultMapping calls it next.
 */
public final class CarboseqMapper extends Mapper {

	/**
	 * Profile ids to leave out of every output table. Only initializeUsmDataSiteSucc adds to it,
	 * and only when the crop table is empty, so the skips in other initializers remove rows only
	 * if they run after it.
	 */
	private final Set<Integer> idsNotFound = new HashSet<Integer>();
	/**
	 * Maps an internal column key to the URI found for its label. Map.get on the lookup result
	 * gives null for a label it lacks, and that null is stored as the default.
	 */
	private final Map<String, String> defaultMapping = new HashMap<String, String>();

	/**
	 * Carboseq Mapper constructor
	 * 
	 * @param dataframes {@link TreeMap} of input data
	 * @throws MissingColumnsException
	 */
	public CarboseqMapper(final TreeMap<String, List<Map<String, String>>> dataframes) throws MissingColumnsException {
		super(dataframes, "carboseq");
		// Order matters: defaults must exist before setDefaultMappingForAbsentColumns copies them,
		// and validation runs last so it checks the mappings after defaults are filled in.
		loadDefaultMapping();
		setDefaultMappingForAbsentColumns();
		validateInputCsvColumns();
	}

	private void loadDefaultMapping() {

		// Both the internal keys and the labels are sent, but only label entries are read back
		// below. For example masse_carb takes the URI found for EOM_C, and
		// frac_of_stem_that_remains takes the URI found for prop_residue_removal.
		List<String> NamesList = new ArrayList<String>(Arrays.asList("id_profil_csopra", "num", "ci_cc", "masse_carb",
				"biochar_c", "dose_irrig", "yield", "till", "clay", "ph", "silt", "longitude", "latitude", "stock_soc",
				"crop_code", "frac_of_stem_that_remains", "c_woody_elements",
				/* Modifière carboseq */
				"ID", "NUM", "CI_CC", "EOM_C", "BIOCHAR_C", "Irrig", "Yield", "Till", "CLAY", "pH", "SILT", "LON",
				"LAT", "OC_THA", "CROP", "prop_residue_removal", "C_WOODY_ELEMENTS", "SOWING_DATE", "HARVEST_DATE"));

		// One batched lookup for all labels instead of one controller call per default.
		Map<String, String> names = controller.getURIsFromLabels(NamesList);

		defaultMapping.put("id_profil_csopra", names.get("ID"));
		defaultMapping.put("num", names.get("NUM"));
		defaultMapping.put("ci_cc", names.get("CI_CC"));
		defaultMapping.put("masse_carb", names.get("EOM_C"));
		defaultMapping.put("biochar_c", names.get("BIOCHAR_C"));
		defaultMapping.put("dose_irrig", names.get("Irrig"));
		defaultMapping.put("yield", names.get("Yield"));
		defaultMapping.put("till", names.get("Till"));
		defaultMapping.put("clay", names.get("CLAY"));
		defaultMapping.put("ph", names.get("pH"));
		defaultMapping.put("silt", names.get("SILT"));
		defaultMapping.put("longitude", names.get("LON"));
		defaultMapping.put("latitude", names.get("LAT"));
		defaultMapping.put("stock_soc", names.get("OC_THA"));
		defaultMapping.put("crop_code", names.get("CROP"));
		defaultMapping.put("frac_of_stem_that_remains", names.get("prop_residue_removal"));
		defaultMapping.put("c_woody_elements", names.get("C_WOODY_ELEMENTS"));
	}

	/**
	 * Ties each output table to an input kind, crop or soil, and to the keys that may receive a
	 * default. matRotFertMin passes null, so it gets neither a file nor column defaults. Keys read
	 * later such as date_semis_text, date_fin_text and eom_type get no default here.
	 */
	@Override
	public void setDefaultMappingForAbsentColumns() {
		setDefaultMappingIfAbsentFile("matRotCult", "crop",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "num", "ci_cc", "crop_code")));
		setDefaultMappingIfAbsentFile("matRotFertMin", "crop", null);
		setDefaultMappingIfAbsentFile("matRotFertOrg", "crop",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "masse_carb", "biochar_c", "num")));
		setDefaultMappingIfAbsentFile("matRotIrrigation", "crop",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "num", "dose_irrig")));
		setDefaultMappingIfAbsentFile("matRotObsCult", "crop", new ArrayList<String>(
				Arrays.asList("id_profil_csopra", "num", "ci_cc", "yield", "frac_of_stem_that_remains", "c_woody_elements")));
		setDefaultMappingIfAbsentFile("matRotTravSol", "crop",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "num", "till")));
		setDefaultMappingIfAbsentFile("usmData", "soil",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "clay", "ph", "silt")));
		setDefaultMappingIfAbsentFile("usmDataSiteSucc", "soil",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "longitude", "latitude")));
		setDefaultMappingIfAbsentFile("usmSoilDataTimed", "soil",
				new ArrayList<String>(Arrays.asList("id_profil_csopra", "stock_soc")));
	}

	@Override
	protected void setDefaultMappingIfAbsentFile(final String file, final String extFile, final List<String> cols) {
		// A null list returns before fileMapping is touched, so the file entry stays as it was.
		if (cols == null)
			return;
		else if (fileMapping.get(file) == null)
			fileMapping.put(file, extFile);
		// mapFile is read in the loop below, so whenever cols is non-null an entry for file is
		// expected in mapping.
		Map<String, String> mapFile = mapping.containsKey(file) ? mapping.get(file).getMapping() : null;

		// Only null entries are replaced. For usmData with clay already mapped to a column and the
		// other keys null, id_profil_csopra, ph and silt receive defaults and clay keeps its
		// column.
		for (String col : cols)
			if (mapFile.get(col) == null)
				mapping.get(file).getMapping().put(col, defaultMapping.get(col));
	}

	@Override
	public void initializeUsmDataSiteSucc() {
		// Input file name is the mapped name plus ".csv"; with the default set in the constructor
		// this is "soil.csv".
		String file = getFileMapping().get("usmDataSiteSucc") + ".csv";
		List<Map<String, String>> inputData = getDataframes().get(file);

		// Loading input crop file
		String cropFile = getFileMapping().get("matRotCult") + ".csv";
		List<Map<String, String>> cropData = getDataframes().get(cropFile);

		// try-with-resources closes the writer on the early returns below and when an exception
		// leaves the block.
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "usmDataSiteSucc.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "id_succession", "periode_debut", "periode_fin", "latitude",
					"longitude", "x_lambert2_etendu", "y_lambert2_etendu", "drain", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "usmDataSiteSucc");

			// The header is written before the emptiness checks, so once this line runs the output
			// has a header even when no rows follow.
			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("usmDataSiteSucc is empty [empty input file: " + file + "]");
				return;
			}

			// colMapping is fetched before the crop check because the idsNotFound loop needs the
			// mapped id column.
			Map<String, String> colMapping = getMapping().get("usmDataSiteSucc").getMapping();

			// With no crop data, every profile id in the site file goes into idsNotFound. This
			// leaves usmDataSiteSucc.csv with only its header and drops those profiles from every
			// later output. The id must parse as an Integer once its whitespace is removed.
			if ((cropData == null) || (cropData.isEmpty())) {
				controller.getLogger().warn("usmDataSiteSucc is empty [empty input crop file: " + cropFile + "]");
				for (int i = 0; i < inputData.size(); i++)
					idsNotFound.add(Integer.valueOf(Utils.removeWhiteSpaces(inputData.get(i).get(colMapping.get("id_profil_csopra")))));
				return;
			}

			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "latitude", "longitude" };

			// Lookups below index colNames after this call, so whatever the call leaves in the
			// array is what gets looked up.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "usmDataSiteSucc");

			String idCol = colMapping.get(colNames[0]);
			String latitudeCol = colMapping.get(colNames[1]);
			String longitudeCol = colMapping.get(colNames[2]);

			// Every row gets succession 1 and drain 1; neither value changes inside the loop.
			int id_succession = 1;
			int drain = 1;

			// No idsNotFound check is needed here: the set is filled only on the path that returns
			// before this loop.
			for (Map<String, String> row : inputData) {
				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(id_succession));
				// Fixed start date for every profile; end date and the two lambert coordinates
				// stay null.
				rowContent.put(header[2], "2000-01-01");
				rowContent.put(header[3], null);
				rowContent.put(header[4], row.get(latitudeCol));
				rowContent.put(header[5], row.get(longitudeCol));
				rowContent.put(header[6], null);
				rowContent.put(header[7], null);
				rowContent.put(header[8], String.valueOf(drain));
				csvWriter.write(rowContent, header);
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initializeMatRotCults() {
		// With the default input kind this reads "crop.csv".
		String file = getFileMapping().get("matRotCult") + ".csv";
		List<Map<String, String>> inputData = getDataframes().get(file);
		// Returns before the writer is opened, so, unlike the other initializers, an empty input
		// creates no matRotCults.csv at all.
		if ((inputData == null) || (inputData.isEmpty())) {
			controller.getLogger().warn("matRotCults is empty [empty input file: " + file + "]");
			return;
		}
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "matRotCults.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {

			Map<String, String> colMapping = getMapping().get("matRotCult").getMapping();
			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "num", "ci_cc", "crop_code", "date_semis_text", "date_fin_text" };

			// The column lookups follow this call, so they see the array as the call leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "matRotCult");

			String idCol = colMapping.get(colNames[0]);
			String numCol = colMapping.get(colNames[1]);
			String ci_ccCol = colMapping.get(colNames[2]);
			String crop_codeCol = colMapping.get(colNames[3]);
			String sowing_dateCol = colMapping.get(colNames[4]);
			String harvest_dateCol = colMapping.get(colNames[5]);

			int id_succession = 1;

			String[] header = { "id_profil_csopra", "id_succession", "id_culture", "nom_culture", "type_culture",
					"date_fin", "date_fin_text", "type_gestion_res", "culture_intermediaire", "date_semis",
					"date_semis_text", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotCults");

			csvWriter.writeHeader(header);
			for (Map<String, String> row : inputData) {
				// Integer.valueOf throws NumberFormatException for an id that is not an integer
				// after whitespace removal; it is not caught and ends the method.
				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;

				// Looked up again for each row; when the controller finds no URI, the plain label
				// is written instead.
				String type = controller.getURIFromLabel("Paille exportée");
				String type_gestion_res = (type != null) ? type : "Paille exportée";

				int culture_intermediaire = 0;

				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(id_succession));
				// For id "12" and num "3" this gives "12_1_3".
				rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol));
				rowContent.put(header[3], row.get(crop_codeCol));
				rowContent.put(header[4], null);
				rowContent.put(header[5], null);
				rowContent.put(header[6], row.get(harvest_dateCol));
				rowContent.put(header[7], type_gestion_res);
				rowContent.put(header[8], String.valueOf(culture_intermediaire));
				rowContent.put(header[9], null);
				rowContent.put(header[10], row.get(sowing_dateCol));
				csvWriter.write(rowContent, header);

				// A null ci_cc throws NullPointerException and a non-numeric one
				// NumberFormatException, both uncaught. With ci_cc "0.5" a second row follows;
				// with "0" or a negative value none does.
				if (Double.parseDouble(row.get(ci_ccCol)) > 0) {
					type = controller.getURIFromLabel("Laissé sur place");
					type_gestion_res = (type != null) ? type : "Laissé sur place";

					String nom = controller.getURIFromLabel("Cover crop");
					String nom_culture = (nom != null) ? nom : "Cover crop";

					culture_intermediaire = 1;

					// The same map is reused, so keys not reset here (profile id, succession,
					// nulls) carry over from the main row. Both date text columns are cleared, and
					// the id becomes "12_1_3_CC".
					rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol) + "_CC");
					rowContent.put(header[3], nom_culture);
					rowContent.put(header[7], type_gestion_res);
					rowContent.put(header[8], String.valueOf(culture_intermediaire));
					rowContent.put(header[6], null);
					rowContent.put(header[10], null);
					csvWriter.write(rowContent, header);
				}

			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes nothing, so no matRotFertMin.csv is produced.
	 */
	@Override
	public void initializeMatRotFertMin() {
	}

	@Override
	public void initializeMatRotFertOrg() {
		// With the default input kind this reads "crop.csv".
		String file = getFileMapping().get("matRotFertOrg") + ".csv";
		List<Map<String, String>> inputData = getDataframes().get(file);
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "matRotFertOrg.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "id_succession", "id_ferti_org", "type_ferti_org",
					"date_ferti_org", "masse_carb", "fraction_lignine", "ratio_c_n", "ratio_c_p", "ratio_c_s", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotFertOrg");

			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("matRotFertOrg is empty [empty input file: " + file + "]");
				return;
			}
			Map<String, String> colMapping = getMapping().get("matRotFertOrg").getMapping();
			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "num", "masse_carb", "biochar_c", "eom_type" };

			// The column lookups follow this call and use the array as it leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "matRotFertOrg");

			String idCol = colMapping.get(colNames[0]);
			String numCol = colMapping.get(colNames[1]);
			String masseCarbCol = colMapping.get(colNames[2]);
			String biocharCol = colMapping.get(colNames[3]);
			String eomTypeCol = colMapping.get(colNames[4]);

			int id_succession = 1;

			for (Map<String, String> row : inputData) {
				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;

				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(id_succession));
				// Same composite id as in matRotCults, e.g. "12_1_3".
				rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol));
				// Organic input type comes straight from the mapped eom_type column, with no URI
				// lookup.
				rowContent.put(header[3], row.get(eomTypeCol));
				rowContent.put(header[4], null);
				rowContent.put(header[5], row.get(masseCarbCol));
				rowContent.put(header[6], null);
				rowContent.put(header[7], null);
				rowContent.put(header[8], null);
				rowContent.put(header[9], null);
				csvWriter.write(rowContent, header);

				// Runs after the main row is written, so that row is already in the file when this
				// exception is thrown; it is not caught here.
				if (row.get(biocharCol) == null) {
					throw new NullPointerException("biocharCol is null");
				}

				// Any non-zero value, negative included, adds a biochar row. With biochar "2.5"
				// the row id is "12_1_3_BC" and masse_carb is 2.5; "0" and "0.0" add nothing.
				if (Double.parseDouble(row.get(biocharCol)) != 0) {
					String type = controller.getURIFromLabel("BioChar");
					String type_ferti_org = (type != null) ? type : "BioChar";

					// Reuses the main row's map, so the date and ratio columns stay null as set
					// above.
					rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol) + "_BC");
					rowContent.put(header[3], type_ferti_org);
					rowContent.put(header[5], row.get(biocharCol));
					csvWriter.write(rowContent, header);
				}
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initializeMatRotIrrigation() {
		// With the default input kind this reads "crop.csv".
		String file = getFileMapping().get("matRotIrrigation") + ".csv";
		List<Map<String, String>> inputData = getDataframes().get(file);
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "matRotIrrigation.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "id_succession", "id_irrigation", "date_irrig", "dose_irrig", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotIrrigation");

			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("matRotIrrigation is empty [empty input file: " + file + "]");
				return;
			}

			Map<String, String> colMapping = getMapping().get("matRotIrrigation").getMapping();
			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "dose_irrig", "num" };

			// The column lookups follow this call and use the array as it leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "matRotIrrigation");

			String idCol = colMapping.get(colNames[0]);
			String doseIrrigCol = colMapping.get(colNames[1]);
			String numCol = colMapping.get(colNames[2]);

			// Constant 1 for every row, used both as its own column and inside id_irrigation.
			int id_succession = 1;

			for (Map<String, String> row : inputData) {
				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;

				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(id_succession));
				// Id built like the crop ids, e.g. "12_1_3"; the irrigation date stays null.
				rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol));
				rowContent.put(header[3], null);
				rowContent.put(header[4], row.get(doseIrrigCol));
				csvWriter.write(rowContent, header);

			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initializeMatRotObsCult() {
		// Load input Data
		String file = getFileMapping().get("matRotObsCult") + ".csv";
		List<Map<String, String>> inputData = getDataframes().get(file);

		// Loading input crop files Data
		String cropFile = getFileMapping().get("matRotCult") + ".csv";
		// The crop table is checked only for emptiness here; no rows are read from it.
		List<Map<String, String>> cropData = getDataframes().get(cropFile);

		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "matRotObsCult.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "id_succession", "id_culture", "nom_culture", "type_culture",
					"weather_data_id", "num_ordre", "date_fin", "date_fin_text", "culture_intermediaire", "rendement",
					"c_plante_aerien_c", "c_plante_racine_c", "frac_of_stem_that_remains", "flag_yield_remains",
					"c_woody_elements", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotObsCult");

			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("matRotObsCult is empty [empty input file: " + file + "]");
				return;
			}

			// Both tables must be non-empty for any row to be written; otherwise only the header
			// remains.
			if ((cropData == null) || (cropData.isEmpty())) {
				controller.getLogger().warn("matRotObsCult is empty [empty crop file: " + cropFile + "]");
				return;
			}

			Map<String, String> colMapping = getMapping().get("matRotObsCult").getMapping();

			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "num", "ci_cc", "yield", "crop_code",
					"frac_of_stem_that_remains", "c_woody_elements", };

			// The column lookups follow this call and use the array as it leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "matRotObsCult");

			String idCol = colMapping.get(colNames[0]);
			String numCol = colMapping.get(colNames[1]);
			String ci_ccCol = colMapping.get(colNames[2]);
			String yieldCol = colMapping.get(colNames[3]);
			String fracOfStemThatRemainsCol = colMapping.get(colNames[5]);
			String cWoodyElementsCol = colMapping.get(colNames[6]);

			Map<String, String> cropMapping = getMapping().get("matRotCult").getMapping();

			// The crop_code column name comes from the matRotCult mapping, but its value is read
			// from the observation row.
			String crop_codeCol = cropMapping.get(colNames[4]);

			int id_succession = 1;

			for (Map<String, String> row : inputData) {
				// Reset for each row, because the cover-crop branch sets it to 1.
				int culture_intermediaire = 0;
				String woody_elements = row.get(cWoodyElementsCol);
				// These checks run before the idsNotFound skip, so a row for a skipped profile
				// still fails on a null or negative value. WrongColumnInputException fails the run.
				if (woody_elements == null) {
					throw new WrongColumnInputException("c_woody_elements is null");
				} else if (Double.parseDouble(woody_elements) < 0) {
					throw new WrongColumnInputException("C_WOODY_ELEMENTS value is incorrect (negative value)");
				}

				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;
				// Unlike c_woody_elements, this check runs after the skip, so skipped profiles are
				// not tested on this column.
				String fracOfStemThatRemainsStr = row.get(fracOfStemThatRemainsCol);
				float fracOfStemThatRemains = 0.0F;
				if (fracOfStemThatRemainsStr == null) {
					throw new WrongColumnInputException("c_fracOfStemThatRemainsStr is null");
				} else if (Double.parseDouble(fracOfStemThatRemainsStr) < 0) {
					throw new WrongColumnInputException(
							"FRAC_OF_STEM_THAT_REMAINS value is incorrect (negative value)");
				}
				// If parsing fails the value stays 0, and the row then reports a remaining
				// fraction of 1.
				try {
					fracOfStemThatRemains = Float.parseFloat(fracOfStemThatRemainsStr);
				} catch (NumberFormatException e) {
					System.err.println("Error parsing double fracOfStemThatRemain, wrong format: " + e.getMessage());
				}

				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(id_succession));
				rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol));
				rowContent.put(header[3], row.get(crop_codeCol));
				rowContent.put(header[4], null);
				rowContent.put(header[5], null);
				rowContent.put(header[6], null);
				rowContent.put(header[7], null);
				rowContent.put(header[8], null);
				rowContent.put(header[9], String.valueOf(culture_intermediaire));
				rowContent.put(header[10], row.get(yieldCol));
				rowContent.put(header[11], null);
				rowContent.put(header[12], null);
				// Output is one minus the input: 0.25 gives 0.75, and an input of 0 gives 1.
				rowContent.put(header[13], String.valueOf(1.0F - fracOfStemThatRemains));
				rowContent.put(header[14], null);
				rowContent.put(header[15], row.get(cWoodyElementsCol));
				csvWriter.write(rowContent, header);

				// As in matRotCults, a ci_cc above 0 adds the cover-crop row. That row takes ci_cc as its
				// rendement, a remaining fraction of 1 and zero woody elements. The other columns
				// carry over from the main row.
				if (Double.parseDouble(row.get(ci_ccCol)) > 0) {

					int c_woody_elements = 0;

					String nom = controller.getURIFromLabel("Cover crop");
					String nom_culture = (nom != null) ? nom : "Cover crop";

					culture_intermediaire = 1;

					// Reuses the main row's map, so crop_code-independent fields such as
					// succession and the null columns carry over.
					rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol) + "_CC");
					rowContent.put(header[3], nom_culture);
					rowContent.put(header[9], String.valueOf(culture_intermediaire));
					rowContent.put(header[10], row.get(ci_ccCol));
					rowContent.put(header[13], String.valueOf(1));
					rowContent.put(header[15], String.valueOf(c_woody_elements));
					csvWriter.write(rowContent, header);
				}
			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		} catch (WrongColumnInputException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void initializeMatRotTravSol() {
		// With the default input kind this reads "crop.csv".
		String file = getFileMapping().get("matRotTravSol") + ".csv";
		List<Map<String, String>> inputData = getDataframes().get(file);
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "matRotTravSol.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "id_succession", "id_culture", "type_travsol", "date_travsol", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "matRotTravSol");

			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("matRotTravSol is empty [empty input file: " + file + "]");
				return;
			}

			// getMapping entries are TreeMaps, so the column map is held under that type here.
			TreeMap<String, String> colMapping = getMapping().get("matRotTravSol").getMapping();

			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "till", "num" };

			// The column lookups follow this call and use the array as it leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "matRotTravSol");

			String idCol = colMapping.get(colNames[0]);
			String tillCol = colMapping.get(colNames[1]);
			String numCol = colMapping.get(colNames[2]);

			int id_succession = 1;

			for (Map<String, String> row : inputData) {
				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;

				String type_travsol;
				// Only the exact strings "0" and "1" match, so "1.0" or " 1" falls to default. A
				// null value makes the String switch throw NullPointerException.
				switch (row.get(tillCol)) {
				case "0":
					type_travsol = "Zero tillage";
					break;
				case "1":
					type_travsol = "Inversion tillage";
					break;
				default:
					// Not caught by this method; rows already written stay in the file and the
					// writer is closed by try-with-resources.
					throw new IllegalArgumentException("Unknown tillage type: " + row.get(tillCol));
				}
				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(id_succession));
				rowContent.put(header[2], row.get(idCol) + "_" + id_succession + "_" + row.get(numCol));
				// Written as plain text labels, with no URI lookup as the other tables do.
				rowContent.put(header[3], type_travsol);
				rowContent.put(header[4], null);
				csvWriter.write(rowContent, header);

			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initializeUsmData() {
		// Load input Data
		String file = getFileMapping().get("usmData") + ".csv";
		// With the default input kind this reads "soil.csv".
		List<Map<String, String>> inputData = getDataframes().get(file);
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "usmData.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "no_horizon", "prof_sup", "prof_inf", "clay", "sand", "silt",
					"bulkd", "ph", };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "usmData");

			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("usmData is empty [empty input file: " + file + "]");
				return;
			}

			Map<String, String> colMapping = getMapping().get("usmData").getMapping();

			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "clay", "ph", "silt" };

			// The column lookups follow this call and use the array as it leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "usmData");

			String idCol = colMapping.get(colNames[0]);
			String clayCol = colMapping.get(colNames[1]);
			String phCol = colMapping.get(colNames[2]);
			String siltCol = colMapping.get(colNames[3]);

			// Each profile becomes a single horizon from depth 0 to 30; these values never change
			// in the loop.
			int no_horizon = 1;
			int prof_sup = 0;
			int prof_inf = 30;

			for (Map<String, String> row : inputData) {
				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;

				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], String.valueOf(no_horizon));
				rowContent.put(header[2], String.valueOf(prof_sup));
				rowContent.put(header[3], String.valueOf(prof_inf));
				rowContent.put(header[4], row.get(clayCol));
				// sand and bulkd have no input column and stay null.
				rowContent.put(header[5], null);
				rowContent.put(header[6], row.get(siltCol));
				rowContent.put(header[7], null);
				rowContent.put(header[8], row.get(phCol));
				csvWriter.write(rowContent, header);

			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initializeUsmSoilDataTimed() {
		// Load input Data
		String file = getFileMapping().get("usmSoilDataTimed") + ".csv";
		// With the default input kind this reads "soil.csv".
		List<Map<String, String>> inputData = getDataframes().get(file);
		try (ICsvMapWriter csvWriter = new CsvMapWriter(
				new FileWriter(outDir + "usmSoilDataTimed.csv", StandardCharsets.UTF_8),
				CsvPreference.STANDARD_PREFERENCE)) {
			String[] header = { "id_profil_csopra", "stock_soc", "var_stock_soc", "date_annee", "demi_ic_stock_soc",
					"d13c", "stock_n", "c_n" };

			controller.checkColumnsAndReplaceHeaders(header, new Integer[0], null, "usmSoilDataTimed");

			csvWriter.writeHeader(header);
			if ((inputData == null) || (inputData.isEmpty())) {
				controller.getLogger().warn("usmSoilDataTimed is empty [empty input file: " + file + "]");
				return;
			}

			Map<String, String> colMapping = getMapping().get("usmSoilDataTimed").getMapping();

			// Select line of interest with desired mapping
			String[] colNames = { "id_profil_csopra", "stock_soc" };

			// The column lookups follow this call and use the array as it leaves it.
			controller.checkColumnsAndReplaceHeaders(colNames, new Integer[0], null, "usmSoilDataTimed");

			String idCol = colMapping.get(colNames[0]);
			String stock_socCol = colMapping.get(colNames[1]);

			for (Map<String, String> row : inputData) {
				// As in the other tables, a non-integer id throws NumberFormatException here and
				// is not caught.
				if (idsNotFound.contains(Integer.valueOf(Utils.removeWhiteSpaces(row.get(idCol)))))
					continue;
				Map<String, String> rowContent = new HashMap<String, String>();
				rowContent.put(header[0], row.get(idCol));
				rowContent.put(header[1], row.get(stock_socCol));
				rowContent.put(header[2], null);
				// Every stock gets the same fixed date as the site start date; the remaining soil
				// columns stay null.
				rowContent.put(header[3], "2000-01-01");
				rowContent.put(header[4], null);
				rowContent.put(header[5], null);
				rowContent.put(header[6], null);
				rowContent.put(header[7], null);
				csvWriter.write(rowContent, header);

			}
		} catch (IOException | ColumnOutOfIndexException e) {
			e.printStackTrace();
		}
	}
}
