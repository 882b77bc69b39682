/*
 * Collects connection settings as key and value pairs in one Options instance, mOptions, which
 * every setter writes into before returning this so that calls can be chained. The static parser
 * is shared by the whole class hierarchy. This class registers string conversion for the username,
 * password and server keys when it loads, and subclasses add their own keys to the same parser
 * from their static blocks. getOptions returns mOptions.copy() rather than the field itself.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.util.function.Supplier;

public abstract class AbstractConnectionConfiguration<T> implements LoginConnectionConfiguration<T> {

	protected final Options mOptions;

	/**
	 * Registrations from every subclass's static block accumulate in this one parser.
	 */
	public static final OptionParser mOptionParser = new OptionParser();

    public static final Option<String> RUN_AS_USER = Option.create("run_as_user", (String) null);
    public static final Option<String> CONNECTION_TYPE = Option.create("connection_type", (String) null);

	static {
		mOptionParser.registerOption(USERNAME, Object::toString);
		mOptionParser.registerOption(PASSWORD, Object::toString);
		mOptionParser.registerOption(SERVER, Object::toString);

	}

	protected AbstractConnectionConfiguration() {
		mOptions = Options.create();
	}

	/**
	 * Keeps theOptions itself rather than a copy, so later setter calls write into the caller's
	 * instance.
	 */
	protected AbstractConnectionConfiguration(final Options theOptions) {
		mOptions = theOptions;
	}

	@Override
	public <S> AbstractConnectionConfiguration<T> set(final Option<S> theOption, final S theValue) {
		mOptions.set(theOption, theValue);
		return this;
	}

	@Override
	public AbstractConnectionConfiguration<T> credentials(final String theUsername, final String thePassword) {
		set(USERNAME, theUsername);
		set(PASSWORD, thePassword);
		return this;
	}

    @Override
    public AbstractConnectionConfiguration<T> credentials(final ConnectionCredentials theConnectionCredentials) {
        set(CREDENTIALS, theConnectionCredentials);
        return this;
    }

    @Override
    public LoginConnectionConfiguration<T> credentialSupplier(Supplier<ConnectionCredentials> theSupplier) {
        return set(CREDENTIALS_SUPPLIER, theSupplier);
    }

	@Override
	public AbstractConnectionConfiguration<T> server(final String theServerURL) {
		String theURL=theServerURL;
		if (!theServerURL.endsWith("/")) {
			theURL=theServerURL+"/";
		}
		set(SERVER, theURL);
		return this;
	}

    /**
     * If the server allows impersonation, set on the Connection/ConnectionConfiguration the user it should be running the queries as
     * @param theUsername the user to run the queries as
     * @return a reference to this configuration
     */
    public AbstractConnectionConfiguration runningAs(String theUsername){
        mOptions.set(RUN_AS_USER, theUsername);
        return this;
    }

	@Override
	public LoginConnectionConfiguration<T> setAll(final Options theOptions) {
		mOptions.setAll(theOptions);
		return this;
	}

	@Override
	public Options getOptions() {
		return mOptions.copy();
	}
}
