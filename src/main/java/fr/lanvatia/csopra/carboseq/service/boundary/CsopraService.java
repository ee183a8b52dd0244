package fr.lanvatia.csopra.carboseq.service.boundary;

import fr.lanvatia.csopra.carboseq.service.control.FileManager;
import fr.lanvatia.csopra.carboseq.service.control.Semantifier;
import fr.lanvatia.csopra.carboseq.service.control.ZipManager;

import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.jboss.resteasy.annotations.providers.multipart.MultipartForm;
import org.jboss.resteasy.annotations.providers.multipart.PartType;

/**
 * Class CsopraService is a REST API that runs the semantifier tool on the csv files of an uploaded zip
 * and returns the results as a zip file which can be downloaded.
 */
@Singleton
@Path("semantify")
public class CsopraService {
    private static final String ONTOLOGY_PATH = "data/ontology.owl";
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes.
     */
    private static final long MAX_FILE_SIZE_BYTES = 1024 * 1024 * 100; // 100 MB

    /**
     * Only these mappers are supported for the semantify API service
     */
    public enum Mapper {
        /**
         * Both cases are listed because the query value must match an enum name exactly, so "Aial"
         * is rejected. The name is lower-cased before use.
         */
        aial, AIAL, carboseq, CARBOSEQ
    }

    /**
     * This service run the <b><h3>semantification</h3></b> of multiples csv files as a zip file and returns it to the user
     *
     * @param formData             the request zip file to transform into rdf
     * @param nbCheck              number of lines by file to check
     * @param noRowCheck           if {@code noRowCheck=true}, run the process without row checker
     * @param mapperProvidedByUser the mapper : carboseq, aial or null for default mapper
     * @return the result as a zip file
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response processZip(
            @MultipartForm FormData formData,
            @QueryParam("nb-check") Integer nbCheck,
            @QueryParam("no-row-check") Boolean noRowCheck,
            @QueryParam("mapper") Mapper mapperProvidedByUser) throws Exception {

        // Null when the request has no "zipFile" part.
        File userZipFile = formData.zipFile; // catch uploaded file

        // check pre-conditions: non-null & file size
        if (userZipFile == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("No file uploaded.")
                    .build();
        }
        long fileSize = userZipFile.length();
        if (fileSize > MAX_FILE_SIZE_BYTES) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("File size exceeds the limit. Max = 100.Mb").build();
        }

        java.nio.file.Path rootTempDirectory = null; // tmp directory to store input,output files
        // A missing "mapper" parameter means carboseq. nbCheck and noRowCheck are passed on even
        // when null.
        mapperProvidedByUser = mapperProvidedByUser == null ? Mapper.carboseq : mapperProvidedByUser; // default mapper = carboseq
        try {
            // root temp directory
            rootTempDirectory = Files.createTempDirectory("csopraTempDir_" + UUID.randomUUID());
            // input/output temp directories
            java.nio.file.Path inputSemantifyDir = Files.createDirectory(rootTempDirectory.resolve("input"));
            java.nio.file.Path outputSemantifyDir = Files.createDirectory(rootTempDirectory.resolve("output"));
            // unzip and store user file
            ZipManager.unzip(userZipFile, inputSemantifyDir.toFile());
            // run the conversion to RDF
            Semantifier.run(inputSemantifyDir.toFile().getAbsolutePath(), outputSemantifyDir.toFile().getAbsolutePath(), mapperProvidedByUser.name().toLowerCase(), ONTOLOGY_PATH, nbCheck, noRowCheck);
            // create zip file
            File processedZipFile = Files.createFile(rootTempDirectory.resolve("processed.zip")).toFile();
            // The zip sits beside the output directory, not inside it, so it is not packed into
            // itself.
            ZipManager.zip(outputSemantifyDir.toFile().getAbsoluteFile(), processedZipFile);

            //Return processed zip for download
            byte[] fileBytes = Files.readAllBytes(processedZipFile.toPath());
            // The bytes were read into memory first because the finally block deletes the
            // directory before the response is written.
            return Response.ok(fileBytes)
                    .header("Content-Disposition", "attachment; filename=\"processed.zip\"")
                    .build();
        } catch (IOException e) {
            // Only IOException is wrapped; other exceptions from unzip or Semantifier propagate as
            // declared. Cleanup runs in every case.
            throw new RuntimeException(e);
        } finally {
            // clean 'tmp' output files
            if (rootTempDirectory != null && rootTempDirectory.toFile().exists())
                cleanTmpOutput(rootTempDirectory);
        }
    }

    /**
     * Deletes the whole temp tree: input, output and the returned zip.
     */
    private void cleanTmpOutput(java.nio.file.Path rootTempDirectory) {
        if (rootTempDirectory != null && rootTempDirectory.toFile().exists())
            FileManager.deleteDirectory(rootTempDirectory.toFile()); // clean tmp files
    }

    // Multipart form holding the uploaded zip file
    public static class FormData {
        /**
         * The multipart field must be named "zipFile".
         */
        @FormParam("zipFile")
        @PartType(MediaType.APPLICATION_OCTET_STREAM)
        public File zipFile;
    }
}
