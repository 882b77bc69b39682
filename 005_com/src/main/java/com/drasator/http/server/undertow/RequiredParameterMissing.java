package com.drasator.http.server.undertow;

/**
 * A request lacks a parameter that its handler requires. It is an {@link IllegalArgumentException}, so the server
 * answers it with a 400.
 */
public final class RequiredParameterMissing extends IllegalArgumentException {

    private final String mParameter;

    private RequiredParameterMissing(final String theParameter) {
        super(String.format("Missing required parameter: %s", theParameter));
        mParameter = theParameter;
    }

    public static RequiredParameterMissing create(final String theParameter) {
        return new RequiredParameterMissing(theParameter);
    }

    public String parameter() {
        return mParameter;
    }
}
