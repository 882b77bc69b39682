package com.selrobex.drasator.docs.nlp;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An immutable span of tokens in some text. A span is a range of consecutive tokens within one sentence of a document.
 *
 */
public class Span extends Annotated {

	/**
	 * The parent document
	 */
	private final Document mDocument;

	/**
	 * The index of the parent sentence
	 */
	private final int mSentence;

	/**
	 * The index in the parent document sentence that begins the span.
	 */
	private final int mBegin;

	/**
	 * The index in the parent document sentence that ends the span
	 */
	private final int mEnd;

	/**
	 * The hashcode of this object.
	 */
	private volatile int mHashCode;

	public Span(final Document theDocument,
		        final int theSentence,
		        final int theBegin,
		        final int theEnd) {

		mDocument = theDocument;
		mSentence = theSentence;
		mBegin = theBegin;
		mEnd = theEnd;
	}

	private Span(final Span theSpan, final int theBegin, final int theEnd) {
		// A subspan shares its parent's annotation multimap, so an annotation put on either shows
		// on both.
		super(theSpan.mAnnotations);
		mDocument = theSpan.mDocument;
		mSentence = theSpan.mSentence;
		mBegin = theBegin;
		mEnd = theEnd;
	}

	/**
	 * Return a subspan from <code>theBegin</code> to <code>theEnd</code>
	 *
	 * This request is translated to a composition of the current span offsets and the requested offsets relative
	 * to the current span.
	 *
	 * @param theBegin the beginning index of the span
	 * @param theEnd the end index of the span, exclusive.
	 *
	 * @return the subspan
	 */
	public Span subspan(final int theBegin, final int theEnd) {
		// Offsets are relative to this span and not bounds-checked, e.g. a span over 3..8 with
		// subspan(1, 3) covers 4..6.
		return new Span(this, mBegin + theBegin, mBegin + theEnd);
	}

	/**
	 * Return the set of tokens in this span
	 *
	 * @return the tokens
	 */
	public Token[] tokens() {
		// End is exclusive; the copy keeps callers from changing the sentence array.
		return Arrays.copyOfRange(mDocument.sentence(mSentence), mBegin, mEnd);
	}

	/**
	 * Return the <code>theIndex'th</code> token in the span
	 *
	 * @param theIndex the index in the span of the token to return
	 *
	 * @return the token
	 * @throws IllegalArgumentException if the index is out of bounds
	 */
	public Token token(final int theIndex) {
		// Only the upper bound is checked here; a negative index goes straight to array indexing.
		Preconditions.checkArgument(theIndex < size(), "Invalid token index " + theIndex);
		return mDocument.sentence(mSentence)[mBegin + theIndex];
	}

	public Token first() {
		return token(0);
	}

	public Token last() {
		return token(size() - 1);
	}

	/**
	 * Returns the size of this span which is (end index - begin index)
	 * @return the size of this span
	 */
	public int size() {
		return mEnd - mBegin;
	}

	/**
	 * Return the text representation of this span of tokens
	 *
	 * @return the text version
	 */
	public String text() {
		return text(" ");
	}

	/**
	 * Return the string representation of this span
	 * @param theDelimiter the string to use to delimit tokens
	 * @return the text value of the span
	 */
	public String text(final String theDelimiter) {
		return
			Arrays.stream(mDocument.sentence(mSentence), mBegin, mEnd)
				.map(Token::text)
				.collect(Collectors.joining(theDelimiter));
	}

	@Override
	public String toString() {
		return Arrays.toString(tokens());
	}

	@Override
	public int hashCode() {
		// Zero means not yet computed. Because the hash is cached, annotations must not change
		// once a span has been hashed.
		if (mHashCode == 0) {
			mHashCode = Objects.hash(text(), mAnnotations);
		}
		return mHashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		else if (getClass() != obj.getClass()) {
			return false;
		}
		final Span other = (Span) obj;

		// Equality uses text and annotations only, so equal-text spans from different sentences or
		// documents are equal, which matches hashCode.
		return Objects.equals(text(), other.text()) && Objects.equals(mAnnotations, other.mAnnotations);
	}
}
