/*
 * Builds a plugin accessor of type T from index data, a mapping dictionary and selectivity
 * statistics.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

public interface IndexAccessorFactory<T extends IndexAccessor>
{
    T create(IndexData theData, MappingDictionary theMappings, SelectivityStatistics theStatistics);
}
