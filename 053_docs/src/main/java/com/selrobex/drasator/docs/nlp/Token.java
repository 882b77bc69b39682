package com.selrobex.drasator.docs.nlp;

/**
 * A word that has been tokenized, sentence splitted, tagged with part of speech, and has extra metadata.
 *
 */
public class Token extends Annotated {

	/**
	 * Key for put/get of lemma
	 */
	public static final String LEMMA = "lemma";

	/**
	 * Key for put/get of part of speech
	 */
	public static final String POS = "pos";

	/**
	 * Key for put/get of chunk
	 */
	public static final String CHUNK = "chunk";

	/**
	 * Key for put/get of named entity recognition tag
	 */
	public static final String NER = "ner";

	/**
	 * Key for put/get of named entity tag span
	 */
	public static final String NER_SPAN = "ner_span";

	/**
	 * The text value of the token
	 */
	private final String mText;

	/**
	 * The parent document
	 */
	private final Document mDocument;

	/**
	 * The parent sentence of the token in the parent document
	 */
	private final int mSentence;

	/**
	 * Create a new Token
	 *
	 * @param theDocument the doc that this token was originally part of
	 * @param theSentence the index of the sentence from the doc that this token belongs to
	 * @param theText the text value of the token
	 */
	public Token(final Document theDocument, final int theSentence, final String theText) {

		// A token knows its document and sentence index but not its own position within the
		// sentence.
		mDocument = theDocument;
		mSentence = theSentence;
		mText = theText;
	}

	/**
	 * Return the text of this token
	 * @return the text of the token
	 */
	public String text() {
		return mText;
	}

	/**
	 * Return the originating document
	 * @return the document
	 */
	public Document document() {
		return mDocument;
	}

	/**
	 * Return the index of the original sentence from the parent document.
	 *
	 * @return the index of the sentence
	 */
	public int sentence() {
		// This index is into Document.sentences(), the same index a Span uses.
		return mSentence;
	}

	/**
	 * Return the length of this token
	 * @return the length of the token
	 */
	public int length() {
		// The length is counted in UTF-16 chars, as String.length() counts them.
		return mText.length();
	}

	@Override
	public String toString() {
		// Renders as the text, a space, then the annotation multimap, e.g. "runs {pos=[VBZ]}".
		return mText + " " + super.toString();
	}
}
