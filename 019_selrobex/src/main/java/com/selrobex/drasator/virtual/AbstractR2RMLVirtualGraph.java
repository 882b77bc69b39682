/*
 * Base for virtual graphs that holds a name, an R2RML mapping model and option properties, and
 * tracks whether the graph is still usable. Null mappings are replaced by a new empty model.
 * close() switches availability off, so isAvailable reports false from then on. toString returns
 * the name.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.openrdf.model.Models2;

import java.util.Properties;

import org.openrdf.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractR2RMLVirtualGraph.class);

    private final String mName;
    private final Model mMappings;
    protected final Properties mOptions;

    /**
     * Starts true, and close() is the only place that changes it, in one direction only.
     */
    private boolean mAvailable = true;

    protected AbstractR2RMLVirtualGraph(String theName, Properties theOptions, Model theMappings) {
        mName = theName;
        // Substituting an empty model means getMappings never returns null, even when the caller
        // passes none.
        mMappings = theMappings == null ? Models2.newModel() : theMappings;
        mOptions = theOptions;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Model getMappings() {
        return mMappings;
    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public boolean isAvailable() {
        // Once close() has run, this branch always returns false.
        if (!mAvailable) {
            return false;
        }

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
}
