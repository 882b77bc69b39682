/*
 * Declares a named quad index stored at a directory, with its data, mapping dictionary and
 * statistics. It provides operations to commit changes, update metadata, optimize, open
 * connections and create or close plugin accessors. It extends ListenableIndex over quads and
 * reports its size and version.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.io.Directory;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;

public interface Index extends ListenableIndex<Quad> {


	void close() throws IndexException;

	boolean isClosed();

	IndexData getData();

	void commit(final IndexDataCommit theCommit) throws IndexException;

	void updateMetadata(final Metadata theMetadata) throws IndexException;

	String getName();

	Directory getLocation();

	MappingDictionary getMappings();

	SelectivityStatistics getStatistics();

	IndexConnection openConnection() throws IndexException;

	Metadata getOptions();

	void optimize() throws IndexException;

	<T extends IndexAccessor> T createAccessor(IndexAccessorFactory<T> theFactory);

	void closeAccessor(IndexAccessor theAccessor);

	long size();

	long getVersion();
}
