package com.selrobex.drasator.search;

/**
 * 
 * Constants used for indicating the index mode currently selected for Lucene within Drasator
 * 
 */
public interface SearchConstants {

    /** Field name used for indicating text */
    public static final String TEXT = "text";
    
    /** Field name used for indicating meta-data */
    public static final String RDF  = "rdf";
    
    /** Field name used for indicating a URL */
    public static final String URL  = "url";
    
    /** Field name used for indicating the index data */
    public static final String IDX  = "idx";

    /** Document title */
    public static final String DOC_TITLE = "title";
    
    /** Document author */
    public static final String DOC_AUTHOR = "author";

    /** The document date */
    public static final String DOC_DATE = "date";
    
    /** The document type */
    public static final String DOC_TYPE = "filetype";
        
    /** Meta-data identifier */
    public static final String ID = "id";
    
    /** Meta-data value */
    public static final String VALUE = "value";
    
    /** Meta-data subject */
    public static final String SUBJECT = "subject";
    
    /** Meta-data predicate */
    public static final String PREDICATE = "predicate";
    
    /** Meta-data context */
    public static final String CONTEXT = "context";
}
