/*
 * Holds the property keys for connecting to Cassandra and reads the allow-filtering flag.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import java.util.Properties;

public class CassandraOptions {

    static final String  CASSANDRA_CONTACT_POINT = "cassandra.contact.point";
    static final String  CASSANDRA_KEYSPACE = "cassandra.keyspace";
    static final String  CASSANDRA_USERNAME = "cassandra.username";
    static final String  CASSANDRA_PASSWORD = "cassandra.password";
    public static final String CASSANDRA_ALLOW_FILTERING = "cassandra.allow.filtering";

    /**
     * An absent property means false, and so does any value other than a case-insensitive "true",
     * such as "yes".
     */
    static boolean isAllowFiltering(Properties options) {
        return Boolean.parseBoolean(options.getProperty(CASSANDRA_ALLOW_FILTERING, "false"));
    }

}
