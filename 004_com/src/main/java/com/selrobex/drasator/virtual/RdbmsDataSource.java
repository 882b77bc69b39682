/*
 * Builds a JDBC data source backed by a Tomcat connection pool from a Properties set and hands out
 * connections from it. Both pool creation and connection requests run through
 * RuntimeDriverLoader.executeUnderClassLoader. create parses pool settings, splits off driver
 * options and checks that the driver and URL are present. close shuts the pool only when the
 * wrapped source is a Tomcat DataSourceProxy.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.RuntimeDriverLoader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic wrapper around {@link DataSource} used to make JDBC connections
 * to an RDBMS.
 */
public class RdbmsDataSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsDataSource.class);

	@VisibleForTesting
	public final DataSource mDataSource;

	public RdbmsDataSource(DataSource theDataSource) {
		mDataSource = theDataSource;
	}

	/**
	 * Gets a connection from the underlying DataSource.
	 */
	public Connection connect() {
		return RuntimeDriverLoader.executeUnderClassLoader(() -> {
			try {
				return mDataSource.getConnection();
			}
			catch (SQLException theE) {
				// SQLException is checked and the lambda can't throw it, so it reaches the caller
				// wrapped in a RuntimeException.
				throw new RuntimeException(theE);
			}
		});
	}

	/**
	 * Close the underlying data source or connection pool, if possible.
	 */
	public void close() throws Exception {

		// Only a Tomcat pool can be closed here; for any other DataSource the call only logs a
		// warning.
		if (mDataSource instanceof DataSourceProxy) {
			((DataSourceProxy) mDataSource).close(true);
		}
		else {
			LOGGER.warn("Cannot close connection pool");
		}
	}

	/**
	 * Create a DataSource backed by a Tomcat connection pool; options prefixed
	 * with "ext." are passed to the driver without the prefix.
	 */
	public static RdbmsDataSource create(final Properties theOptions) {

		PoolConfiguration dsOptions = DataSourceFactory.parsePoolProperties(theOptions);
		Properties driverOptions = new Properties();
		// Copies each key starting with "ext." into the driver properties with that prefix
		// removed, so "ext.ssl=true" becomes "ssl=true". theOptions itself is not changed.
		theOptions.entrySet()
		          .stream()
		          .map(Pair.fromMapEntry())
		          .filter(p -> p.first.toString().startsWith("ext."))
		          .map(Pair.liftOverFirst(x -> x.toString().replaceFirst("^ext\\.", "")))
		          .forEach(Pair.pairBiConsumer(driverOptions::put));
		dsOptions.setDbProperties(driverOptions);
		String driverClassName = theOptions.getProperty("jdbc.driver");
		// Driver and URL are both required; a missing one throws IllegalArgumentException before
		// any pool is built.
		Preconditions.checkArgument(driverClassName != null, "JDBC driver name required to create virtual graph");
		dsOptions.setDriverClassName(driverClassName);
		String dataSourceUrl = theOptions.getProperty("jdbc.url");
		Preconditions.checkArgument(dataSourceUrl != null, "JDBC data source URL required to create virtual graph");
		dsOptions.setUrl(dataSourceUrl);
		String username = theOptions.getProperty("jdbc.username");
		// A password is applied only when a username is also given; a password on its own is
		// ignored.
		if (username != null) {
			dsOptions.setUsername(username);
			String password = theOptions.getProperty("jdbc.password");
			if (password != null) {
				dsOptions.setPassword(password);
			}
		}
		return RuntimeDriverLoader.executeUnderClassLoader(() -> {
			return new RdbmsDataSource(new org.apache.tomcat.jdbc.pool.DataSource(dsOptions));
		});
	}

}
