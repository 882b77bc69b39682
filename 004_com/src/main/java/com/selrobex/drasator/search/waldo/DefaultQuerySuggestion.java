/*
 * Rewrites Lucene queries into spelling-corrected alternatives using a SpellChecker index. The
 * factories either wrap a given checker or build one, optionally filling its spelling index from
 * fields of a source index or from a Dictionary. suggest dispatches on query type: term and phrase
 * queries go through suggestTerm for each term, and boolean and boost queries recurse back into
 * suggest, so nested queries are rewritten at any depth. A new query is returned only when at
 * least one term changed; otherwise the result is null.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.search.QuerySuggestion;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;

final class DefaultQuerySuggestion implements QuerySuggestion {

    /**
     * Set once by the constructor; every suggestTerm call reads it through exist and
     * suggestSimilar.
     */
    private SpellChecker spellChecker;

    private DefaultQuerySuggestion(final SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
    }

    static public DefaultQuerySuggestion createFromSpellChecker(SpellChecker theSpellChecker) {
        return new DefaultQuerySuggestion(theSpellChecker);
    }

    static public DefaultQuerySuggestion createFromSpellingIndex(final Directory theSpellIndex) throws IOException {
        return createFromSpellChecker(new SpellChecker(theSpellIndex));
    }

    /**
     * Each named field's terms are added to the spelling index in turn. With no fields, the
     * checker just opens the spelling index as it stands. The source reader is closed in the
     * finally block whether indexing succeeds or not.
     */
    static public DefaultQuerySuggestion createFromOriginalIndex(final Directory theDirectory, final Directory theSpellIndex, final String... theFields) throws IOException {
        IndexReader indexReader = null;
        try {

            indexReader = DirectoryReader.open(theDirectory);

            final SpellChecker spellChecker = new SpellChecker(theSpellIndex);

            try {
                for (String theField : theFields) {
                    // The final true asks SpellChecker to fully merge the spelling index after
                    // each field is added.
                    spellChecker.indexDictionary(new LuceneDictionary(indexReader, theField), DocumentSearchIndex.getIndexWriterConfig(Waldo.DEFAULT_ANALYZER_FACTORY, false), true);
                }
            } catch (IOException e) {
                // On an indexing IOException the checker is closed before rethrowing, because no
                // DefaultQuerySuggestion will hold it.
                spellChecker.close();
                throw e;
            }

            return createFromSpellChecker(spellChecker);
        } finally {
            if (indexReader != null) {
                indexReader.close();
            }
        }
    }

    static public DefaultQuerySuggestion createFromDictionary(final Dictionary theDictionary, final Directory theSpellIndex) throws IOException {
        final SpellChecker spellChecker = new SpellChecker(theSpellIndex);

        try {
            // Same indexing step as createFromOriginalIndex, but the words come from the caller's
            // Dictionary instead of index fields.
            spellChecker.indexDictionary(theDictionary, DocumentSearchIndex.getIndexWriterConfig(Waldo.DEFAULT_ANALYZER_FACTORY, false), true);
        } catch (IOException e) {
            spellChecker.close();
            throw e;
        }

        return createFromSpellChecker(spellChecker);
    }

    /**
     * Only term, boolean and phrase queries, boosted or not, are handled. Other types and any
     * failure both yield null, so callers cannot tell an error from "no suggestion".
     */
    @Override
    public Query suggest(final Query query) {
        try {
            if (query instanceof TermQuery) {
                return suggestTermQuery((TermQuery) query);
            } else if (query instanceof BooleanQuery) {
                return suggestBooleanQuery((BooleanQuery) query);
            } else if (query instanceof PhraseQuery) {
                return suggestPhraseQuery((PhraseQuery) query);
            } else if (query instanceof BoostQuery) {
                // the boost stays on the suggested query
                final Query suggested = suggest(((BoostQuery) query).getQuery());
                return suggested == null ? null : new BoostQuery(suggested, ((BoostQuery) query).getBoost());
            } else {
                return null;
            }
        } catch (Exception e) {
            // The stack trace goes to standard error, and null is returned in place of a
            // suggestion.
            e.printStackTrace();
            return null;
        }
    }

    protected Term suggestTerm(final Term term) throws IOException {
        final String queryText = term.text();

        // Only words absent from the spelling index are replaced. A word that exists yields null
        // even if similar words rank higher.
        if (!spellChecker.exist(queryText)) {
            // At most one candidate is requested. For example, "serch" might yield "search",
            // giving a Term in the same field with text "search".
            final String[] similarWords = spellChecker.suggestSimilar(queryText, 1);

            if (similarWords.length != 0) {
                return new Term(term.field(), similarWords[0]);
            }
        }

        return null;
    }

    protected Query suggestTermQuery(final TermQuery termQuery) throws IOException {
        final Term term = termQuery.getTerm();

        // A null here means the word is known or has no candidate, so no TermQuery is built.
        final Term newTerm = suggestTerm(term);

        if (newTerm != null) {
            return new TermQuery(newTerm);
        } else {
            return null;
        }
    }

    protected Query suggestBooleanQuery(final BooleanQuery booleanQuery) throws IOException {
        boolean suggestionsFound = false;

        // The clauses are copied into an array so that replacements by index leave the original
        // query's clauses untouched.
        final BooleanClause[] clauses = booleanQuery.clauses().toArray(new BooleanClause[0]);

        for (int i = 0; i < clauses.length; i++) {
            final BooleanClause c = clauses[i];

            // Recursing through suggest lets nested boolean, boost and phrase clauses be handled.
            // Because suggest catches exceptions, a failure inside one clause only leaves that
            // clause unchanged instead of aborting the whole query.
            final Query query = suggest(c.getQuery());

            if (query != null) {
                suggestionsFound = true;
                // The replacement keeps the clause's original occur (MUST, SHOULD and so on).
                clauses[i] = new BooleanClause(query, c.getOccur());
            }
        }

        if (suggestionsFound) {
            // The rebuilt query keeps coord and minimum-should-match; unchanged clauses are
            // carried over as they were.
            final BooleanQuery.Builder newBooleanQuery = new BooleanQuery.Builder();
            newBooleanQuery.setDisableCoord(booleanQuery.isCoordDisabled());
            newBooleanQuery.setMinimumNumberShouldMatch(booleanQuery.getMinimumNumberShouldMatch());

            for (final BooleanClause c : clauses) {
                newBooleanQuery.add(c);
            }

            return newBooleanQuery.build();
        } else {
            return null;
        }
    }

    protected Query suggestPhraseQuery(final PhraseQuery phraseQuery) throws IOException {
        boolean suggestionsFound = false;

        final Term[] terms = phraseQuery.getTerms();

        // For example, the phrase "quick brwn fox" at positions 0, 1 and 2 becomes "quick brown
        // fox" if only "brwn" is unknown. Known terms keep their original text.
        for (int i = 0; i < terms.length; i++) {
            final Term newTerm = suggestTerm(terms[i]);

            if (newTerm != null) {
                suggestionsFound = true;
                terms[i] = newTerm;
            }
        }

        // If every term in the phrase is already known, the result is null.
        if (suggestionsFound) {
            final PhraseQuery.Builder newPhraseQuery = new PhraseQuery.Builder();
            newPhraseQuery.setSlop(phraseQuery.getSlop());

            // Positions stay index-for-index with the terms, so gaps in the phrase survive. Slop
            // is copied as well.
            final int[] positions = phraseQuery.getPositions();

            for (int i = 0; i < terms.length; i++) {
                newPhraseQuery.add(terms[i], positions[i]);
            }

            return newPhraseQuery.build();
        } else {
            return null;
        }
    }
}
