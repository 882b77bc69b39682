/*
 * Enumerates the RDF and SPARQL result formats an export can use, each carrying a name that serves
 * as its string form and a file extension. Names are unique, so fromString maps a name back to its
 * constant through a lookup map built once when the enum initializes. Extensions are not unique:
 * RDF_XML and SPARQL_XML both use "xml", and JSON_LD and SPARQL_JSON both use "json".
 */
package com.selrobex.annex.utils;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

public enum ExportFormat {
    TURTLE(Consts.TURTLE, "ttl"),
    NTRIPLE(Consts.NTRIPLES, "nt"),
    TRIG(Consts.TRIG, "trig"),
    TRIX(Consts.TRIX, "trix"),
    NQUADS(Consts.NQUADS, "nq"),
    RDF_XML(Consts.RDF_XML, "xml"),
    JSON_LD(Consts.JSON_LD, "json"),
    SPARQL_CSV(Consts.SPARQL_CSV, "csv"),
    SPARQL_TSV(Consts.SPARQL_TSV, "tsv"),
    SPARQL_XML(Consts.SPARQL_XML, "xml"),
    SPARQL_JSON(Consts.SPARQL_JSON, "json");

    private final String mName;
    private final String mFileExtension;

    ExportFormat(String theName, String theFileExt) {
        mName = theName;
        mFileExtension = theFileExt;
    }

    /**
     * The name is the key used by fromString, e.g. RDF_XML prints as "rdf-xml" while its extension
     * is "xml".
     */
    public String toString() {
        return mName;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    public static EnumSet<ExportFormat> FORMATS = EnumSet.allOf(ExportFormat.class);

    private static final Map<String, ExportFormat> STRING_TO_ENUM;


    static {
        ImmutableMap.Builder<String, ExportFormat> aBuilder = ImmutableMap.builder();
        for (ExportFormat aFormat : FORMATS) {
            aBuilder.put(aFormat.toString(), aFormat);
        }

        STRING_TO_ENUM = aBuilder.build();
    }

    /**
     * Matching is exact and case-sensitive: "ttl" gives TURTLE, while "TTL", "turtle" or null all
     * reach the IllegalArgumentException.
     */
    public static ExportFormat fromString(String theName) {
        if (STRING_TO_ENUM.containsKey(theName)) {
            return STRING_TO_ENUM.get(theName);
        }
        else {
            throw new IllegalArgumentException(String.format("RdfFormat %s doesn't exist in ExportFormat values.", theName));
        }
    }

    private class Consts {
        final static String JSON = "json";
        final static String XML = "xml";
        final static String TURTLE = "ttl";
        final static String NTRIPLES = "nt";
        final static String TRIG = "trig";
        final static String TRIX = "trix";
        final static String NQUADS = "nq";
        final static String RDF_XML = "rdf-xml";
        final static String JSON_LD = "json-ld";
        final static String SPARQL_CSV = "sparql-csv";
        final static String SPARQL_TSV = "sparql-tsv";
        final static String SPARQL_XML = "sparql-xml";
        final static String SPARQL_JSON = "sparql-json";
        final static String CSV = "csv";
        final static String TSV = "tsv";
    }
}
