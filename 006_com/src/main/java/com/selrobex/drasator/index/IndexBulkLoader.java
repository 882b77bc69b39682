/*
 * Collects quads, one at a time as four long IDs or in buffered batches, together with namespace
 * prefixes and a mapping dictionary builder; build() then turns the collected input into an Index.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;

import org.openrdf.model.Namespace;

public interface IndexBulkLoader {

	MappingDictionaryBuilder getMappings();

	void add(long theSubject, long thePredicate, long theObject, long theContext) throws IOException;

	void add(BufferList<Quad> theQuads) throws IOException;

	void addNamespace(String thePrefix, String theName);

	Iterable<Namespace> getNamespaces();

	Index build() throws IndexException;

	Optional<PrintStream> getProgressOutput();

	Metadata getOptions();
}
