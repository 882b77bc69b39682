/*
 * Marks CLI commands as Callable and holds shared text constants used to describe formats,
 * compressions and connection options.
 */
package com.selrobex.drasator.cli;

import java.util.concurrent.Callable;

/**
 * Interface defining a Drasator CLI command
 *
 * @param <T> return type of {@link #call()}
 */
public interface DrasatorCommand<T> extends Callable<T>  {

    /**
     * Display text only; nothing here parses this list.
     */
    String SUPPORTED_RDF_FORMATS = "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD";

    /**
     * The same seven names are the keys of QueryCommand.OUTPUT_FORMATS.
     */
    String SUPPORTED_SPARQL_FORMATS = "SPARQL, JSON, TEXT, TABLE, CSV, TSV, HTML";

    /**
     * ZIP is listed for input but not for output.
     */
    String SUPPORTED_COMPRESSIONS_INPUT = "GZIP, BZ2, ZIP";

    String SUPPORTED_COMPRESSIONS_OUTPUT = "GZIP, BZ2";

    /**
     * Name of the JVM system property that supplies the default server. It is spliced into
     * SERVER_URL_DESCRIPTION and DEFAULT_DB_DESC, which as interface constants are compile-time
     * constants usable in annotations.
     */
    String PROPERTY_DEFAULT_SERVER = "drasator.default.cli.server";
    String SERVER_URL_DESCRIPTION = "URL of Drasator Server. If this option isn't specified, it will be read from JVM argument '" + PROPERTY_DEFAULT_SERVER + "'. If the JVM arg isn't set, the default value 'http://localhost:5820' is used. If server URL has no explicit port value, the default port value '5820' is used.  Example: 'drasator-admin --server http://203.0.113.10:5820 server stop' ";

    String DEFAULT_DB_DESC = "The name of the database or the full connection string of the database to connect to. " +
            "If only the name is provided, the default server URL will be prepended to the name of the " +
            "database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included " +
            "in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. " +
            "The default server URL will be read from the JVM argument '" + PROPERTY_DEFAULT_SERVER + "'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. " +
            "If the server URL has no explicit port value, the default port value '5820' is used. " +
            " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https.";


    String SNARL_DEPRECATION = "As of Drasator 4.2, the SNARL protocol is deprecated and will be removed in Drasator 5.";
    String HTTP_WILL_BE_USED = "Connections using the SNARL protocol will automatically switch to use the HTTP protocol.";
}
