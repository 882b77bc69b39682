/*
 * Proposes corrected Lucene queries from a SpellChecker, returning null when there is nothing to
 * suggest. Term, boolean and phrase queries are rebuilt with unknown terms replaced by the
 * checker's best match. suggest dispatches on query type and recurses into boolean clauses. Static
 * factories build the checker from an existing spelling index, from selected fields of a source
 * index, or from a dictionary.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.search.QuerySuggestion;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;

final class DefaultQuerySuggestion implements QuerySuggestion {

    private SpellChecker spellChecker;

    private DefaultQuerySuggestion(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
    }

    public static DefaultQuerySuggestion createFromSpellChecker(SpellChecker theSpellChecker) {
        return new DefaultQuerySuggestion(theSpellChecker);
    }

    public static DefaultQuerySuggestion createFromSpellingIndex(Directory theSpellIndex) throws IOException {
        return createFromSpellChecker(new SpellChecker(theSpellIndex));
    }

    /**
     * Feeds the terms of each named field of the source index into the spelling index, and the
     * reader on theDirectory is closed in all cases. The checker is closed if indexing fails; with
     * no fields given, nothing new is indexed.
     */
    public static DefaultQuerySuggestion createFromOriginalIndex(Directory theDirectory, Directory theSpellIndex, String... theFields) throws IOException {
        IndexReader indexReader = null;
        try {
            indexReader = DirectoryReader.open(theDirectory);
            SpellChecker spellChecker = new SpellChecker(theSpellIndex);
            try {
                for (String theField : theFields) {
                    spellChecker.indexDictionary(new LuceneDictionary(indexReader, theField), DocumentSearchIndexConnection.getIndexWriterConfig(), true);
                }
            } catch (IOException e) {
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

    public static DefaultQuerySuggestion createFromDictionary(Dictionary theDictionary, Directory theSpellIndex) throws IOException {
        SpellChecker spellChecker = new SpellChecker(theSpellIndex);
        try {
            spellChecker.indexDictionary(theDictionary, DocumentSearchIndexConnection.getIndexWriterConfig(), true);
        } catch (IOException e) {
            spellChecker.close();
            throw e;
        }
        return createFromSpellChecker(spellChecker);
    }

    @Override
    public Query suggest(Query query) {
        try {
            if (query instanceof TermQuery)
                return suggestTermQuery((TermQuery) query);

            if (query instanceof BooleanQuery)
                return suggestBooleanQuery((BooleanQuery) query);

            if (query instanceof PhraseQuery)
                return suggestPhraseQuery((PhraseQuery) query);

            // For all other cases return null to indicate that there are no suggestions.
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Replaces only a term the checker does not know. A known word gives null; an unknown one
     * gives the single closest suggestion in the same field, or null when there is none. For
     * example, if "serch" is not in the dictionary and "search" is its best match, the result is
     * field:search.
     */
    protected Term suggestTerm(Term term) throws IOException {
        String queryText = term.text();
        if( ! spellChecker.exist(queryText) ) {
        	String[] similarWords = spellChecker.suggestSimilar(queryText, 1);
            if (similarWords.length != 0) {
                return new Term(term.field(), similarWords[0]);
            }
            return null;
        }
        else {
            return null;
        }
    }

    protected Query suggestTermQuery(TermQuery termQuery) throws IOException {
        Term term = termQuery.getTerm();
        Term newTerm = suggestTerm(term);
        if (newTerm != null) {
            TermQuery newTermQuery = new TermQuery(newTerm);
            // The original boost is carried over so that the corrected query keeps its scoring
            // weight.
            newTermQuery.setBoost(termQuery.getBoost());
            return newTermQuery;
        }
        return null;
    }

    protected Query suggestBooleanQuery(BooleanQuery booleanQuery) throws IOException {
        boolean suggestionsFound = false;
        // Only clauses with a suggestion are replaced in the array, so the rebuilt query mixes
        // corrected and original clauses; nested boolean queries are handled through the recursive
        // suggest call.
        BooleanClause clauses[] = booleanQuery.getClauses();
        for (int i = 0; i < clauses.length; i++) {
            BooleanClause c = clauses[i];
            Query query = suggest(c.getQuery());
            if (query != null) {
                suggestionsFound = true;
                clauses[i] = new BooleanClause(query, c.getOccur());
            }
        }
        if (suggestionsFound) {
            // Rebuilt with the original coord, boost and minimum-should-match settings; when no
            // clause changed, null is returned.
            BooleanQuery newBooleanQuery = new BooleanQuery(booleanQuery.isCoordDisabled());
            newBooleanQuery.setBoost(booleanQuery.getBoost());
            newBooleanQuery.setMinimumNumberShouldMatch(booleanQuery.getMinimumNumberShouldMatch());
            for (BooleanClause c : clauses) {
                newBooleanQuery.add(c);
            }
            return newBooleanQuery;
        }
        return null;
    }


    protected Query suggestPhraseQuery(PhraseQuery phraseQuery) throws IOException {
        boolean suggestionsFound = false;
        // Each term is checked on its own, so "quik brown" can become "quick brown" with only the
        // first term replaced.
        Term[] terms = phraseQuery.getTerms();
        for (int i = 0; i < terms.length; i++) {
            Term newTerm = suggestTerm(terms[i]);
            if (newTerm != null) {
            	suggestionsFound = true;
                terms[i] = newTerm;
            }
        }
        if (suggestionsFound) {
            PhraseQuery newPhraseQuery = new PhraseQuery();
            newPhraseQuery.setBoost(phraseQuery.getBoost());
            newPhraseQuery.setSlop(phraseQuery.getSlop());
            // Positions are reused index by index, so the gaps between terms and the slop keep
            // their meaning.
            int[] positions = phraseQuery.getPositions();
            for (int i = 0; i < terms.length; i++) {
                newPhraseQuery.add(terms[i], positions[i]);
            }
            return newPhraseQuery;
        }
        return null;
    }
}
