/*
 * Turns raw text into a Document of annotated tokens using OpenNLP. Sentences are detected and
 * each one is tokenized. Optional POS, lemma and chunk tags, plus the spans from every name
 * finder, are then stored on the tokens under "pos", "lemma", "chunk", "ner_span" and "ner".
 * loadFrom assembles a parser from model files found by name pattern in one directory, building
 * the components through a static cache, and apply serializes parsing on one lock. The POS tagger
 * must be set before a lemmatizer or chunker, and name finders have their adaptive data cleared
 * after every document.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesOptions;
import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.DocumentParser;
import com.selrobex.drasator.docs.nlp.Token;
import com.selrobex.drasator.docs.nlp.utils.FileChangeCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import opennlp.tools.chunker.Chunker;
import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.lemmatizer.DictionaryLemmatizer;
import opennlp.tools.lemmatizer.Lemmatizer;
import opennlp.tools.lemmatizer.LemmatizerME;
import opennlp.tools.lemmatizer.LemmatizerModel;
import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinder;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetector;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * <p>{@link DocumentParser} using <a href="http://opennlp.apache.org/index.html">Apache OpenNLP</a>
 * components.</p>
 *
 */
public class OpenNLPDocumentParser implements DocumentParser {

	/**
	 * Components obtained from the same model file through this cache are shared between parsers,
	 * which is why parsing runs under SHARED_LOCK; clearSharedModels empties it.
	 */
	private static final FileChangeCache MODEL_CACHE = new FileChangeCache(1, TimeUnit.HOURS);

	/**
	 * Guards parsing across all parsers, since cached components are shared between them.
	 */
	private static final Object SHARED_LOCK = new Object();

	private final SentenceDetector mSentenceDetector;

	private final Tokenizer mTokenizer;

	/**
	 * Run in insertion order for every sentence; that order decides the order of ner values added
	 * to a token that several finders mark.
	 */
	private final List<TokenNameFinder> mNameFinders;

	/**
	 * Left null unless set. When it is null, the lemmatizer and chunker are skipped too, because
	 * both take the POS tags as input.
	 */
	private POSTagger mPOSTagger;

	private Lemmatizer mLemmatizer;

	private Chunker mChunker;


	public OpenNLPDocumentParser(final SentenceDetector theSentenceDetector,
	                             final Tokenizer theTokenizer) {
		mSentenceDetector = theSentenceDetector;
		mTokenizer = theTokenizer;
		mNameFinders = Lists.newArrayList();
	}

	public void add(final TokenNameFinder theNameFinder) {
		mNameFinders.add(theNameFinder);
	}

	public void set(final POSTagger thePOSTagger) {
		mPOSTagger = thePOSTagger;
	}

	/**
	 * Fails fast if no POS tagger has been set yet, so set(POSTagger) must be called first.
	 */
	public void set(final Lemmatizer theLemmatizer) {
		Preconditions.checkNotNull(mPOSTagger, "Lemmatizer requires a POSTagger");
		mLemmatizer = theLemmatizer;
	}

	public void set(final Chunker theChunker) {
		Preconditions.checkNotNull(mPOSTagger, "Chunker requires a POSTagger");
		mChunker = theChunker;
	}

	/**
	 * Runs under one lock shared by all parsers because OpenNLP components are stateful, may be
	 * shared through the model cache, and name finders keep adaptive data that is reset after each
	 * document.
	 */
	@Override
	public Document apply(final String theText) {
		synchronized (SHARED_LOCK) {
			return parse(theText);
		}
	}

	/**
	 * Each sentence gets its own token array, stored in the document at its index. The finally
	 * block clears name finder state even when a component throws partway through.
	 */
	private Document parse(final String theText) {
		try {
			final String[] aSentences = mSentenceDetector.sentDetect(theText);
			final Document aDoc = new Document(aSentences.length);
			for (int aSentenceID = 0; aSentenceID < aSentences.length; aSentenceID++) {
				final String aSentence = aSentences[aSentenceID];

				// tokenize the sentence:
				final String[] aTokens = mTokenizer.tokenize(aSentence);
				// All annotations are matched to tokens by array index, so each component must
				// return one value per token.
				Token[] aT = new Token[aTokens.length];
				for (int i = 0; i < aTokens.length; i++) {
					aT[i] = new Token(aDoc, aSentenceID, aTokens[i]);
				}

				if (mPOSTagger != null) {
					final String[] aPOS = mPOSTagger.tag(aTokens);
					annotate(aT, aPOS, "pos");

					if (mLemmatizer != null) {
						final String[] aLemmas = mLemmatizer.lemmatize(aTokens, aPOS);
						annotate(aT, aLemmas, "lemma");
					}

					if (mChunker != null) {
						final String[] aChunks = mChunker.chunk(aTokens, aPOS);
						annotate(aT, aChunks, "chunk");
					}
				}

				// run through the name finders
				for (final TokenNameFinder aNameFinder : mNameFinders) {
					// Span start and end are token indices, with the end exclusive; every token
					// inside the span gets the span's hash and type.
					for (final opennlp.tools.util.Span aSpan : aNameFinder.find(aTokens)) {
						final String aHash = hash(aSpan, aSentence);
						for (int i = aSpan.getStart(); i < aSpan.getEnd(); i++) {
							// The two puts must stay paired. NERMentionExtractor reads the n-th
							// ner value alongside the n-th ner_span entry, and it groups
							// consecutive tokens that share a hash into one mention.
							aT[i].put("ner_span", aHash);
							aT[i].put("ner", aSpan.getType());
						}
					}
				}
				aDoc.set(aSentenceID, aT);
			}
			return aDoc;
		}
		finally {
			resetState();
		}
	}

	/**
	 * Create a hash from the covered text, begin and end position and type of a {@link opennlp.tools.util.Span}.
	 *
	 * @param theSpan
	 *          The span.
	 * @param theSentence
	 *          The sentence containing the span.
	 *
	 * @return String version of hash in hex.
	 */
	private String hash(final opennlp.tools.util.Span theSpan, final String theSentence) {
		// Including start, end and type keeps apart two spans with the same text at different
		// positions or with different types, such as the same name found twice in one sentence.
		return Hashing.murmur3_128()
		              .newHasher()
		              .putString(theSpan.getCoveredText(theSentence), Charset.defaultCharset())
		              .putInt(theSpan.getStart())
		              .putInt(theSpan.getEnd())
		              .putString(theSpan.getType(), Charset.defaultCharset())
		              .hash()
		              .toString();
	}

	/**
	 * Clears the adaptive data name finders collect while processing a document, so one document
	 * does not influence the next.
	 */
	private void resetState() {
		for (final TokenNameFinder aNameFinder : mNameFinders) {
			aNameFinder.clearAdaptiveData();
		}
	}

	/**
	 * Assumes theValues has at least as many entries as there are tokens; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void annotate(final Token[] theTokens, final String[] theValues, final String theKey) {
		for (int i = 0; i < theTokens.length; i++) {
			theTokens[i].put(theKey, theValues[i]);
		}
	}

	public static synchronized void clearSharedModels() {
		MODEL_CACHE.clear();
	}

	/**
	 * Reads the model directory from the connection's option and delegates to loadFrom, which
	 * checks that it is a directory.
	 */
	public static OpenNLPDocumentParser getDefault(final Connection theConnection) {
		final String aLocation = theConnection.getOption(BitesOptions.DOCS_OPENNLP_MODELS_PATH);
		return loadFrom(new File(aLocation));
	}

	public static OpenNLPDocumentParser loadFrom(final File theDirectory) {
		Preconditions.checkArgument(theDirectory.isDirectory(), "Invalid NLP models directory " + theDirectory.getAbsolutePath());

		final FileFilter aSentFilter = new WildcardFileFilter("*-sent.bin");
		final FileFilter aTokenFilter = new WildcardFileFilter("*-token.bin");
		final FileFilter aNERModelFilter = new WildcardFileFilter("*-ner-*.bin");
		final FileFilter aNERDictFilter = new WildcardFileFilter("*-ner-*.dict");

		// Only the first listed sentence model and the first listed tokenizer model are used; at
		// least one of each must exist.
		final File[] aSentDetectors = theDirectory.listFiles(aSentFilter);
		Preconditions.checkState(aSentDetectors.length > 0,
		                         "Missing sentence detector model (e.g., 'en-sent.bin')");

		final File[] aTokenizers = theDirectory.listFiles(aTokenFilter);
		Preconditions.checkState(aTokenizers.length > 0,
		                         "Missing tokenizer model (e.g., 'en-token.bin')");

		final OpenNLPDocumentParser aExtractor =
		  new OpenNLPDocumentParser(MODEL_CACHE.get(aSentDetectors[0],
		                                            Streams.unchecked(OpenNLPDocumentParser::sentenceDetector),
		                                            SentenceDetector.class),
		                            MODEL_CACHE.get(aTokenizers[0],
		                                            Streams.unchecked(OpenNLPDocumentParser::tokenizer),
		                                            Tokenizer.class));

		final File[] aNERModels = theDirectory.listFiles(aNERModelFilter);
		// Sorting by path fixes the order of name finders, and with it the order of ner
		// annotations on tokens.
		Arrays.sort(aNERModels, Comparator.naturalOrder());
		for (final File aNer : aNERModels) {
			aExtractor.add(MODEL_CACHE.get(aNer,
			                               Streams.unchecked(OpenNLPDocumentParser::nameFinder),
			                               TokenNameFinder.class));
		}

		final File[] aNERDicts = theDirectory.listFiles(aNERDictFilter);
		Arrays.sort(aNERDicts, Comparator.naturalOrder());
		for (final File aNer : aNERDicts) {
			final String aName = aNer.getName();
			// The entity type is the text between the last hyphen and the last dot; for example,
			// "en-ner-location.dict" gives "location".
			final String aType = aName.substring(aName.lastIndexOf('-') + 1, aName.lastIndexOf('.'));
			aExtractor.add(MODEL_CACHE.get(aNer,
			                               Streams.unchecked(theModel -> dictNameFinder(theModel, aType)),
			                               TokenNameFinder.class));
		}

		// Statistical models and dictionaries together must supply at least one name finder.
		Preconditions.checkState(aExtractor.mNameFinders.size() > 0,
		                         "Missing NER models (e.g., 'en-ner-person.bin', 'en-ner-location.dict')");
		return aExtractor;
	}

	/**
	 * Each factory opens the model file, builds the component from it, and closes the stream on
	 * return or on failure.
	 */
	public static SentenceDetectorME sentenceDetector(final File theModel) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new SentenceDetectorME(new SentenceModel(aModel));
		}
	}

	public static TokenizerME tokenizer(final File theModel) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new TokenizerME(new TokenizerModel(aModel));
		}
	}

	public static NameFinderME nameFinder(final File theModel) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new NameFinderME(new TokenNameFinderModel(aModel));
		}
	}

	public static DictionaryNameFinder dictNameFinder(final File theModel, final String theType) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new DictionaryNameFinder(new Dictionary(aModel), theType);
		}
	}

	/**
	 * Builds a tagger for set(POSTagger), which must be called before a lemmatizer or chunker is
	 * set.
	 */
	public static POSTaggerME posTagger(final File theModel) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new POSTaggerME(new POSModel(aModel));
		}
	}

	public static ChunkerME chunker(final File theModel) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new ChunkerME(new ChunkerModel(aModel));
		}
	}

	public static LemmatizerME lemmatizer(final File theModel) throws IOException {
		try (InputStream aModel = Files.newInputStream(theModel.toPath())) {
			return new LemmatizerME(new LemmatizerModel(aModel));
		}
	}

	/**
	 * Loads a dictionary-based lemmatizer from the file, usable with set(Lemmatizer) in place of
	 * the model-based one.
	 */
	public static DictionaryLemmatizer dictionaryLemmatizer(final File theDictionary) throws IOException {
		try (InputStream aDictionary = Files.newInputStream(theDictionary.toPath())) {
			return new DictionaryLemmatizer(aDictionary);
		}
	}

}
