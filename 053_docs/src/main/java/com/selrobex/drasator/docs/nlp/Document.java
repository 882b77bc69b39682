package com.selrobex.drasator.docs.nlp;

/**
 * An annotated document that's parsed and has metadata about the contents
 *
 */
public class Document extends Annotated{

	private final Token[][] mSentences;

	public Document(final int theSize) {
		// The sentence count is fixed here, and every slot stays null until set() fills it.
		mSentences = new Token[theSize][];
	}

	public void set(int theIndex, Token[] theSentence) {
		mSentences[theIndex] = theSentence;
	}

	public Token[] sentence(int theIndex) {
		return mSentences[theIndex];
	}

	public Token[][] sentences() {
		return mSentences;
	}

	public int size() {
		return mSentences.length;
	}
}
