package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Guice;

import java.util.Map;
import java.util.Set;

/**
 * Provides access to {@link Driver drivers} which are used to establish connections to databases.
 */
public final class DriverManager {

	/**
	 * The global instance of {@link DriverManager}
	 */
	private static final DriverManager INSTANCE = new DriverManager();

	/**
	 * Returns the global instance of {@link DriverManager}
	 */
	public static DriverManager getInstance() {
		// The single instance is created when the class loads, so driver discovery runs only once
		// per class loader.
		return INSTANCE;
	}

	/**
	 * Drivers which have been registered, keyed by their class
	 */
	private final Map<Class, Driver> mDrivers = Maps.newHashMap();

	/**
	 * Loads every DriverModule service into one Guice injector and registers each driver its
	 * DriversProvider supplies. The Set drops drivers that are equal to each other.
	 */
	DriverManager() {
		Set<Driver> drivers = Sets.newHashSet(Guice.createInjector(ServiceLoaders.instancesOf(DriverModule.class)).getInstance(DriversProvider.class).get());
		drivers.forEach(this::register);
	}


	/**
	 * Registers a {@link Driver} instance, this is used by drivers to allow the connection manager to know about the drivers in the system
	 */
	public void register(Driver theDriver) {
		if (theDriver != null) {
			// Null is ignored. Drivers are keyed by class, so registering a second instance of the
			// same class replaces the first.
			mDrivers.put(theDriver.getClass(), theDriver);
		}
	}

	/**
	 * Lookup a driver which accepts the given <code>theURL</code> and return it
	 *
	 * @throws DrasatorException if no driver can be found which accepts the url
	 */
	public Driver getDriver(final String theURL) throws DrasatorException {
		// HashMap order is unspecified, so when several drivers accept the same URL, which one is
		// returned is not fixed.
		for (Driver aDriver : mDrivers.values()) {
			if (aDriver.acceptsURL(theURL)) {
				return aDriver;
			}
		}

		// Thrown only when no registered driver accepts theURL, including when no driver is
		// registered at all.
		throw new DrasatorException(String.format("No driver was found which supports the connection string: '%s', please double-check the URL and verify the protocol is correct and try again.", theURL));
	}

	/**
	 * Obtains a {@link Connection} to the URL identified by <code>theURL</code> using the options described in <code>theOptions</code>.
	 *
	 * @throws DrasatorException if a {@link Driver} was unable to be found or an error occurred establishing the connection.
	 * @param theURL an URL which identifies the server.  See {@link ConnectionConfiguration} for the properties.
	 * @param theOptions a set of Options which identifies the connection properties
	 * @return a {@link Connection} to the database.
	 */
	public Connection getConnection(String theURL, Options theOptions) throws DrasatorException {
		// Throws before any connection attempt when no driver accepts theURL.
		Driver aDriver = getDriver(theURL);

		return aDriver.connect(theURL, theOptions);

	}
}
