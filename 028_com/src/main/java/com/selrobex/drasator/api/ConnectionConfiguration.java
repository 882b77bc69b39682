package com.selrobex.drasator.api;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.server.InvalidConfigurationException;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Configuration for database connections. It is built with fluent setters, parsed from a
 * connection string by from(), or started from a database name by to(). Use copy() for an
 * independent instance.
 */
public final class ConnectionConfiguration extends AbstractConnectionConfiguration<Connection> implements Copyable<ConnectionConfiguration> {

	/**
	 * Enable reasoning with the default schema
	 * @deprecated Use ConnectionConfiguration#schema with "default" instead
	 */
    @Deprecated
	public static final Option<Boolean> REASONING_ENABLED = Option.create("reasoning", false);

    /**
     * Enable reasoning with a schema in a database
     */
    public static final Option<String> REASONING_SCHEMA = Option.create("schema", (String) null);

	/**
	 * The name of the database
	 */
	public static final Option<String> DATABASE = Option.create("database");

	/**
	 * The UUID of a transaction
	 */
	public static final Option<UUID> TX = Option.create("tx");

	/**
	 * The client buffer size for returning results from a query. the default is 100000
	 */
	public static final Option<Integer> CLIENT_BUFFER_SIZE = Option.create("buffer_size", 100_000);

	/**
	 * If requesting reasoning on a database configured for incremental reasoning, use a mixture of reading from the precomputed consequences and recalculating consequences.
	 */
	public static final Option<Boolean> OPTIMIZE_MIXED_UPDATES = Option.create("mixed_updates", true);

	/**
     * When computing the size of a database, return an exact value.  This will be more expensive, but result in the exact size of the database.
     */
	public static final Option<Boolean> EXACT_SIZE = Option.create("exact_size", false);

	/**
	 * The password is a token (the user name is then "Bearer")
	 */
	public static final Option<Boolean> IS_TOKEN = Option.create("is_token", false);

	static {
		// Boolean.parseBoolean treats any text other than "true", ignoring case, as false. For
		// example, "reasoning=yes" yields false.
		mOptionParser.registerOption(REASONING_ENABLED, theO -> {
			try {
				return Boolean.parseBoolean(theO.toString().toUpperCase());
			}
			catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(InvalidConfigurationException.create(REASONING_ENABLED, "Must be either 'true' or 'false', but is " + theO.toString()));
			}
		});
		// Registered so that "database=..." in a connection string's options takes priority over
		// the path segment in from().
		mOptionParser.registerOption(DATABASE, Object::toString);
		mOptionParser.registerOption(REASONING_SCHEMA, Object::toString);

	}


	protected ConnectionConfiguration() {
		super();
	}

	protected ConnectionConfiguration(final Options theOptions) {
		super(theOptions);
	}

	@Override
	public ConnectionConfiguration copy() {
		// Wraps a copy of the options, so changes to the copy do not write into this
		// configuration's options.
		return new ConnectionConfiguration(mOptions.copy());
	}

   	/**
	 * Add "username" and "password" to the server configuration
	 *
	 * @param theUsername The username
	 * @param thePassword The password
	 * @return A reference to this object.
	 */
	@Override
	public ConnectionConfiguration credentials(final String theUsername, final String thePassword) {
		return (ConnectionConfiguration) super.credentials(theUsername, thePassword);
	}

    /**
     * Add ConnectionCredentials for authentication
     *
     * @param theConnectionCredentials The credentials
     * @return A reference to this object.
     */
    @Override
    public ConnectionConfiguration credentials(final ConnectionCredentials theConnectionCredentials) {
        return (ConnectionConfiguration) super.credentials(theConnectionCredentials);
    }


    /**
     * Provides a credential supplier for authentication purposes.
     *
     * @param theSupplier the supplier of the user credentials
     * @return A reference to this object.
     */
    @Override
    public ConnectionConfiguration credentialSupplier(Supplier<ConnectionCredentials> theSupplier) {
        return (ConnectionConfiguration) super.credentialSupplier(theSupplier);
    }

	/**
	 * Sets the server url. This url must be prepended to the specific resource available.
	 *
	 * @param theServerURL			The URL of the server to connect to in the format http://$host:$port/
	 * @return A reference to this ConnectionConfiguration
	 */
	@Override
	public ConnectionConfiguration server(final String theServerURL) {
		return (ConnectionConfiguration) super.server(theServerURL);
	}

    /**
     * If the server allows impersonation, set on the Connection/ConnectionConfiguration the user it should be running the queries as
     * @param theUsername the user to run the queries as
     * @return A reference to this ConnectionConfiguration.
     */
    @Override
    public ConnectionConfiguration runningAs(String theUsername){
        return (ConnectionConfiguration) super.runningAs(theUsername);
    }

	/**
	 * If the theReasoningFlag is true, the database will be in reasoning mode.
	 * The user may alter the schema used by calling the schema method in
	 * this class.  Disabling reasoning also removes any schema that was set.
	 * 
	 * @param theReasoningFlag True to reason with the default schema or false to just query the data.
	 * @return A reference to this ConnectionConfiguration.
	 */
	public ConnectionConfiguration reasoning(final boolean theReasoningFlag) {
		// Turning reasoning off also drops any schema, so connect() sends neither. Turning it on
		// keeps a schema already set.
		mOptions.set(REASONING_ENABLED, theReasoningFlag);
		if (!theReasoningFlag) {
			mOptions.remove(REASONING_SCHEMA);
		}
		return this;
	}

    /**
     * If not null, use theSchema as the schema to reason with.  Passing null removes the schema.
     * @param theSchema The schema to attempt to reason with.
     * @return A reference to this ConnectionConfiguration.
     */
    public ConnectionConfiguration schema(final String theSchema) {
        // Null removes the option instead of storing null. connect() checks
        // contains(REASONING_SCHEMA) to decide whether to fill in "default".
        if (theSchema == null) {
            mOptions.remove(REASONING_SCHEMA);
        }
        else {
            mOptions.set(REASONING_SCHEMA, theSchema);
        }
        return this;
    }

    /**
     * When computing the size of a database, return an exact value.  This will be more expensive, but result in the exact size of the database.
     *
     * @param theExactSize whether to compute the exact size
     * @return A reference to this ConnectionConfiguration.
     */
    public ConnectionConfiguration exactSize(boolean theExactSize) {
        mOptions.set(EXACT_SIZE, theExactSize);
        return this;
    }

    /**
     * Set the database for this configuration
     * @param theDB The database to connect to
     * @return A reference to this ConnectionConfiguration.
     */
	public ConnectionConfiguration database(final String theDB) {
		mOptions.set(DATABASE, theDB);
		return this;
	}

    public ConnectionConfiguration with(final Options theOptions) {
        mOptions.setAll(theOptions);
        return this;
    }

	/**
	 * Return the value of an option in this configuration.
	 * @param theOption The option to look up.
	 * @return The value associated with the specified option.
	 */
	public <V> V get(final Option<V> theOption) {
		return mOptions.get(theOption);
	}

	@Override
	public Connection connect() throws DrasatorException {
		// This writes "default" into this configuration's own options, so the schema is still set
		// on later connect() calls even after reasoning is changed.
		if (mOptions.is(REASONING_ENABLED) && !mOptions.contains(REASONING_SCHEMA)) {
			mOptions.set(REASONING_SCHEMA, "default");
		}
		return DriverManager.getInstance().getConnection(mOptions.get(SERVER) + mOptions.get(DATABASE), mOptions);
	}

	/**
	 * Creates a new Connection at {@code theConnectionString}
	 * @param theConnectionString the connection string url:port/database
	 * @see #from(String) for more information on valid formats for the {@code theConnectionString} parameter
	 * @return a new Connection instance
	 * @throws DrasatorException  if there was an error connecting to the database
	 */
	public static Connection at(final String theConnectionString) throws DrasatorException {
		return from(theConnectionString).connect();
	}

	/**
	 * Return the substring starting after the first ";".  The original string
	 * will have this substring removed.
	 */
	private static String stripPropertyString(final StringBuffer theBuffer) {
		int aStart = theBuffer.indexOf(";");
		if (aStart == -1) {
			return "";
		}
		String aPropString = theBuffer.substring(aStart + 1, theBuffer.length());
		theBuffer.replace(aStart, theBuffer.length(), "");
		return aPropString;
	}

	/**
	 * Parse the option string, using the shared {@link OptionParser}, and return the configured
	 * {@link Options} instance.
	 *
	 * @param theProps      the options string, as present in a connection string
	 * @return the {@link Options} instance
	 */
	private static Options parseOptions(final String theProps) {
		List<Pair<String, String>> aOptions = Lists.<Pair<String, String>>newArrayList();

		// Empty pieces, such as those produced by ";;" or a trailing ';', are skipped by the
		// length check below.
		String[] aPairs = theProps.split(";");

		for (String aPair : aPairs) {
			aPair = aPair.trim();

			if (aPair.length() == 0) {
				continue;
			}

			// All text after the first '=' becomes the value. For example,
			// "a=b=c" yields name "a" and value "b=c".
			String[] aSplit = aPair.split("=", 2);

			// "=" on its own and "key=" leave an empty value. Both are
			// dropped, so an option cannot be given an empty value here.
			if (aSplit.length < 2 || aSplit[1].isEmpty()) {
				continue;
			}

			String aOptionName = aSplit[0].trim();
			String aOptionValue = aSplit[1].trim();

			aOptions.add(Pair.create(aOptionName, aOptionValue));
		}

		return mOptionParser.getOptions(aOptions);
	}

    /**
	 * Creates a ConnectionConfiguration from the given URL.  The url must be in
	 * one of the following formats:
	 * <p/>
	 *
	 * <ul>
	 *     <li>
	 *         <tt>http(s)://&lt;server&gt;:&lt;port&gt;/&lt;database&gt;</tt>
	 *         <br/>
	 *         ie, http://localhost:8080/myDB
	 *     </li>
	 *     <li>
	 *          <tt>http(s)://&lt;server&gt;:&lt;port&gt;;&lt;options&gt;</tt>
	 *          <br/>
	 *          ie, http://localhost:8080;database=myDB;username=hello;password=world
	 *     </li>
	 *     <li>
	 *         <tt>http(s)://&lt;server&gt;:&lt;port&gt;/&lt;database&gt;;&lt;options&gt;</tt>
	 *         <br/>
	 *         ie, http://localhost:8080/myDB;database=ignoredDB;username=admin,password=admin
	 *    </li>
	 * </ul>
	 *
	 * The base url is, by default, treated as the database to connection to.  It will be overridden if {@code
	 * database} is specified in the option string.
	 *
	 * @param theConnectionString The connection string
	 * @return the ConnectionConfiguration described by the connection string
	 * @see #reasoning(boolean)
	 * @see #schema(String)
	 **/
	public static ConnectionConfiguration from(final String theConnectionString) {
		ConnectionConfiguration aConfiguration = new ConnectionConfiguration();
		StringBuffer aURL = new StringBuffer(theConnectionString);
		String aPropsStr = stripPropertyString(aURL);

		aConfiguration.mOptions.setAll(parseOptions(aPropsStr));

		if (!aConfiguration.mOptions.contains(DATABASE)) {
			int aStart = aURL.lastIndexOf("/") + 1;

			int aEnd;

			if (aURL.indexOf(";") != -1) {
				aEnd = aURL.indexOf(";");
			} else {
				aEnd = aURL.length();
			}

			String aName = aURL.substring(aStart, aEnd);
			aConfiguration.database(aName);

			if (aURL.toString().endsWith(aName)) {
				aURL.replace(aURL.lastIndexOf(aName), aURL.length(), "");
			}
		}
		else if (aURL.lastIndexOf("/") > aURL.indexOf("://") + 2) {
			// The database option overrides the path segment, which is then no part of the server.
			aURL.setLength(aURL.lastIndexOf("/") + 1);
		}

		// server() appends the '/' that connect() needs between server and database.
		aConfiguration.server(aURL.toString());
		return aConfiguration;
	}

	/**
	 * Creates a ConnectionConfiguration for the given database.
	 *
	 * @param theDBName the name of the database to connect to
	 * @return the ConnectionConfiguration with the specified configuration
	 */
	public static ConnectionConfiguration to(final String theDBName) {
		// Only the database is set. The server and credentials must be added before connect().
		final ConnectionConfiguration aConfig = new ConnectionConfiguration();
		aConfig.database(theDBName);
		return aConfig;
	}
}
