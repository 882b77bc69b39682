package com.drasator.stark.io.language;

import com.drasator.stark.io.InvalidLiteral;
import com.drasator.stark.io.LanguageHandler;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Checks language tags against RFC 3066 (subtags of up to 8 letters or digits, the first of letters) and normalizes
 * them to lower case, e.g. "en-US" gives "en-us".
 */
public class RFC3066LanguageHandler implements LanguageHandler {

    private static final Pattern TAG = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    @Override
    public boolean isRecognizedLanguage(@Nonnull final String theLanguageTag) {
        return TAG.matcher(theLanguageTag).matches();
    }

    @Override
    public boolean verifyLanguage(@Nonnull final String theLabel, @Nonnull final String theLanguageTag) throws InvalidLiteral {
        if (!isRecognizedLanguage(theLanguageTag)) {
            throw new InvalidLiteral("Not an RFC 3066 language tag: " + theLanguageTag);
        }
        return true;
    }

    @Nonnull
    @Override
    public String normalizeLanguageTag(@Nonnull final String theLanguageTag) throws InvalidLiteral {
        if (!isRecognizedLanguage(theLanguageTag)) {
            throw new InvalidLiteral("Not an RFC 3066 language tag: " + theLanguageTag);
        }
        return theLanguageTag.toLowerCase(Locale.ROOT);
    }
}
