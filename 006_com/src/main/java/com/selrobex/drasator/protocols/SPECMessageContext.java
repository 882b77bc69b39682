/*
 * Carries the per-message context for the SPEC protocol: an auth token plus a typed option map
 * holding the database, transaction id, reasoning settings and searchable flag. Contexts are made
 * through SPECBuilder, whose build step requires a token and stores a copy of the options behind
 * an unmodifiable wrapper. toBuilder seeds a new builder with the token and options, so a changed
 * context can be derived without touching this one. The typed getters all read through
 * get(Option).
 */
package com.selrobex.drasator.protocols;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * <p>RPC message request context for use by the SPEC protocol</p>
 */
public final class SPECMessageContext implements MessageContext, SPECProtocol {

    /** The reasoning type of a message, apart from the boolean {@link #REASONING} flag. */
    private static final Option<ReasoningType> REASONING_TYPE = Option.create("reasoning.type", ReasoningType.NONE);

    protected final AuthToken mAuthToken;
    protected final Options mOptions;

    protected SPECMessageContext(final AuthToken theAuthToken, final Options theOptions) {
        mAuthToken = theAuthToken;
        mOptions = theOptions;
    }

    @Override
    public AuthToken getAuth() {
        return mAuthToken;
    }

    @Override
    public <T> T get(final Option<T> theOption) {
        // Every typed getter below goes through this single lookup.
        return mOptions.get(theOption);
    }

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

    public ReasoningType getReasoning() {
        return get(REASONING_TYPE);
    }

    public boolean hasTx() {
        // Both conditions are needed: TX must be present and its value non-null, so a context
        // built with tx(null) reports no transaction.
        return mOptions.contains(TX) && getTx() != null;
    }

    @Override
    public Options getOptions() {
        return mOptions;
    }

    public static SPECBuilder newBuilder() {
        return new SPECBuilder();
    }

    public static final class SPECBuilder implements MessageContext.Builder, SPECProtocol {
        protected AuthToken mAuthToken;
        protected Options mOptions = Options.create();

        public SPECBuilder() {

        }

        public SPECBuilder(final SPECMessageContext theDefaultConnectionContext) {
            mAuthToken = theDefaultConnectionContext.getAuth();
            // The source options are added to this builder's own Options instance rather than
            // shared with the source.
            mOptions.setAll(theDefaultConnectionContext.mOptions);
        }

        @Override
        public SPECBuilder auth(final AuthToken theToken) {
            // A null token is rejected at once with a NullPointerException instead of at build
            // time.
            mAuthToken = Preconditions.checkNotNull(theToken);
            return this;
        }

        @Override
        public <T> SPECBuilder set(final Option<T> theOption, final T theValue) {
            mOptions.set(theOption, theValue);
            return this;
        }

        @Override
        public SPECBuilder setAll(final Options theOptions) {
            mOptions.setAll(theOptions);
            return this;
        }

        @Override
        public SPECMessageContext build() {
            // Building without a token fails with an IllegalStateException; a builder seeded from
            // a context already has that context's token.
            Preconditions.checkState(mAuthToken != null, "Must specify credentials");

            // The built context exposes a copy of its options through an unmodifiable wrapper, so
            // getOptions() cannot be used to change them.
            return new SPECMessageContext(mAuthToken, Options.unmodifiable(mOptions.copy()));
        }

        public SPECBuilder database(final String theIndex) {
            return set(DATABASE, theIndex);
        }

        public SPECBuilder reasoning(final ReasoningType theType) {
            // This sets the reasoning type, a separate option from the boolean flag set by the
            // overload below; setting one leaves the other unchanged.
            return set(REASONING_TYPE, theType);
        }

        public SPECBuilder reasoning(final boolean theFlag) {
            return set(REASONING, theFlag);
        }

        public SPECBuilder searchable(final boolean theFlag) {
            return set(SEARCHABLE, theFlag);
        }

        public SPECBuilder tx(final UUID theTx) {
            return set(TX, theTx);
        }
    }
}
