/*
 * Names the property keys that configure a virtual graph, covering the base IRI, namespaces,
 * default table filters, JDBC, CSV, MongoDB, and mapping and SQL settings. Two static helpers
 * convert the namespaces property between its text form and a namespaces object, using the same
 * TextIO set format in both directions.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.drasator.metadata.TextIO;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public abstract class VirtualGraphOptions {
    /* General options. */
    public static final String BASE_URI = "base";
    /**
     * Its value is the text form written by setNamespacesOption and read by getNamespacesOption.
     */
    public static final String NAMESPACES        = "namespaces";           
    public static final String INCLUDE_TABLES    = "default.mapping.include.tables";
    public static final String EXCLUDE_TABLES    = "default.mapping.exclude.tables";
    
    /* Jdbc connection. */
    public static final String JDBC_URL          = "jdbc.url";             
    public static final String JDBC_USERNAME     = "jdbc.username";        
    public static final String JDBC_PASSWORD     = "jdbc.password";        
    public static final String JDBC_DRIVER       = "jdbc.driver";          

    /* CSV. */
    public static final String CSV_SEPARATOR     = "csv.separator";        
    public static final String CSV_QUOTE         = "csv.quote";            
    public static final String CSV_ESCAPE        = "csv.escape";           
    public static final String CSV_HEADER        = "csv.header";        
    public static final String CSV_SKIP_EMPTY    = "csv.skip.empty";        

    /* Misc. */
    public static final String PERCENT_ENCODE    = "percent.encode";
    public static final String UNION_STRATEGY    = "union.strategy";
    public static final String CHARSET_HANDLING  = "charset.handling";
    public static final String OPTIMIZE_IMPORT   = "import.optimize";
    public static final String PARSER_SQL_QUOTING= "parser.sql.quoting";
    public static final String SQL_FUNCTIONS     = "sql.functions";
    public static final String SQL_SCHEMAS       = "sql.schemas";       
    public static final String SQL_DEFAULT_SCHEMA = "sql.default.schema";
    public static final String MAPPINGS_SYNTAX   = "mappings.syntax";
    public static final String MAPPINGS_FORMAT   = "mappings.format";
    
    /* Mongo */
    public static final String MONGO_URI = "mongodb.uri";
    public static final String MONGO_EXPLAIN_FORMAT = "mongodb.explain.format";

    /**
     * Extract the namespaces from the virtual graph options.
     * Falls back to the default namespaces when the option is not set.
     * @param options virtual graph options
     * @return namespaces defined in the options
     */
    public static NamespacesImpl getNamespacesOption(Properties options) {
        // Only a missing property falls back to the default namespaces; any present value, even an
        // empty one, goes to the set parser.
        String aNS = options.getProperty(NAMESPACES);
        return new NamespacesImpl(aNS == null ? Namespaces.DEFAULT : TextIO.forSet(Namespace.class).read(aNS));
    }

    /**
     * Set the namespaces option in the virtual graph options.
     * @param options virtual graph options
     * @param namespaces namespaces to set
     */
    public static void setNamespacesOption(Properties options, Namespaces namespaces) {
        // The namespaces are copied into a list and written in the set format that
        // getNamespacesOption reads, so a value stored here can be read back.
        String namespacesString = TextIO.forSet(Namespace.class).write(StreamSupport.stream(namespaces.spliterator(), false).collect(Collectors.toList()));
        // Any earlier namespaces value in the properties is replaced.
        options.setProperty(NAMESPACES, namespacesString);
    }
}
