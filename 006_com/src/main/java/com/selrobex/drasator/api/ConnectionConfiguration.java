package com.selrobex.drasator.api;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Encapsulates the means to connect to a Drasator repository.
 * ConnectionConfiguration instances are the entry point for interfacing with
 * your Drasator repositories by providing the means to construct
 * {@link Connection} instances, Java API representations of your data living in
 * Drasator.
 * <p>
 * Since ConnectionConfiguration instances are essentially interfaces between
 * your Java application and Drasator, you need to provide information about
 * which database you are interested in and sometimes some other information,
 * like what sort of reasoning you wish available and, if applicable, a server URL.
 *
 */
public final class ConnectionConfiguration extends AbstractConnectionConfiguration<Connection> implements Copyable<ConnectionConfiguration> {


	/**
	 * Option dictating the type of reasoning to perform for a ConnectionConfiguration connection.
	 * This is a {@link com.selrobex.drasator.reasoning.api.ReasoningType} object.
	 */
	public static final Option<ReasoningType> REASONING = Option.create("reasoning", ReasoningType.NONE);


	/**
	 * Name of the database to connect to.
	 */
	public static final Option<String> DATABASE = Option.create("database");

	static {
		// Reasoning names are matched case-insensitively by uppercasing the input, so "ql", "QL"
		// and "Ql" all resolve to the same constant. An unknown name is rethrown as
		// IllegalArgumentException whose message lists the accepted labels. The input must be
		// non-null because toString() is called on it.
		mOptionParser.registerOption(REASONING, new Function<Object, ReasoningType>() {
			@Override public ReasoningType apply(final Object input) {
				try {
					return ReasoningType.valueOf(input.toString().toUpperCase());
				}
				catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(InvalidConnectionConfigurationException.invalidPropertyValue(REASONING.toString(), input.toString(), ReasoningType.labels()));
				}
			}
		});

		// The database name is taken as the input's string form without any checks.
		mOptionParser.registerOption(DATABASE, new Function<Object, String>() {
			@Override public String apply(final Object input) {
				return input.toString();
			}
		});
	}
    

	/**
	 * Create a blank ConnectionConfiguration.
	 */
	protected ConnectionConfiguration() {
		super();
	}

	/**
	 * Create a ConnectionConfiguration with the given Options applied.
	 *
	 * @param theOptions the options to apply
	 */
	protected ConnectionConfiguration(final Options theOptions) {
		super(theOptions);
	}

	/**
	 * @return a copy of this connection configuration with identical options
	 */
	@Override
	public ConnectionConfiguration copy() {
		return new ConnectionConfiguration(mOptions.copy());
	}

	@Override
	public ConnectionConfiguration credentials(final String theUsername, final String thePassword) {
		// The cast only narrows the return type so a chain can go on to reasoning() or database().
		return (ConnectionConfiguration) super.credentials(theUsername, thePassword);
	}

	@Override
	public ConnectionConfiguration server(final String theServerURL) {
		return (ConnectionConfiguration) super.server(theServerURL);
	}

	/**
	 * Specify the reasoning level for your connection to use. When calling
	 * {@link Connection} methods to insert, retrieve, or delete triples, the
	 * {@link Connection} instance will be able to perform reasoning on your data
	 * with respect to this level. See {@link ReasoningType} for the available
	 * levels.
	 *
	 * @param theReasoningType theReasoningType
	 * @return this ConnectionConfiguration
	 */
	public ConnectionConfiguration reasoning(final ReasoningType theReasoningType) {
		// This mutates the receiver and returns it, so chained calls all configure one instance.
		mOptions.set(REASONING, theReasoningType);

		return this;
	}

	/**
	 * Specify the name of the database you wish to work with.
	 * 
	 * @param theDB name of the database
	 * @return this ConnectionConfiguration
	 */
	public ConnectionConfiguration database(final String theDB) {
		mOptions.set(DATABASE, theDB);

		return this;
	}

	/**
	 * Add some additional optional argument. The argument may not validate with respect to the protocol of the connection, so no validation is done here.
	 * 
	 * @param theOptions theOptions
	 * @return this ConnectionConfiguration
	 */
	public ConnectionConfiguration with(final Options theOptions) {
		mOptions.setAll(theOptions);

		return this;
	}

	/**
	 * Return an Option for this ConnectionConfiguration.
	 * 
	 * @param theOption the Option to get
	 * @param <V> type of the Option value
	 * @return the value of this Option if it has been set on this ConnectionConfiguration
	 */
	public <V> V get(final Option<V> theOption) {
		return mOptions.get(theOption);
	}
	
	/**
	 * @see com.selrobex.drasator.api.AbstractConnectionConfiguration#connect()
	 */
	@Override
	public Connection connect() throws DrasatorException {
		return DriverManager.Instance.getConnection(mOptions.get(SERVER) + mOptions.get(DATABASE), mOptions);
	}

	/**
	 * Creates a connection constructed from the properties provided by the connection string.
	 * <p>The connection string need not have a loaded ConnectionConfiguration and Connection can
	 * be handled directly:
	 * 
	 * <pre><code>
	 * Connection conn = ConnectionConfiguration.at("snarl://localhost/database;password=secret;reasoning=none;user=myuser");
	 * </code></pre>
	 * 
	 * </p>
	 * <p>
     *  A connection string may contain properties that are used to configure the connection relative to the context. Going with the example above,
	 * the properties included password, reasoning and user.
     * </p>
     * <p>
     * The string should be formatted as:
     * <pre>
     *  <i>scheme</i>:[//]<i>host</i>[:<i>port</i>]/<i>name</i>[<i>;property</i>=<i>value;</i>]*
     * </pre>
     * <table border="1" cellspacing="0">
     * <tr><td>scheme</td><td>the scheme of server URL</td></tr>
     * <tr><td>host</td><td>hostname of server, e.g. "localhost", "www.example.org", etc</td><tr>
     * <tr><td>port</td><td>port number</td></tr>
     * <tr><td>name</td><td>the database name to connect, e.g. "cars", "people"</td></tr>
     * <tr><td>property</td><td valign="top"><p>The name of the property, e.g.</p>
     * <table border="1" cellspacing="0" cellpadding="0">
     * <tr><td>password</td><td>secret</td><td>password used to authenticate access to the database</td></tr>
     * <tr><td>user</td><td>myuser</td><td>the username associated with the authenticated access</td></tr>
     * <tr><td>reasoning</td><td>a {@link ReasoningType} name</td>
     * <td>Default Reasoning level to use for query answering</td></tr>
     * </table>
     * </td><td>Each property is a simple key-value pair of <i>name</i>=<i>value</i> separated by an <em>;</em> character.</td></tr>
     * </table>
     * 
     * </p>
     * 
     * @param theConnectionString URL to create the connection from
     * @return the created connection
     */
	public static Connection at(final String theConnectionString) throws DrasatorException {
		// Only the property part is parsed into options here. The driver still receives the whole
		// string exactly as given, properties included.
		StringBuffer aURL = new StringBuffer(theConnectionString);

		String aPropsStr = stripPropertyString(aURL);

		return DriverManager.Instance.getConnection(theConnectionString, parseOptions(aPropsStr));
	}

	/**
	 * Strips the property "query" string of the form ';prop1=val1;prop2=val2;...'
	 * from the URL.
	 * 
	 * @param theBuffer URL with properties
	 * @return the property query string
	 */
	private static String stripPropertyString(final StringBuffer theBuffer) {
		int start = theBuffer.indexOf(";");

		if (start == -1) {
			return "";
		}

		String aPropString = theBuffer.substring(start+1, theBuffer.length());

		theBuffer.replace(start, theBuffer.length(), "");

		return aPropString;
	}

	/**
	 * Parses the connection properties to an Options instance, which should be used to create a Connection.
	 * 
	 * @param theProps the properties to parse
	 * @return Options containing all of the properties specified
	 */
	private static Options parseOptions(final String theProps) {
		List<Pair<String, String>> pairs = Lists.newArrayList();

		// An empty property string yields a single empty entry, which is skipped, so no pairs are
		// produced.
		for (String aPair : theProps.split(";")) {
			aPair = aPair.trim();

			if (aPair.length() == 0) {
				continue;
			}

			// The pair is split on the first '=' only, so "password=a=b" yields the value "a=b".
			String[] kv = aPair.split("=", 2);

			// Entries without a usable value, such as "user", "user=" or "=", are dropped without
			// complaint.
			if (kv.length == 0 || kv.length < 2 || kv[1].isEmpty()) {
				continue;
			}

			String name = kv[0].trim();
			String value = kv[1].trim();

			pairs.add(Pair.create(name, value));
		}

		// Values are converted by the functions registered in the static block. An invalid
		// reasoning name therefore throws IllegalArgumentException from here.
		return mOptionParser.getOptions(pairs);
	}

	/**
	 * Create a ConnectionConfiguration from an already-formed connection URL.
	 *
	 * @param theConnectionString theConnectionString
	 * @return a new ConnectionConfiguration
	 */
	public static ConnectionConfiguration from(final String theConnectionString) {
		ConnectionConfiguration aConfiguration = new ConnectionConfiguration();

		StringBuffer aURL = new StringBuffer(theConnectionString);

		String aPropsStr = stripPropertyString(aURL);

		aConfiguration.mOptions.setAll(parseOptions(aPropsStr));

		// A database property in the string wins over the path. In that case the path segment, if
		// any, is cut from the server.
		if (!aConfiguration.mOptions.contains(DATABASE)) {
			// The name is everything after the last '/'. The buffer was already cut at the first
			// ';', so the end is always the buffer length here. If the URL has no '/', the start
			// is 0, the whole string becomes the name and the server ends up "".
			int aStart = aURL.lastIndexOf("/") + 1;
			int aEnd = aURL.indexOf(";") != -1 ? aURL.indexOf(";") : aURL.length();

			String aName = aURL.substring(aStart, aEnd);
			aConfiguration.database(aName);

			if (aURL.toString().endsWith(aName)) {
				aURL.replace(aURL.lastIndexOf(aName), aURL.length(), "");
			}
		}
		else if (aURL.lastIndexOf("/") > aURL.indexOf("://") + 2) {
			aURL.setLength(aURL.lastIndexOf("/") + 1);
		}

		aConfiguration.server(aURL.toString());

		return aConfiguration;
	}

	/**
	 * Create a ConnectionConfiguration for the given database.
	 *
	 * @param theDBName theDBName
	 * @return a new ConnectionConfiguration
	 */
	public static ConnectionConfiguration to(final String theDBName) {
		// Only the database is set, and the server must be supplied separately before connect().
		ConnectionConfiguration aConfig = new ConnectionConfiguration();

		aConfig.database(theDBName);
		
		return aConfig;
	}
}
