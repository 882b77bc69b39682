/*
 * Pairs each constant with its media type string, which getMimeType returns unchanged to callers.
 */
package com.selrobex.common.web;

/**
 * Common mime types
 */
public enum MimeTypes {

    FormUrlEncoded("application/x-www-form-urlencoded"),

    TextPlain("text/plain");

    private String mType;

    MimeTypes(final String theType) {
        mType = theType;
    }

    public String getMimeType() {
        return mType;
    }
}
