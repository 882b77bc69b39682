/*
 * Contract for bulk loading: it hands out a mapping-dictionary builder and a quad updater for
 * input, keeps namespaces and options, and produces an Index from build(), which may throw
 * IndexException.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Optional;

import java.io.PrintStream;

import org.openrdf.model.Namespace;

public interface IndexBulkLoader {
	MappingDictionaryBuilder getMappings();

	IndexUpdater<Quad> updater();

	void addNamespace(String thePrefix, String theNamespace);

	Iterable<Namespace> getNamespaces();

	Index build() throws IndexException;

	Optional<PrintStream> getProgressOutput();
	
	Metadata getOptions();
}
