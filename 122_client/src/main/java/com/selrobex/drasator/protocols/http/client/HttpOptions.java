/*
 * Holds the client's HTTP option constants and cannot be instantiated: the connection pool size,
 * the longest GET query part, and the default RDF and query result formats.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.SystemUtil;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

public final class HttpOptions {
    private static final String PROPERTY_HTTP_MAX_CONNECTIONS = "http.max.connections";
    private static final String PROPERTY_HTTP_MAX_GET_QUERY_LENGTH = "http.max.get.query.length";
    private static final int DEFAULT_MAX_HTTP_CONNECTIONS = 200;
    private static final int DEFAULT_MAX_HTTP_GET_QUERY_LENGTH = 2000;

    private HttpOptions() {
        // Throwing here blocks creating an instance even through reflection.
        throw new AssertionError();
    }

    /**
     * The maximum number of HTTP connections the client can have
     */
    public static final Option<java.lang.Integer> HTTP_MAX_CONNECTIONS =
            Option.create(PROPERTY_HTTP_MAX_CONNECTIONS, SystemUtil.getPropertyAsInt("max.http.connections", DEFAULT_MAX_HTTP_CONNECTIONS));

    /**
     * The maximum length of the query part of a GET request
     */
    public static final Option<java.lang.Integer> HTTP_MAX_HTTP_GET_QUERY_LENGTH =
            Option.create(PROPERTY_HTTP_MAX_GET_QUERY_LENGTH, SystemUtil.getPropertyAsInt("max.http.get.query.length", DEFAULT_MAX_HTTP_GET_QUERY_LENGTH));

    /**
     * TriG for RDF and the binary format for query results are the fallbacks when no other format
     * is configured.
     */
    public static final Option<RDFFormat> DEFAULT_RDF_FORMAT = Option.create("default.rdf.format", RDFFormats.TRIG);
    public static final Option<QueryResultFormat> DEFAULT_QUERY_RESULT_FORMAT = Option.create("default.query.result.format", QueryResultFormats.BINARY);
}
