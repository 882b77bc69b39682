package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

/**
 * The major versions of Elasticsearch whose APIs differ for the adapter.
 */
public enum ElasticsearchVersion {
    ES2, ES5, ES6, ES7, ES8, UNKNOWN;

    /**
     * The version of the given version number, e.g. <code>7.10.2</code>.
     */
    public static ElasticsearchVersion fromString(String theVersion) {
        final String aMajor = theVersion.trim().split("\\.", 2)[0];
        switch (aMajor) {
            case "2":
                return ES2;
            case "5":
                return ES5;
            case "6":
                return ES6;
            case "7":
                return ES7;
            case "8":
                return ES8;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Whether the mapping API of this version takes <code>include_type_name</code>: from 6 (when mapping types were
     * deprecated) to 7; version 8 dropped the parameter.
     */
    public boolean supportsTypeName() {
        return this == ES6 || this == ES7;
    }
}
