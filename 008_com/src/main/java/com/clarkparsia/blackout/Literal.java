package com.clarkparsia.blackout;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.net.URI;
import java.util.Map;

/**
 * Represents a literal in first-order logic
 */
public final class Literal extends FunctionalTerm {
	/**
	 * The value of this literal
	 */
	private final String mLexicalValue;

	/**
	 * If this literal is a String, the language for the literal
	 */
	private final String mLanguage;
	
	/**
	 * If this literal is a TypedLiteral, the typed data type for the literal
	 */
	private final URI mDatatype;

	/**
	 * Create a new Literal
	 *
	 * @param theLexicalValue the literal's string value
	 */
	protected Literal(final long theID, final String theLexicalValue) {
		// The term name is the lexical value in double quotes, so a value of abc gives the name
		// "abc".
		super(theID, "\"" + theLexicalValue + "\"", TermType.LITERAL, Term.NO_ARGUMENTS);
		Preconditions.checkNotNull(theLexicalValue);
		
		mLexicalValue = theLexicalValue;
		mLanguage = null;
		mDatatype = null;
	}

	/**
	 * Create a new Literal with the specified language
	 */
	protected Literal(final long theID, final String theLexicalValue, final String theLanguage) {
		// The name appends @ and the language, so abc with language en gives "abc"@en.
		super(theID, "\"" + theLexicalValue + "\"@" + theLanguage, TermType.LITERAL, Term.NO_ARGUMENTS);
		Preconditions.checkNotNull(theLexicalValue);
		Preconditions.checkNotNull(theLanguage);
		
		mLexicalValue = theLexicalValue;
		mLanguage = theLanguage;
		mDatatype = null;
	}
	
	/**
	 * Create a new Literal with the specified datatype
	 */
	protected Literal(final long theID, final String theLexicalValue, final URI theDatatype) {
		// The name appends ^^ and the datatype URI in angle brackets, so abc with datatype d gives
		// "abc"^^<d>.
		super(theID, "\"" + theLexicalValue + "\"^^<" + theDatatype.toString() + ">", TermType.LITERAL, Term.NO_ARGUMENTS);
		Preconditions.checkNotNull(theLexicalValue);
		Preconditions.checkNotNull(theDatatype);
		
		mLexicalValue = theLexicalValue;
		mDatatype = theDatatype;
		mLanguage = null;
	}
	
	/**
	 * Create a copy of the given literal
	 * 
	 * @param theLiteral the Literal to copy
	 */
	protected Literal(final Literal theLiteral) {
		super(theLiteral);
		mLexicalValue = theLiteral.mLexicalValue;
		mLanguage = theLiteral.mLanguage;
		mDatatype = theLiteral.mDatatype;
	}

	@Override
	public int compareTo(final Term theTerm) {
			// Literals order by lexical value, then language, then datatype, and ties fall back to
			// the superclass order. Any non-literal term makes this literal compare greater.
			if (theTerm instanceof Literal) {
				final Literal aLiteral = (Literal) theTerm;

				ComparisonChain aChain = ComparisonChain.start()
															.compare(mLexicalValue, aLiteral.mLexicalValue);
				if (mLanguage != null && aLiteral.mLanguage != null) {
					aChain = aChain.compare(mLanguage, aLiteral.mLanguage);
				} else {
					// If either language is missing, a literal with a language sorts before one
					// without. Two missing languages tie here.
					aChain = aChain.compareTrueFirst(mLanguage != null, aLiteral.mLanguage != null);
				}
				
				if (mDatatype != null && aLiteral.mDatatype != null) {
					aChain = aChain.compare(mDatatype, aLiteral.mDatatype);
				} else {
					// The same rule applies to datatypes: a literal with a datatype sorts first.
					aChain = aChain.compareTrueFirst(mDatatype != null, aLiteral.mDatatype != null);
				}
				
				final int aResult = aChain
													.result();
				return aResult != 0 ? aResult : super.compareTo(theTerm);
		}
		else {
			return 1;
		}
	}

	/**
	 * Return the literal's lexical value
	 *
	 * @return the value
	 */
	public String getLexicalValue() {
		return mLexicalValue;
	}

	/**
	 * Return the language of this literal
	 * @return the language, or null if this literal is not a string literal
	 */
	public String getLanguage() {
		return mLanguage;
	}
	
	/**
	 * Return the datatype of this literal
	 * @return the datatype
	 */
	public URI getDatatype() {
		return mDatatype;
	}

	private boolean canEquals(final Object theOther) {
		return theOther instanceof Literal;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		else if (other instanceof Literal) {
			final Literal aLiteral = (Literal) other;
			// canEquals is called on the other literal so the test holds in both directions. The
			// superclass fields must match as well.
			return aLiteral.canEquals(this)
						 && Objects.equal(mLexicalValue, aLiteral.mLexicalValue)
						 && Objects.equal(mLanguage, aLiteral.mLanguage)
						 && Objects.equal(mDatatype, aLiteral.mDatatype)
						 && super.equals(other);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Only this literal's own fields are hashed, and equal literals always agree on them. With
		// no language or datatype the result is 221 * (11 + h), where h is the lexical hash. Int
		// overflow wraps.
		int aResult = 1;

		aResult = 11 * aResult + mLexicalValue.hashCode();
		aResult = 13 * aResult + (mLanguage != null ? mLanguage.hashCode() : 0);
		aResult = 17 * aResult + (mDatatype != null ? mDatatype.hashCode() : 0);

		return aResult;
	}

	/**
	 * A literal holds no variables and all its fields are final, so renaming, substitution and
	 * offsetting all return the same instance.
	 */
	@Override
	protected Term renameVariables(final Map<Variable, Integer> theRenaming) {
		return this;
	}

	@Override
	public Term apply(final Substitution theSubstitution) {
		return this;
	}

	@Override
	public Term offsetVariables(final int theValue) {
		return this;
	}
}
