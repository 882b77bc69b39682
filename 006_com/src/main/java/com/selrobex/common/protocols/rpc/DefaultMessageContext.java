package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;

/**
 * Default message context that contains authentication credentials and an arbitrary set of options
 */
public final class DefaultMessageContext implements MessageContext {

	/**
	 * The authentication token
	 */
	protected final AuthToken mAuthToken;

	/**
	 * The holder for the options
	 */
	protected final Options mOptions;

	/**
	 * Create a new message context with the provided credentials and options
	 * @param theAuthToken the credentials
	 * @param theOptions the context options
	 */
	public DefaultMessageContext(final AuthToken theAuthToken, final Options theOptions) {
		// No null checks here; only the builder rejects a missing auth token.
		mAuthToken = theAuthToken;
		mOptions = theOptions;
	}

	/**
	 * Get the authentication credentials
	 * @return the authentication credentials
	 */
	@Override
	public AuthToken getAuth() {
		return mAuthToken;
	}

	/**
	 * Get the option for the specific type
	 * @param theOption the option to retrieve
	 * @return the value for the provided option
	 */
	@Override
	public <T> T get(final Option<T> theOption) {
		return mOptions.get(theOption);
	}

	/**
	 * Get a builder based on the current context.  Changes to the current context will not be reflected
	 * in the new builder instance
	 * @return the builder populated based on the in-place connection context
	 */
	@Override
	public Builder toBuilder() {
		// The new builder gets its own Options instance, so setting options on it leaves this
		// context unchanged.
		return new DefaultConnectionContextBuilder(this);
	}

	/**
	 * Get the complete set of options for the the context
	 * @return the complete set of options for the the context
	 */
	@Override
	public Options getOptions() {
		return mOptions;
	}

	/**
	 * Get a new builder to create a message context
	 * @return the new builder to create a message context
	 */
	public static Builder newBuilder() {
		return new DefaultConnectionContextBuilder();
	}

	public static class DefaultConnectionContextBuilder implements Builder {

		/**
		 * The auth credentials to use
		 */
		protected AuthToken mAuthToken;
		/**
		 * The message options
		 */
		protected Options mOptions = Options.create();

		public DefaultConnectionContextBuilder() {

		}

		public DefaultConnectionContextBuilder(final DefaultMessageContext theDefaultConnectionContext) {
			this.mAuthToken = theDefaultConnectionContext.getAuth();
			// The Options.create() field initializer runs first, so the copied options land in the
			// builder's own fresh instance.
			this.mOptions.setAll(theDefaultConnectionContext.mOptions);
		}

		@Override
		public Builder auth(final AuthToken theToken) {
			// A null token is rejected at once with a NullPointerException rather than at build
			// time.
			this.mAuthToken = Preconditions.checkNotNull(theToken);
			return this;
		}

		@Override
		public <T> Builder set(final Option<T> theOption, final T theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		@Override
		public Builder setAll(final Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}

		@Override
		public MessageContext build() {
			// Auth is the only required part; an empty option set is allowed.
			Preconditions.checkState(mAuthToken != null, "Must specify credentials");
			// The context gets an unmodifiable Options, matching the freeze described on
			// Builder.build.
			return new DefaultMessageContext(mAuthToken, Options.unmodifiable(mOptions));
		}
	}
}
