/*
 * Holds a label and a language tag for a literal reporting datatype LANG_STRING; lang() returns
 * the tag wrapped in an Optional built once at construction.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A literal with a language tag, of datatype rdf:langString.
 */
public final class LanguageLiteral extends AbstractLiteral {

    private final String mLabel;

    private final Optional<String> mLang;

    public LanguageLiteral(@Nonnull final String theLabel, @Nonnull final String theLang) {
        mLabel = Objects.requireNonNull(theLabel);
        // Optional.of throws on null, so the tag is required just like the label, and lang() is
        // never empty.
        mLang = Optional.of(theLang);
    }

    @Nonnull
    @Override
    public String label() {
        return mLabel;
    }

    @Nonnull
    @Override
    public Optional<String> lang() {
        return mLang;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.LANG_STRING;
    }
}
