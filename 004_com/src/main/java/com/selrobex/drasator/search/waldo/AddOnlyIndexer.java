/*
 * Builds on DefaultIndexer and keeps all of its indexing behaviour except removal. The constructor
 * forwards every setting unchanged to the superclass. The remove override does no work, so a
 * change set's removed statements leave the search index as it was while additions still go
 * through the inherited code.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * Add-only indexer implementation; removals are ignored.
 */
public class AddOnlyIndexer extends DefaultIndexer {

    public AddOnlyIndexer(Collection<IRI> theDatatypes,
                          Collection<IRI> theExcludedProperties,
                          Collection<IRI> theIncludedProperties,
                          Collection<IRI> theContexts,
                          boolean contextsExcluded,
                          Integer theReindexCacheSize,
                          boolean theComputeNorms,
                          ProgressMonitor theProgressMonitor,
                          KernelProcessManager theProcessManager,
                          String theName) {
        // The superclass takes the reindex cache size before the contexts and the exclusion flag,
        // so the arguments are reordered here relative to this constructor's own parameter list.
        super(theDatatypes, theExcludedProperties, theIncludedProperties, theReindexCacheSize, theContexts, contextsExcluded, theComputeNorms, theProgressMonitor, theProcessManager, theName);
    }

    @Override
    public boolean remove(SearchIndexConnection theSearchIndex, IndexReader theSource, StatementSource theChange, CancelCheck theCheck) {
        // Returns false without reading the source or change and without touching the search index
        // or cancel check.
        return false;
    }
}
