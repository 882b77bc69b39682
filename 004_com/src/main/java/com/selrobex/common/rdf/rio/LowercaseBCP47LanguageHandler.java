package com.selrobex.common.rdf.rio;

import java.util.IllformedLocaleException;
import java.util.Locale;

import com.drasator.stark.io.LanguageHandler;

/**
 * Accepts the language tags that are well-formed BCP 47 tags and normalizes a tag to lower case
 * ({@code en-US} becomes {@code en-us}), so tags differing only in case are the same tag.
 */
public final class LowercaseBCP47LanguageHandler implements LanguageHandler {

	public static final LowercaseBCP47LanguageHandler INSTANCE = new LowercaseBCP47LanguageHandler();

	private LowercaseBCP47LanguageHandler() {
	}

	@Override
	public boolean isRecognizedLanguage(final String theLanguageTag) {
		if (theLanguageTag == null || theLanguageTag.isEmpty()) {
			return false;
		}
		try {
			new Locale.Builder().setLanguageTag(theLanguageTag);
			return true;
		}
		catch (IllformedLocaleException e) {
			return false;
		}
	}

	@Override
	public boolean verifyLanguage(final String theLiteralValue, final String theLanguageTag) {
		return isRecognizedLanguage(theLanguageTag);
	}

	@Override
	public String normalizeLanguageTag(final String theLanguageTag) {
		return theLanguageTag.toLowerCase(Locale.ROOT);
	}
}
