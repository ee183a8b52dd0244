/*
 * Loads an ontology into a Jena model and answers SPARQL lookups against it: concept URIs for SKOS
 * alternative labels, units of observation measurements, unit conversion factors, and the value
 * types of observations and measurements. The label, conversion and type lookups check cache maps
 * held on the instance before querying. The query methods behind them write their answers back, so
 * later calls with the same inputs skip the model. Label and type caches use case-insensitive
 * keys, matching the LCASE/UCASE comparisons in the queries. The conversion cache is keyed by
 * exact two-element lists.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity;

import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MultipleConceptsForLabelException;
import fr.lanvatia.csopra.carboseq.semantifier.exceptions.MultipleTypesForObservationException;
import fr.lanvatia.csopra.carboseq.semantifier.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.jena.ontology.OntModel;
import org.apache.jena.query.ParameterizedSparqlString;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;

public class OWLOnto {

    /**
     * Cache from label to concept URI. Besides real URIs it can hold a label mapped to itself,
     * written when getURIsFromQuery finds no concept for that label.
     */
    private final Map<String, String> found;
    private final OntModel ontology;
    private final String namespace;

    public OWLOnto(final String ontPath) {

        Objects.requireNonNull(ontPath);

        // Case-insensitive ordering lets labels that differ only in case share one cache entry, as
        // the queries compare labels in lower case.
        found = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        conversionFound = new HashMap<>(); // to keep in cache the values of conversion rate
        unitFound = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        typesFound = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // Creating an ontology model and reading the ontology file into it
        ontology = ModelFactory.createOntologyModel();
        // Jena resolves ontPath as a file name or URL. The namespace below is the one the ontology
        // itself declares for the csopra prefix, and is null if it declares none.
        ontology.read(ontPath);
        namespace = ontology.getNsPrefixURI("csopra");

    }

    public Map<String, String> getFound() {
        return found;
    }

    public Map<List<String>, Double> getConversionFound() {
        return conversionFound;
    }

    public OntModel getOntology() {
        return ontology;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Keys are [baseLabel, goalLabel] or [baseLabel, goalURI] lists compared by exact string
     * equality, so labels that differ only in case are cached separately.
     */
    public Map<List<String>, Double> conversionFound; // to keep in cache the values of conversion rate
    public Map<String, String> unitFound;
    /**
     * Case-insensitive cache from concept URI to the local name of its value type, filled by
     * getObservationTypesFromQuery.
     */
    public Map<String, String> typesFound;

    public String getURIFromLabel(final String label) {

        // A cache hit may be a label mapped to itself by the fallback in getURIsFromQuery, so the
        // result is not always a URI. A miss falls through to a single-label query.
        if( found.get(label) != null) return  found.get(label);

        return getURIFromQuery(label);
    }

    /**
     * Returns the one concept whose skos:altLabel equals label ignoring case, or null when there
     * is none or more than one. A unique match is also stored in found.
     */
    public String getURIFromQuery(final String label) {

        final ParameterizedSparqlString queryStr = new ParameterizedSparqlString();
        queryStr.setCommandText(
                "SELECT ?x WHERE {\n" +
                        "   ?x skos:altLabel ?label .\n" +
                        "   FILTER ( LCASE(?label) = LCASE(?inputLabel) )\n" +
                        "}\n");

        queryStr.setNsPrefix("skos", "http://www.w3.org/2004/02/skos/core#");
        // setLiteral inserts label as an escaped string literal in place of ?inputLabel rather
        // than splicing raw text into the query.
        queryStr.setLiteral("inputLabel", label);

        try (final QueryExecution qexec = QueryExecutionFactory.create(queryStr.asQuery(), ontology)) {

            final ResultSet results = qexec.execSelect();

            RDFNode x = null;
            while (results.hasNext()) {
                final QuerySolution solution = results.next();
                // There should be only one result
                if (x != null) {
                    // A second row means the label is ambiguous. The exception is caught below, so
                    // the method returns null rather than either concept.
                    throw new MultipleConceptsForLabelException("Multiple concepts for label " + label);
                }

                x = solution.get("x");
                found.put(label, x.toString());

            }

            return (x != null) ? x.toString() : null;

        } catch (MultipleConceptsForLabelException e) {
            found.remove(label); // the first concept was cached before the second one was met
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Resolves many labels at once: cached labels are answered from found and the rest go to one
     * batched query. The caller's list is edited in place, so it must be modifiable, and
     * afterwards it holds only the labels that were queried.
     */
    public TreeMap<String, String> getURIsFromLabels(List<String> labels) {

        TreeMap<String, String> uriMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        Iterator<String> iterator = labels.iterator();

        while (iterator.hasNext()) {
            String label = iterator.next();

            if (label == null || label.isBlank()) {
                iterator.remove();
                continue;
            }

            // Numeric cells are values, not concept labels, so they are dropped before lookup.
            if (Utils.isNumeric(label)) {
                iterator.remove();
                continue;
            }

            // frequency counts exact, case-sensitive copies still in the list. For [a, b, a] the
            // first a is removed (count 2) and the second kept (count 1), while variants differing
            // only in case both survive.
            if (Collections.frequency(labels, label) > 1) {
                iterator.remove();
                continue;
            }



            // Removing cached labels keeps them out of the batched query.
            if (found.get(label) != null) {
                uriMap.put(label, found.get(label));
                iterator.remove();
            }
        }

        // On an ambiguous label the batch result is dropped and only the cached hits are returned.
        // Rows stored in found before the conflict stay cached.
        try {
            uriMap.putAll(getURIsFromQuery(labels));
        } catch (MultipleConceptsForLabelException e) {
            e.printStackTrace();
        }

        return uriMap;
    }

    /**
     * Builds one query with a VALUES row per label and maps each label to the concept whose
     * altLabel matches it ignoring case. Labels with no match are mapped to themselves, both here
     * and in found. An empty list returns at once.
     */
    public Map<String, String> getURIsFromQuery(final List<String> labels) throws MultipleConceptsForLabelException {

        Map<String, String> uriMap = new HashMap<>();

        if (labels.isEmpty()) {
            return uriMap;
        }

        final ParameterizedSparqlString queryStr = new ParameterizedSparqlString();

        queryStr.setCommandText("SELECT ?label ?x WHERE { " +
                "VALUES ?label { "); // first line add for each element the literal to the command text
        for (String label : labels) {
            // appendLiteral writes each label as an escaped string literal into the VALUES block,
            // one row per label.
            queryStr.appendLiteral(label);
        }

        queryStr.append(" } ?x skos:altLabel ?origLabel . " +
                "FILTER ( LCASE(?origLabel) = LCASE(?label) ) }");

        queryStr.setNsPrefix("skos", "http://www.w3.org/2004/02/skos/core#");

        try (final QueryExecution qexec = QueryExecutionFactory.create(queryStr.asQuery(), ontology)) {

            final ResultSet results = qexec.execSelect();

            while (results.hasNext()) {
                final QuerySolution solution = results.next();

                RDFNode labelNode = solution.get("label");
                RDFNode x = solution.get("x");

                if (labelNode != null && x != null){
                    // A second concept for one label aborts the whole batch. Its cached entry is
                    // removed, and no fallback entries are written for the remaining labels.
                    if (uriMap.get(labelNode.toString()) != null) {
                        found.remove(labelNode.toString());
                        throw new MultipleConceptsForLabelException("Multiple concepts for label " + labelNode.toString());
                    }

                    uriMap.put(labelNode.toString(), x.toString());
                    found.put(labelNode.toString(), x.toString());
                }
            }

        }

        // Handling labels not found in the ontology (we assign labels as they are)
        for (String label : labels) {
            // found ignores case and already holds this query's matches, so a label is mapped to
            // itself only if no casing of it has an entry. A label cached by an earlier call is
            // also skipped here and so is absent from the returned map.
            if (found.get(label) == null) {
                found.put(label, label);
                uriMap.put(label,label);
            }
        }
        return uriMap;
    }

    /**
     * Finds the unit associated with each observation.
     *
     * @param observationLabels An array of labels for observations.
     * @return A TreeMap containing the observation labels as keys and their associated units as values.
     * @throws MultipleConceptsForLabelException If multiple units are found for the same observation.
     */
    public TreeMap<String, String> getObservationsUnit(final String[] observationLabels) throws MultipleConceptsForLabelException {

        // The case-insensitive result lets callers look up a unit with any casing of the
        // observation label.
        TreeMap<String, String> units = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        final ParameterizedSparqlString queryStr = new ParameterizedSparqlString();

        queryStr.setNsPrefix("skos", "http://www.w3.org/2004/02/skos/core#");
        queryStr.setNsPrefix("oboe", "http://ecoinformatics.org/oboe/oboe.1.2/oboe-core.owl#");

        queryStr.setCommandText("SELECT ( UCASE(?altLabel) as ?label )  ?unit " +
                "WHERE { VALUES ?inputLabel { ");

        for (String label : observationLabels) {
            // Labels are upper-cased here and compared with UCASE(altLabel) in the filter, so
            // matching ignores case. A null entry in the array throws a NullPointerException at
            // this point.
            queryStr.appendLiteral(label.toUpperCase());
        }

        queryStr.append(" } " +
                "?observation a oboe:Observation ; " +
                "    oboe:hasMeasurement ?measurement . " +
                "     ?measurement skos:altLabel ?altLabel ; " +
                " oboe:usesStandard ?unit . " +
                " FILTER ( UCASE(?altLabel) = ?inputLabel ) } ");

        try(final QueryExecution qexec = QueryExecutionFactory.create(queryStr.asQuery(), ontology))
        {
            final ResultSet results = qexec.execSelect();

            while (results.hasNext()) {
                final QuerySolution solution = results.next();

                // The key is the upper-cased altLabel, not the caller's spelling. With the
                // case-insensitive map, lookups by the original label still succeed.
                String label = solution.get("label").toString();
                String unit = solution.get("unit").toString();

                // Two units for one measurement label abort the whole call, and no partial map is
                // returned.
                if (units.get(label) != null) {
                    throw new MultipleConceptsForLabelException("Multiple units for observation : "+label);
                }

                units.put(label, unit);
            }
        }
        System.out.println(">>> ObservationsUnit : "+units);

        return units ;
    }

    /**
     * Returns the factor converting the unit labelled baseLabel into the unit labelled goalLabel,
     * both matched ignoring case. When no conversion exists the result is 0, and that 0 is cached
     * too, so a later call returns it without querying.
     */
    public double getConversionFactor(String baseLabel, String goalLabel) {

        List<String > labels = new ArrayList<>();
        labels.add(baseLabel);
        labels.add(goalLabel);

        if (conversionFound.get(labels) != null) {
            return conversionFound.get(labels);
        } else {

            ParameterizedSparqlString queryString = new ParameterizedSparqlString();
            queryString.setNsPrefix("csopra", "http://csopralibs.org#");
            queryString.setNsPrefix("skos", "http://www.w3.org/2004/02/skos/core#");
            queryString.setCommandText("SELECT DISTINCT ?conversionFactor " +
                    "WHERE { " +
                    " ?baseUnit skos:altLabel ?baseLabel ; " +
                    "           csopra:hasConversion ?conversion . " +
                    " ?conversion csopra:conversionTo ?goalUnit ; " +
                    "           csopra:conversionFactor ?conversionFactor . " +
                    " ?goalUnit skos:altLabel ?goalLabel . " +
                    "  FILTER ( LCASE(?baseLabel) = LCASE(?inputBaseLabel) && LCASE(?goalLabel) = LCASE(?inputGoalLabel) ) }");
            queryString.setLiteral("inputBaseLabel", baseLabel);
            queryString.setLiteral("inputGoalLabel", goalLabel);
            // The query text is rendered with both literals already substituted, then parsed
            // afresh.
            Query query = QueryFactory.create(queryString.toString());

            double factor = 0;

            //Execute the query
            try (QueryExecution qe = QueryExecutionFactory.create(query, ontology)) {
                ResultSet results = qe.execSelect();

                while (results.hasNext()) {
                    final QuerySolution qs = results.next();
                    RDFNode factorNode = qs.get("conversionFactor");
                    // A typed literal prints as its lexical form, then ^^ and its datatype:
                    // 2.5^^…#double yields 2.5 from the text before the first ^, so factors must
                    // be stored as typed literals. If several rows match, the last one read wins.
                    factor = Double.parseDouble( factorNode.toString().substring(0, factorNode.toString().indexOf("^")) ) ;
                }
            }

            conversionFound.put(labels, factor);

            return factor;
        }
    }

    /**
     * Same lookup as getConversionFactor, but the target unit is given by URI. setIri binds
     * ?goalUnit to goalURI, so no goal label is matched. Results share the conversionFound cache,
     * keyed by [baseLabel, goalURI].
     */
    public double getConversionFactorFromURI(String baseLabel, String goalURI) {

        List<String> labels = new ArrayList<>();
        labels.add(baseLabel);
        labels.add(goalURI);

        if (conversionFound.containsKey(labels)) {
            return conversionFound.get(labels);
        } else {
            ParameterizedSparqlString queryString = new ParameterizedSparqlString();

            queryString.setNsPrefix("csopra", "http://csopralibs.org#");
            queryString.setNsPrefix("skos", "http://www.w3.org/2004/02/skos/core#");

            queryString.setCommandText("SELECT DISTINCT ?conversionFactor WHERE { " +
                    " ?baseUnit skos:altLabel ?baseLabel ; " +
                    "           csopra:hasConversion ?conversion . " +
                    " ?conversion csopra:conversionTo ?goalUnit ; " +
                    "           csopra:conversionFactor ?conversionFactor . " +
                    " FILTER ( LCASE(?baseLabel) = LCASE(?inputBaseLabel) )" +
                    "}");

            queryString.setLiteral("inputBaseLabel", baseLabel);
            queryString.setIri("goalUnit", goalURI);
            Query query = QueryFactory.create(queryString.toString());

            double factor = 0.0;

            try (QueryExecution qe = QueryExecutionFactory.create(query, ontology)) {
                ResultSet results = qe.execSelect();

                while (results.hasNext()) {
                    final QuerySolution qs = results.next();
                    RDFNode factorNode = qs.get("conversionFactor");
                    factor = Double.parseDouble(factorNode.toString().substring(0, factorNode.toString().indexOf("^")));
                }
            }

            conversionFound.put(labels, factor);

            return factor;
        }
    }

    /**
     * Maps each concept URI to the local name of its type. Cached concepts are answered from
     * typesFound and the rest are queried. It works on a copy, so the caller's list is left
     * unchanged.
     */
    public Map<String, String> getObservationTypes(final List<String> concepts) throws MultipleTypesForObservationException {

        List<String> modifiableConcepts = new ArrayList<>(concepts);

        Iterator<String> iterator = modifiableConcepts.iterator();

        Map<String, String> typesMap = new HashMap<>();

        while (iterator.hasNext()) {
            String concept = iterator.next();
            if (typesFound.get(concept) != null) {
                typesMap.put(concept, typesFound.get(concept));
                iterator.remove();
            }
        }

        // If every concept was cached, the query receives an empty VALUES block, which yields no
        // rows and adds nothing.
        typesMap.putAll(getObservationTypesFromQuery(modifiableConcepts));

        return typesMap;

    }

    /**
     * Through the UNION, each URI is matched either as an observation, taking its measurement's
     * hasValue, or as a measurement with its own hasValue. The type kept is the part of the value
     * URI after '#', so value URIs must contain '#'.
     */
    private Map<String, String> getObservationTypesFromQuery(final List<String> concepts) throws MultipleTypesForObservationException {

        // concepts are given as URIs

        Map<String, String> typesMap = new HashMap<>();

        final ParameterizedSparqlString queryStr = new ParameterizedSparqlString();

        queryStr.setNsPrefix("oboe", "http://ecoinformatics.org/oboe/oboe.1.2/oboe-core.owl#");

        queryStr.setCommandText("SELECT ?concept ?type " +
                "WHERE { VALUES ?concept { ");

        for (String concept : concepts) {
            // appendIri writes each concept as an IRI, so entries must be full URIs, not labels.
            queryStr.appendIri(concept);
        }

        queryStr.append(" } {?concept a oboe:Observation ; " +
                "              oboe:hasMeasurement ?measurement . " +
                " ?measurement oboe:hasValue ?type . }");

        queryStr.append("UNION {?concept a oboe:Measurement ; " +
                "              oboe:hasValue ?type . }}");

        try(final QueryExecution qexec = QueryExecutionFactory.create(queryStr.asQuery(), ontology))
        {
            final ResultSet results = qexec.execSelect();

            while (results.hasNext()) {
                final QuerySolution solution = results.next();

                RDFNode typeNode = solution.get("type");
                RDFNode conceptNode = solution.get("concept");

                if (typeNode != null && conceptNode != null){
                    // A concept that yields two rows, such as an observation with two valued
                    // measurements, throws and discards all results. Entries already put into
                    // typesFound stay cached.
                    if (typesMap.get(conceptNode.toString()) != null) {
                        throw new MultipleTypesForObservationException("Multiple types for concept " + conceptNode.toString());
                    }

                    typesMap.put(conceptNode.toString(), typeNode.toString().split("#")[1]);
                    typesFound.put(conceptNode.toString(), typeNode.toString().split("#")[1]);
                }
            }
        }


        return typesMap ;
    }

    /**
     * Reads every altLabel and subject pair in one query. A label used by several concepts keeps
     * whichever row came last. The returned map is case-sensitive while found is not, so labels
     * differing only in case collapse into one found entry.
     */
    public Map<String, String> getAllLabelsAndURIs() {

        Map<String, String> labelsAndURIs = new HashMap<>();

        final ParameterizedSparqlString queryStr = new ParameterizedSparqlString();
        queryStr.setNsPrefix("skos", "http://www.w3.org/2004/02/skos/core#");
        queryStr.setCommandText("SELECT ?label ?uri WHERE { ?uri skos:altLabel ?label . }");

        try (final QueryExecution qexec = QueryExecutionFactory.create(queryStr.asQuery(), ontology)) {
            final ResultSet results = qexec.execSelect();
            while (results.hasNext()) {
                final QuerySolution solution = results.next();
                RDFNode labelNode = solution.get("label");
                RDFNode uriNode = solution.get("uri");
                if (labelNode != null && uriNode != null) {
                    labelsAndURIs.put(labelNode.toString(), uriNode.toString());
                }
            }
        }
        
        found.putAll(labelsAndURIs);// caches all labels from a single query

        return labelsAndURIs;
    }

}
