package com.drasator.stark.io;

import javax.annotation.Nonnull;

/**
 * Checks and normalizes the language tags of literals.
 */
public interface LanguageHandler {

    /**
     * Whether the tag is a language tag this handler knows.
     */
    boolean isRecognizedLanguage(@Nonnull String theLanguageTag);

    /**
     * Whether the label is valid for the language.
     *
     * @throws InvalidLiteral if it cannot be checked
     */
    boolean verifyLanguage(@Nonnull String theLabel, @Nonnull String theLanguageTag) throws InvalidLiteral;

    /**
     * The normal form of the tag.
     *
     * @throws InvalidLiteral if the tag is not well formed
     */
    @Nonnull
    String normalizeLanguageTag(@Nonnull String theLanguageTag) throws InvalidLiteral;
}
