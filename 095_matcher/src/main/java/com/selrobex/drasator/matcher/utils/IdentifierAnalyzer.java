package com.selrobex.drasator.matcher.utils;

import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterFilter;

/**
 * Identifier parsing logic,
 * CamelCase | snake_case | dash-case preprocessing
 *
 */
public class IdentifierAnalyzer extends Analyzer {

	/**
	 * CamelCase | snake_case | dash-case parser configuration
	 * (WordDelimiterFilter flags)
	 */
	private static final int CONFIG = 451;

	public static final CharArraySet STOP_WORDS_SET;
	static {
		// The stop-word list is empty, so the StopFilter below removes nothing until words are
		// added here.
		final List<String> stopWords = Arrays.asList();

		final CharArraySet stopSet = new CharArraySet(stopWords, false);
		STOP_WORDS_SET = CharArraySet.unmodifiableSet(stopSet);
	}

	/**
	 * Creates
	 * {@link org.apache.lucene.analysis.Analyzer.TokenStreamComponents}
	 * used to tokenize all the text in the provided {@link java.io.Reader}.
	 *
	 * @param theS input Lucene document field
	 * @return {@link org.apache.lucene.analysis.Analyzer.TokenStreamComponents}
	 *         built from a {@link org.apache.lucene.analysis.core.WhitespaceTokenizer}
	 *         filtered with {@link org.apache.lucene.analysis.miscellaneous.WordDelimiterFilter},
	 *         {@link org.apache.lucene.analysis.core.LowerCaseFilter},
	 *         {@link org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter},
	 *         {@link org.apache.lucene.analysis.core.StopFilter},
	 *         {@link org.apache.lucene.analysis.en.KStemFilter}
	 */
	@Override
	protected TokenStreamComponents createComponents(String theS) {

		// Whitespace splits tokens first; identifier-level splitting happens in the next filter.
		Tokenizer t = new WhitespaceTokenizer();
		// CONFIG flag bits go to WordDelimiterFilter unchanged; null means no protected words.
		// Splitting must run before LowerCaseFilter because CamelCase boundaries need the original
		// case.
		TokenStream f = new WordDelimiterFilter(t, CONFIG, null);
		f = new LowerCaseFilter(f);
		// Folding runs before stop-word removal and stemming, so both see the folded form.
		f = new ASCIIFoldingFilter(f); // remove special chars like é à→e
		f = new StopFilter(f, IdentifierAnalyzer.STOP_WORDS_SET);
		f = new KStemFilter(f);

		return new Analyzer.TokenStreamComponents(t, f);
	}
}
