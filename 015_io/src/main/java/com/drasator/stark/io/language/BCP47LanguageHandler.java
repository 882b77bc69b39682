/*
 * Checks and normalizes language tags through java.util.Locale.Builder, which throws
 * IllformedLocaleException for a tag that is not well-formed BCP 47.
 */
package com.drasator.stark.io.language;

import com.drasator.stark.io.InvalidLiteral;
import com.drasator.stark.io.LanguageHandler;

import java.util.IllformedLocaleException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Checks language tags against BCP 47 and normalizes them to its canonical case (language lower case, script title
 * case, region upper case), e.g. "en-us" gives "en-US".
 */
public class BCP47LanguageHandler implements LanguageHandler {

    /**
     * Shared instance; the handler holds no state.
     */
    public static final BCP47LanguageHandler INSTANCE = new BCP47LanguageHandler();

    @Override
    public boolean isRecognizedLanguage(@Nonnull final String theLanguageTag) {
        try {
            // The builder is used only for this check and then dropped.
            new Locale.Builder().setLanguageTag(theLanguageTag);
            return true;
        }
        catch (IllformedLocaleException e) {
            return false;
        }
    }

    @Override
    public boolean verifyLanguage(@Nonnull final String theLabel, @Nonnull final String theLanguageTag) throws InvalidLiteral {
        // The label is not examined; only the tag is checked.
        if (!isRecognizedLanguage(theLanguageTag)) {
            throw new InvalidLiteral("Not a BCP 47 language tag: " + theLanguageTag);
        }
        return true;
    }

    @Nonnull
    @Override
    public String normalizeLanguageTag(@Nonnull final String theLanguageTag) throws InvalidLiteral {
        try {
            // Building the Locale and asking for its tag gives the canonical case, e.g.
            // "zh-hant-tw" becomes "zh-Hant-TW".
            return new Locale.Builder().setLanguageTag(theLanguageTag).build().toLanguageTag();
        }
        catch (IllformedLocaleException e) {
            throw new InvalidLiteral("Not a BCP 47 language tag: " + theLanguageTag, e);
        }
    }
}
