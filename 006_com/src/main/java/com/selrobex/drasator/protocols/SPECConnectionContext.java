/*
 * Holds the credentials and option settings for a connection that uses the SPEC protocol, and
 * builds them through a fluent builder. SPECBuilder collects an AuthToken and typed Option values.
 * Its build method checks that credentials were given, then wraps the token and mOptions.copy() in
 * a new context. The context itself only reads: each getter looks its value up in the Options by a
 * SPECProtocol key. toBuilder seeds a fresh builder with the same token and options, so a variant
 * can be built without changing the original.
 */
package com.selrobex.drasator.protocols;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.ConnectionContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

/**
 * Connection Context for the SPEC protocol
 *
 */
public final class SPECConnectionContext implements ConnectionContext, SPECProtocol {

    protected final AuthToken mAuthToken;

    protected final Options mOptions;

    protected SPECConnectionContext(final AuthToken theAuthToken, final Options theOptions) {
        mAuthToken = theAuthToken;
        mOptions = theOptions;
    }

    /** {@inheritDoc} */
    @Override
    public AuthToken getAuth() {
        return mAuthToken;
    }

    /** {@inheritDoc} */
    @Override
    public <T> T get(final Option<T> theOption) {
        return mOptions.get(theOption);
    }

    /** {@inheritDoc} */
    @Override
    public SPECBuilder toBuilder() {
        return new SPECBuilder(this);
    }

    public String getDatabase() {
        return get(DATABASE);
    }

    public UUID getTx() {
        return get(TX);
    }

    public boolean isReasoning() {
        return get(REASONING);
    }

    public boolean isSearchable() {
        return get(SEARCHABLE);
    }

    /**
     * Returns a new HashMap on each call, empty when PROPS holds null, so callers can change the
     * result without altering the stored properties.
     */
    public Map<String, String> getProperties() {
        Map<String, String> aProps = get(PROPS);
        if (aProps == null) {
            return Maps.newHashMap();
        }
        return Maps.newHashMap(aProps);
    }

    /**
     * Checking contains first gives false when TX was never set, instead of depending on what get
     * returns for an absent option; a TX explicitly set to null also gives false.
     */
    public boolean hasTx() {
        return mOptions.contains(TX) && (getTx() != null);
    }

    public static SPECBuilder newBuilder() {
        return new SPECBuilder();
    }

    public static final class SPECBuilder implements ConnectionContext.Builder, SPECProtocol {

        protected AuthToken mAuthToken;

        protected Options mOptions = Options.create();

        public SPECBuilder() {

        }

        /**
         * Starts from the given context's token and copies its options in with setAll.
         */
        public SPECBuilder(final SPECConnectionContext theDefaultConnectionContext) {
            mAuthToken = theDefaultConnectionContext.getAuth();
            mOptions.setAll(theDefaultConnectionContext.mOptions);
        }

        @Override
        public SPECBuilder auth(final AuthToken theToken) {
            // A null token is rejected here with a NullPointerException, so the check in build can
            // only fail when auth was never called.
            mAuthToken = Preconditions.checkNotNull(theToken);
            return this;
        }
        @Override
        public <T> SPECBuilder set(final Option<T> theOption, final T theValue) {
            mOptions.set(theOption, theValue);
            return this;
        }

        @Override
        public SPECConnectionContext build() {
            // Fails with IllegalStateException when no token was set; options are not required.
            Preconditions.checkState(mAuthToken != null, "Must specify credentials");
            return new SPECConnectionContext(mAuthToken, mOptions.copy());
        }

        public SPECBuilder database(String theIndex) {
            return set(DATABASE, theIndex);
        }

        public SPECBuilder properties(Map<String, String> theProps) {
            return set(PROPS, theProps);
        }

        public SPECBuilder reasoning(boolean theFlag) {
            return set(REASONING, theFlag);
        }

        public SPECBuilder searchable(boolean theFlag) {
            return set(SEARCHABLE, theFlag);
        }

        public SPECBuilder tx(UUID theTx) {
            return set(TX, theTx);
        }
    }

}
