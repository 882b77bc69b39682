package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;

/**
 * Translates a query dataset definition to the graphs that provide the
 * dataset for query evaluation.
 *
 */
public interface QueryDatasetTranslator {
    /**
     * Translates the graphs for the given scope that are contained in the given dataset.
     *
     * @param theQueryDataset the dataset for which the translation is done
     * @param theScope        the scope for which the translation is done
     * @param theMappings     the mappings used for the translation
     * @return an array of long graph ids that make up the dataset for the given scope.
     */
    public long[] translate(final QueryDataset theQueryDataset, final QueryDataset.Scope theScope, final MappingDictionary theMappings);
}
