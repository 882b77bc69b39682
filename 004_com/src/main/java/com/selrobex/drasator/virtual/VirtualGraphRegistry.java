/*
 * Contract for the store of virtual graphs. Graphs are added and removed by string name and looked
 * up by IRI for their graph object, info, options, mappings and statement source. The registry
 * also reports its size and membership. Connections use contains to decide which contexts they can
 * export and getStatementSource to read each one.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public interface VirtualGraphRegistry {

    Iterator<String> getGraphNames();

    Collection<VirtualGraphInfo> getVirtualGraphInfos();

    ExtendedVirtualGraph getGraph(IRI theName);

    VirtualGraphInfo getVirtualGraphInfo(IRI theName);

    /**
     * Removal takes a plain name, while most lookups take an IRI.
     */
    boolean remove(String theName);

    /**
     * The mappings and options arrive as strings, and failures are reported as DrasatorException.
     */
    void add(String theName, String theBaseUri, String theMappings, String theOptions, boolean theWarmup) throws DrasatorException;

    Properties getOptions(IRI theName);

    String getStoredMappingsString(String theName) throws IndexException;

    String getMappingsString(IRI theIri, Namespaces theNamespaces);

    Set<Statement> getMappings(IRI theName);

    /**
     * The caller supplies the mapping dictionary that the source uses when turning terms into ids.
     */
    StatementSource getStatementSource(IRI theName, MappingDictionary theDict);

    boolean contains(IRI theNamedGraph);

    int size();

    void close();

    void syncCache() throws Exception;

    /**
     * Default initialization implementation: does nothing.
     */
    default void init(final Kernel theKernel) throws Exception {
    }

}
