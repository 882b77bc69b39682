/*
 * Holds the name, database scope, options and triples maps that concrete virtual graphs share, and
 * derives a few settings from the options. The database scope is normalized once in the
 * constructor, and the explain format is parsed once and cached. The other option-backed settings
 * are reread from the options on each call through VirtualGraphOptions. close only clears the
 * availability flag, so isAvailable reports false afterwards.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.ExplainFormat;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

/**
 * Base implementation of the common accessors from the VirtualGraph interface:
 * - getName
 * - getDatabase
 * - getOptions
 * - toString
 *
 */
public abstract class AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {

    private final String mName;
    private final String mDatabase;
    protected final Properties mOptions;
    private final Set<TriplesMap> mTriplesMaps;
    private boolean mAvailable = true;

    private final ExplainFormat mExplainFormat;

    protected AbstractR2RMLVirtualGraph(String theName, String theDatabase, Properties theOptions, Set<TriplesMap> theTriplesMaps) {
        mName = theName;
        // A null database and "*" both become "*", meaning the graph is shared by all databases;
        // any other name is kept as given.
        mDatabase = theDatabase != null && !theDatabase.equals("*") ? theDatabase : "*";
        mOptions = theOptions;
        mTriplesMaps = theTriplesMaps;
        // The "explain.format" value must name an ExplainFormat constant exactly, or valueOf
        // throws IllegalArgumentException and construction fails. A missing key falls back to
        // NATIVE_QUERY. The options must be non-null here.
        mExplainFormat = ExplainFormat.valueOf(theOptions.getProperty("explain.format", ExplainFormat.NATIVE_QUERY.toString()));
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDatabase() {
        return mDatabase;
    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public Set<TriplesMap> getTriplesMaps() {
        return mTriplesMaps;
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        return mName;
    }


    @Override
    public void close() throws Exception {
        mAvailable = false;
    }

    protected boolean isCharsetHandling() {
        return VirtualGraphOptions.isCharsetHandling(mOptions);
    }

    protected boolean isPercentEncode() {
        return VirtualGraphOptions.isPercentEncode(mOptions);
    }

    protected String getBaseUri() {
        return VirtualGraphOptions.getBaseUriOption(mOptions);
    }

    protected IRI iri() {
        return Values.iri("virtual://", getName());
    }

    protected ExplainFormat getExplainFormat() {
        return mExplainFormat;
    }
}
