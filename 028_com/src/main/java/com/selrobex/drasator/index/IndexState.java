/*
 * Gives access to an index's dictionary mappings and its selectivity statistics, both directly and
 * as a Future.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

import java.util.concurrent.Future;

public interface IndexState {

	MappingDictionary getMappings();
	
	SelectivityStatistics getStatistics();

    Future<SelectivityStatistics> getFutureStatistics();
}
