package com.selrobex.jsonld.types;

import com.google.common.base.Objects;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;

/**
 * JsonLD language-tagged string implementation
 */
public final class LanguageTaggedString implements JsonLDValue {

    /**
     * JSON representation of the value and its language
     */
    final JSONObject aJsonContainer = new JSONObject();

    /**
     * Construct Literal from value v
     */
    public LanguageTaggedString(final String theValue) {
        // The value is stored as given, so getString and getLiteral return the original
        // text.
        aJsonContainer.put("@value", theValue);
    }

    /**
     * Construct Literal from value v with language tag
     */
    public LanguageTaggedString(final String theValue, final String theLangTag) {
        this(theValue);
        // A null or empty tag adds no @language key, leaving the same state as the one-argument
        // constructor.
        if (theLangTag != null && theLangTag.length() > 0) {
            aJsonContainer.put("@language", theLangTag);
        }
    }

    /**
     * True if literal has language
     */
    public boolean hasLanguage() {
        return aJsonContainer.containsKey("@language");
    }

    /**
     * String value
     */
    public String getString() {
        return aJsonContainer.get("@value").toString();
    }

    /**
     * Language
     */
    public String getLanguage() {
        // Null when no tag was given.
        return hasLanguage() ? aJsonContainer.get("@language").toString() : null;
    }

    /**
     * Get the literal using the string value contents
     *
     * @return Literal containing string value
     */
    @Override
    public Literal getLiteral() {
        ValueFactory vFact = ValueFactoryImpl.getInstance();
        if (hasLanguage()) {
            return vFact.createLiteral(getString(), getLanguage());
        } else {
            return vFact.createLiteral(getString());
        }
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    @Override
    public String toJSONString() {
        // Without a language the value is written as a bare quoted string; with one, as an object
        // holding @value and @language.
        if (!aJsonContainer.containsKey("@language")) {
            return String.format("\"%s\"", JSONValue.escape(aJsonContainer.get("@value").toString()));
        }
        return aJsonContainer.toJSONString();
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(aJsonContainer);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LanguageTaggedString)) {
            return false;
        }
        // Equality covers both value and tag, so the same text with and without a tag is not
        // equal.
        return aJsonContainer.equals(((LanguageTaggedString) other).aJsonContainer);
    }
}
