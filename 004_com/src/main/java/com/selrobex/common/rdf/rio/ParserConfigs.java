package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import com.drasator.stark.io.ParserOptions;

/**
 * The options to give an RDF parser: strict parsing checks datatype values, language tags and IRI
 * syntax and fails on a bad one; lax parsing takes the data as it comes. Datatype values are kept as
 * written unless {@link ParserOptions#NORMALIZE_DATATYPES} says otherwise.
 */
public final class ParserConfigs {

	/**
	 * Whether to parse strictly; true unless set.
	 */
	public static final Option<Boolean> STRICT_PARSING = Option.create("strict.parsing", true);

	private ParserConfigs() {
	}

	/**
	 * Options for strict parsing; a new, changeable set on each call.
	 */
	public static Options strict() {
		return create(Options.of(STRICT_PARSING, true));
	}

	/**
	 * Options for lax parsing; a new, changeable set on each call.
	 */
	public static Options lax() {
		return create(Options.of(STRICT_PARSING, false));
	}

	/**
	 * Options with every setting at its default, strict parsing among them.
	 */
	public static Options defaults() {
		return create(Options.empty());
	}

	/**
	 * Parser options from the given (e.g. a connection's or database's) options: all of them, with the
	 * checks set as {@link #STRICT_PARSING} says. The given options are not changed.
	 */
	public static Options create(final Options theOptions) {
		final boolean aStrict = theOptions.is(STRICT_PARSING);
		final Options aOptions = theOptions.copy();

		aOptions.set(STRICT_PARSING, aStrict)
		        .set(ParserOptions.VERIFY_DATATYPES, aStrict)
		        .set(ParserOptions.VERIFY_LANG, aStrict)
		        .set(ParserOptions.VERIFY_IRI_SYNTAX, aStrict)
		        .set(ParserOptions.VERIFY_RELATIVE_IRIS, aStrict);

		if (!aOptions.contains(ParserOptions.NORMALIZE_DATATYPES)) {
			aOptions.set(ParserOptions.NORMALIZE_DATATYPES, false);
		}

		return aOptions;
	}
}
