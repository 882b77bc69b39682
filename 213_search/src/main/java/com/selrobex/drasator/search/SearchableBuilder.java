/*
 * A fluent builder for a Searchable. Each setter returns the builder for chaining and configures
 * the spelling index (from a file directory, a Lucene Directory, or no argument), a spelling
 * suggestion, hit limits, a minimum suggestion score, or a predicate over InternalSearchResults.
 * build then produces the Searchable.
 */
package com.selrobex.drasator.search;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;

public interface SearchableBuilder<T> {

	public SearchableBuilder<T> spellingIndex(File theDir) throws IOException;

	public SearchableBuilder<T> spellingIndex() throws IOException;

	public SearchableBuilder<T> spellingIndex(Directory theIndex) throws IOException;

	public SearchableBuilder<T> spellingSuggestion(QuerySuggestion theSpellingSuggestion) throws IOException;

	public SearchableBuilder<T> maxHits(int theHits);

	public SearchableBuilder<T> minSuggestionHits(int theHits);

	public SearchableBuilder<T> minSuggestionScore(float theMinScore);

	public SearchableBuilder<T> suggestionPredicate(Predicate<InternalSearchResults> thePredicate);

	public Searchable build() throws IllegalArgumentException, IOException;
}
