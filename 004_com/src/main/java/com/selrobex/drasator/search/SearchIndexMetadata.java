/*
 * Reads and writes a search index's metadata as a single file, named by INDEX_METADATA, inside the
 * index directory, and declares the version property kept in it.
 */
package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.File;
import java.io.IOException;

/**
 * Defines common metadata for search indexes
 */
public final class SearchIndexMetadata implements MetaPropertyProvider {

	public static final String INDEX_METADATA = "search.metadata";

	/**
	 * The version of the index's creation
	 */
	public static final MetaProperty<Integer> VERSION = MetaProperty.info("search.version", 3).readable().build();

	public static Metadata read(final File theDir) throws IOException {
		File aFile = new File(theDir, INDEX_METADATA);
		// A directory with no metadata file reads as empty metadata instead of failing.
		if (!aFile.exists()) {
			return Metadata.empty();
		}
		return MetadataIO.read(aFile.toPath());
	}

	public static void write(final File theDir, final Metadata theMeta) throws IOException {
		// Uses the same file name as read, so a file written here is found by a later read.
		MetadataIO.write(theMeta, theDir.toPath().resolve(INDEX_METADATA));
	}
}
