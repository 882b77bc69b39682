package com.selrobex.drasator;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;

/**
 * <p>Utility class for various functionality surrounding Named Graphs and Datasets.</p>
 * 
 */
public final class Contexts {

    /**
     * <p>Util class -- do not instantiate.</p>
     */
    private Contexts() {
        // Throwing also blocks instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * <p>Constant representing the default graph.</p>
     */
    public static final URI DEFAULT = DrasatorValueFactory.instance().createURI("tag:drasator:api:context:default");

    /**
     * <p>Constant representing all of the graphs.</p>
     */
    public static final URI ALL = DrasatorValueFactory.instance().createURI("tag:drasator:api:context:all");
    
    /**
     * <p>Constant representing all of the named graphs.</p>
     */
    public static final URI NAMED = DrasatorValueFactory.instance().createURI("tag:drasator:api:context:named");

    /**
     * Returns <code>true</code> if the provided context is {@link #DEFAULT}.
     * 
     * 
     * @param theContext    the context to check
     * @return              <code>true</code> if the default graph
     */
    public static boolean isDefaultGraph(final Resource theContext) {
        // The identity test is a shortcut for the shared constant. equals still matches other URI
        // instances with the same value, and null gives false.
        return theContext == DEFAULT
            || DEFAULT.equals(theContext);
    }

    /**
     * Returns <code>true</code> if the provided context is {@link #ALL}.
     * 
     * 
     * @param theContext    the context to check
     * @return              <code>true</code> if all graphs
     */
    public static boolean isAll(final Resource theContext) {
        return theContext == ALL
            || ALL.equals(theContext);
    }
    
    /**
     * Returns {@link #DEFAULT} if the provided context is <code>null</code>.
     * 
     * 
     * @param theResource   the context to convert
     * @return              the context or default
     */
    public static Resource nullToDefault(final Resource theResource) {
        // For null input this is the inverse of defaultToNull.
        return theResource == null
               ? DEFAULT
               : theResource;
    }

    /**
     * Returns {@code null} if the provided context is {@link #DEFAULT}.
     * 
     * 
     * @param theResource   the context to convert
     * @return              the context or null
     */
    public static Resource defaultToNull(final Resource theResource) {
        // DEFAULT becomes null, and every other value, null included, is returned unchanged.
        // nullToDefault followed by this one gives back the original for null and for non-default
        // input.
        return DEFAULT.equals(theResource)
               ? null
               : theResource;
    }
}
