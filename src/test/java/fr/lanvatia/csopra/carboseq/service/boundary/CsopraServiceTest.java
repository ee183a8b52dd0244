/*
 * Drives the /semantify endpoint of a running Quarkus application end to end. Each test builds an
 * input zip in memory from name and content pairs, posts it as the zipFile part with optional
 * query parameters (mapper, no-row-check, nb-check), asserts the status code, and for successful
 * runs unzips the reply into a sorted name to content map. The checks cover the tables produced by
 * the carboseq and aial mappers, column selection by file name suffix, the row type check, request
 * errors and the mapper rules.
 */
package fr.lanvatia.csopra.carboseq.service.boundary;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.response.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

@QuarkusTest
class CsopraServiceTest {

    static final String NS = "http://csopralibs.org#";
    /**
     * Two crop rows: Wheat with Till 1 and a 0.25 residue removal, and Maize with a CI_CC of 1.5,
     * a BIOCHAR_C of 2.0 and an Irrig of 120.
     */
    static final String CROP = "ID,NUM,CROP,SOWING_DATE,HARVEST_DATE,CI_CC,EOM_C,EOM_TYPE,BIOCHAR_C,Irrig,Yield,Till,prop_residue_removal,C_WOODY_ELEMENTS\n"
            + "1,1,Wheat,2020-10-15,2021-07-20,0,1.2,Manure,0,0,7.5,1,0.25,0\n"
            + "2,1,Maize,2021-04-20,2021-10-05,1.5,0,Compost,2.0,120,9.1,0,0,0\n";
    /**
     * OC_THA holds values in kg/ha (45000, 52000), which the units.csv file of the first test
     * declares.
     */
    static final String SOIL = "ID,LON,LAT,CLAY,pH,SILT,OC_THA\n1,2.35,48.85,22,6.8,41,45000\n2,1.44,43.6,30,7.2,35,52000\n";
    /**
     * Alternating file names and contents, nine files in all, with usm_data_site_succ.csv as the
     * last pair; the tests below cut pairs out by index.
     */
    static final String[] AIAL = {
            "mat_rot_cult.csv", "id_profil_csopra,id_succession,id_culture,nom_culture,type_culture,date_fin,date_fin_text,type_gestion_res,culture_intermediaire,date_semis,date_semis_text\n"
                    + "1,1,1_1_1,Wheat,main,2021-07-20,20/07/2021,Paille exportée,0,2020-10-15,15/10/2020\n",
            "mat_rot_fert_min.csv", "id_profil_csopra,id_succession,id_ferti_min,date_ferti_min,dose_n,dose_p\n1,1,1_1_1,2021-03-01,120,30\n",
            "mat_rot_fert_org.csv", "id_profil_csopra,id_succession,id_ferti_org,type_ferti_org,date_ferti_org,masse_carb,fraction_lignine,ratio_c_n,ratio_c_p,ratio_c_s\n"
                    + "1,1,1_1_1,Manure,2020-09-01,1.2,0.1,12,40,80\n",
            "mat_rot_irrigation.csv", "id_profil_csopra,id_succession,id_irrigation,date_irrig,dose_irrig\n1,1,1_1_1,2021-06-01,30\n",
            "mat_rot_obs_cult.csv", "id_profil_csopra,id_succession,id_culture,nom_culture,type_culture,num_ordre,date_fin,date_fin_text,culture_intermediaire,rendement,c_plante_aerien_c,c_plante_racine_c,frac_of_stem_that_remains,flag_yield_remains,c_woody_elements\n"
                    + "1,1,1_1_1,Wheat,main,1,2021-07-20,20/07/2021,0,7.5,2.1,0.8,0.75,1,0\n",
            "mat_rot_trav_sol.csv", "id_profil_csopra,id_succession,id_culture,type_travsol,date_travsol\n1,1,1_1_1,Inversion tillage,2020-10-01\n",
            "usm_data.csv", "id_profil_csopra,no_horizon,prof_sup,prof_inf,clay,sand,silt,bulkd,ph\n1,1,0,30,22,37,41,1.35,6.8\n",
            "usm_soil_data_timed.csv", "id_profil_csopra,stock_soc,var_stock_soc,date_annee,demi_ic_stock_soc,d13c,stock_n,c_n\n1,45.2,0.3,2010,1.1,-26.5,4.1,11\n",
            "usm_data_site_succ.csv", "id_profil_csopra,id_succession,periode_debut,periode_fin,latitude,longitude,x_lambert2_etendu,y_lambert2_etendu,drain\n"
                    + "1,1,2000-01-01,2021-12-31,48.85,2.35,600000,2428000,0\n"};

    @Test
    void carboseqZipGivesTheCarboseqTables() {
        // The _all suffix selects every column, and units.csv declares the unit of the OC_THA
        // column of the soil file.
        Map<String, String> out = unzip(post("", 200, "crop_all.csv", CROP, "soil_all.csv", SOIL,
                "units.csv", "Filename,Column,Unit\nsoil,OC_THA,kg/ha\n"));

        // The keys come sorted from the TreeMap; the inputs are copied under input/ without
        // suffix, next to eight output tables, mapping.csv and uris.json.
        assertEquals("[input/crop.csv, input/soil.csv, input/units.csv, mapping.csv, output/matRotCults.csv, output/matRotFertOrg.csv, "
                + "output/matRotIrrigation.csv, output/matRotObsCult.csv, output/matRotTravSol.csv, output/usmData.csv, "
                + "output/usmDataSiteSucc.csv, output/usmSoilDataTimed.csv, uris.json]", out.keySet().toString());
        // Header names turn into URIs: ID into ProfileId and CROP into Crop, while NUM keeps its
        // name.
        assertTrue(out.get("input/crop.csv").startsWith(NS + "ProfileId,NUM," + NS + "Crop,"));
        // The ids join the profile and succession numbers, as in 2_1_1, and Maize's nonzero CI_CC
        // of 1.5 adds a cover crop row with the _CC suffix that is left on the field.
        assertTrue(out.get("output/matRotCults.csv").contains("1,1,1_1_1," + NS + "Wheat,,,2021-07-20," + NS + "StrawExported,0,,2020-10-15\r\n"
                + "2,1,2_1_1," + NS + "Maize,,,2021-10-05," + NS + "StrawExported,0,,2021-04-20\r\n"
                + "2,1,2_1_1_CC," + NS + "CoverCrop,,,," + NS + "LeftOnField,1,,\r\n"));
        // EOM_C fills the carbon mass column, and Maize's BIOCHAR_C of 2.0 adds a Biochar row with
        // the _BC suffix.
        assertTrue(out.get("output/matRotFertOrg.csv").contains("1,1,1_1_1," + NS + "Manure,,1.2,,,,\r\n2,1,2_1_1," + NS + "Compost,,0,,,,\r\n"
                + "2,1,2_1_1_BC," + NS + "Biochar,,2.0,,,,\r\n"));
        // frac_of_stem_that_remains matches 1 minus prop_residue_removal: 0.25 gives 0.75 and 0
        // gives 1.0; the cover crop row carries CI_CC 1.5 where the crops carry their yield.
        assertTrue(out.get("output/matRotObsCult.csv").contains("1,1,1_1_1," + NS + "Wheat,,,,,,0,7.5,,,0.75,,0\r\n"
                + "2,1,2_1_1," + NS + "Maize,,,,,,0,9.1,,,1.0,,0\r\n2,1,2_1_1_CC," + NS + "CoverCrop,,,,,,1,1.5,,,1,,0\r\n"));
        // Till 1 becomes Inversion tillage and Till 0 becomes Zero tillage.
        assertTrue(out.get("output/matRotTravSol.csv").contains("1,1,1_1_1,Inversion tillage,\r\n2,1,2_1_1,Zero tillage,\r\n"));
        // Maize's Irrig of 120 becomes the irrigation dose.
        assertTrue(out.get("output/matRotIrrigation.csv").contains("2,1,2_1_1,,120\r\n"));
        // The soil horizon runs from 0 to 30, with CLAY 22, SILT 41 and pH 6.8 from the first soil
        // row.
        assertTrue(out.get("output/usmData.csv").contains("1,1,0,30,22,,41,,6.8\r\n"));
        // LAT 43.6 and LON 1.44 of the second soil row fill the latitude and longitude columns.
        assertTrue(out.get("output/usmDataSiteSucc.csv").contains("2,1,2000-01-01,,43.6,1.44,,,1\r\n"));
        // With the declared kg/ha unit, 45000 becomes 45.0 and 52000 becomes 52.0 after the 0.001
        // factor to t/ha.
        assertTrue(out.get("output/usmSoilDataTimed.csv").contains("1,45.0,,2000-01-01,,,,\r\n2,52.0,,2000-01-01,,,,\r\n"));
        assertTrue(out.get("uris.json").contains("\"Wheat\": \"" + NS + "Wheat\""));
        // No directory named with the csopraTempDir_ prefix may be left in the temp directory once
        // the request has been answered.
        File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("csopraTempDir_"));
        assertEquals(0, left.length);
    }

    @Test
    void aialZipGivesTheNineTables() {
        // The aial mapper reads the nine input files under the names they are given.
        Map<String, String> out = unzip(post("?mapper=aial", 200, AIAL));

        // One output table for each of the nine input files.
        assertEquals(9, out.keySet().stream().filter(name -> name.startsWith("output/")).count());
        // The crop name Wheat becomes a URI and the label "Paille exportée" becomes StrawExported.
        assertTrue(out.get("output/matRotCults.csv").endsWith("\r\n1,1,1_1_1," + NS + "Wheat,main,2021-07-20,20/07/2021," + NS + "StrawExported,0,2020-10-15,15/10/2020\r\n"));
        // The output row has an empty column after type_culture that the input does not have.
        assertTrue(out.get("output/matRotObsCult.csv").endsWith("\r\n1,1,1_1_1," + NS + "Wheat,main,,1,2021-07-20,20/07/2021,0,7.5,2.1,0.8,0.75,1,0\r\n"));
        // All values of this table pass through unchanged.
        assertTrue(out.get("output/usmSoilDataTimed.csv").endsWith("\r\n1,45.2,0.3,2010,1.1,-26.5,4.1,11\r\n"));

        // With the row check skipped, the crop name stays the label Wheat, while the residue
        // management is still given as a URI.
        out = unzip(post("?mapper=aial&no-row-check=true", 200, AIAL));
        assertTrue(out.get("output/matRotCults.csv").endsWith("\r\n1,1,1_1_1,Wheat,main,2021-07-20,20/07/2021," + NS + "StrawExported,0,2020-10-15,15/10/2020\r\n"));
    }

    @Test
    void fileNameSuffixesChooseTheColumns() {
        Map<String, String> out = unzip(post("", 200, "crop_all.csv", CROP, "soil_all.csv", SOIL,
                "chosen_2.csv", "CROP,LAT\nWheat,Maize\n", "excluded_-2.csv", "CROP,LAT\nWheat,Wheat\n", "first_-1.csv", "CROP,LAT\nWheat,Maize\n"));

        // chosen_2 turns only column 2 (LAT) into URIs: its header becomes Latitude and Maize
        // becomes a URI, while CROP and Wheat stay as they were.
        assertEquals("CROP," + NS + "Latitude\r\nWheat," + NS + "Maize\r\n", out.get("input/chosen.csv"));
        // excluded_-2 handles every column but column 2, so only the CROP column is changed.
        assertEquals(NS + "Crop,LAT\r\n" + NS + "Wheat,Wheat\r\n", out.get("input/excluded.csv"));
        // first_-1 excludes column 1 of two columns, which leaves the same selection as chosen_2.
        assertEquals(out.get("input/chosen.csv"), out.get("input/first.csv"));
        // A suffix that mixes a selected and an excluded column fails the run.
        post("", 500, "crop_all.csv", CROP, "soil_all.csv", SOIL, "mixed_2_-3.csv", "CROP,LAT,LON\nWheat,1,2\n");
    }

    @Test
    void aBadValueInATypedColumnFailsUnlessTheCheckIsSkipped() {
        // The value abc lands in the OC_THA column of the second soil row, whose type is double.
        String badSoil = SOIL.replace("52000", "abc");

        post("", 500, "crop_all.csv", CROP, "soil_all.csv", badSoil).then()
                .body(containsString("The value abc for the column " + NS + "SoilOrganicCarbonStock is not a double."));
        // Skipping the row check lets the bad value through.
        post("?no-row-check=true", 200, "crop_all.csv", CROP, "soil_all.csv", badSoil);
        // Checking only one row per file misses the bad value, which sits in the second row.
        post("?nb-check=1", 200, "crop_all.csv", CROP, "soil_all.csv", badSoil);
    }

    @Test
    void requestErrors() throws IOException {
        // Only a part named zipFile counts as an upload.
        given().multiPart("other", "x").post("/semantify").then().statusCode(400).body(equalTo("No file uploaded."));
        // Mapper names are matched case-sensitively, so Aial is unknown.
        post("?mapper=Aial", 404, AIAL);

        File big = File.createTempFile("big", ".zip");
        big.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 101 MB of zeros is just over the 100 MB upload limit.
            file.setLength(101L * 1024 * 1024);
        }
        given().multiPart("zipFile", big).post("/semantify").then().statusCode(400)
                .body(equalTo("File size exceeds the limit. Max = 100.Mb"));
    }

    @Test
    void carboseqRules() {
        // With LAT renamed, the missing column is reported as latitude for soil.csv.
        post("", 500, "crop_all.csv", CROP, "soil_all.csv", SOIL.replace("LAT", "LATITUDE")).then()
                .body(containsString("The following columns are missing in the input files : In file soil.csv : latitude // "));
        // A Till of 2 is not a known tillage type.
        post("", 500, "crop_all.csv", CROP.replace(",1,0.25,", ",2,0.25,"), "soil_all.csv", SOIL).then()
                .body(containsString("Unknown tillage type: 2"));

        // Without crop rows, the profiles of the soil file are dropped from every table.
        Map<String, String> out = unzip(post("", 200, "crop_all.csv", CROP.substring(0, CROP.indexOf('\n') + 1), "soil_all.csv", SOIL));
        // A header-only crop file produces no matRotCults table.
        assertFalse(out.containsKey("output/matRotCults.csv"));
        // The soil tables keep only their header row, with some names (CLAY, SILT, pH) as they
        // come from the input.
        assertEquals("id_profil_csopra,no_horizon,prof_sup,prof_inf,CLAY,sand,SILT,bulkd,pH\r\n", out.get("output/usmData.csv"));
        assertEquals("id_profil_csopra,stock_soc,var_stock_soc,date_annee,demi_ic_stock_soc,d13c,stock_n,c_n\r\n", out.get("output/usmSoilDataTimed.csv"));
    }

    @Test
    void aialNeedsEveryInputFile() {
        // Dropping the last pair removes usm_data_site_succ.csv.
        String[] withoutSiteFile = Arrays.copyOf(AIAL, AIAL.length - 2);
        post("?mapper=aial", 500, withoutSiteFile).then()
                .body(containsString("usmDataSiteSucc is empty [ Empty/notFound input file : usm_data_site_succ.csv ]"));
        List<String> withoutObservedCrops = new ArrayList<>(Arrays.asList(AIAL));
        // Indexes 8 and 9 hold the fifth pair, mat_rot_obs_cult.csv.
        withoutObservedCrops.subList(8, 10).clear();
        post("?mapper=aial", 500, withoutObservedCrops.toArray(new String[0])).then()
                .body(containsString("matRotObsCult is empty [empty input file: mat_rot_obs_cult.csv]"));
    }

    /**
     * Zips the pairs, posts them as input.zip in the zipFile part and asserts the expected status
     * before returning the response.
     */
    private static Response post(String query, int status, String... namesAndContents) {
        Response response = given().multiPart("zipFile", "input.zip", zip(namesAndContents), "application/zip")
                .post("/semantify" + query);
        response.then().statusCode(status);
        return response;
    }

    private static byte[] zip(String... namesAndContents) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come as name then content, so an odd count would fail on the missing
            // content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> unzip(Response response) {
        // A TreeMap keeps entry names sorted, which the keySet comparisons rely on.
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.asByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream stops at the end of the current entry.
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }
}
