package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Function;

import com.drasator.stark.Resource;

/**
 * A builder for creating new databases
 */
public interface DatabaseBuilder {

	/**
	 * Indicate that bulk loading the files to the database should not be done
	 * from the client, but from the server. This means that the user must make
	 * sure that the server has access to the files identified in the call to
	 * {@link #create(Path...)}.
	 *
	 * @return the builder
	 */
	DatabaseBuilder copyServerSide();

	/**
	 * Supply a print stream for informative messages about the database creation
	 * @param theReporter the reporter to use for messages
	 * @return the builder
	 */
	DatabaseBuilder reporter(PrintStream theReporter);

	/**
	 * Set the given parameter for the database
	 * @param theParam the parameter to set
	 * @param theValue the value to set for the parameter
	 * @param <V> the type of the parameter and the value
	 * @return the builder
	 */
	<V> DatabaseBuilder set(ConfigProperty<V> theParam, V theValue);

	/**
	 * Set all of the parameters from the given {@link com.selrobex.drasator.metadata.Metadata}
	 * @param theParams the parameters to set
	 * @return the builder
	 */
	DatabaseBuilder setAll(Metadata theParams);

	/**
	 * Create the database according to the specified parameters
	 * @param theFiles an optional list of file locations to load data from
	 * @return a connection configuration for accessing the newly created database
	 * @throws DrasatorException if there is an issue creating the database
	 */
	ConnectionConfiguration create(final Path... theFiles) throws DrasatorException;

	/**
	 * Create the database according to the specified parameters
	 * @param theMapper a mapping function for file locations to contexts when loading data
	 * @param theFiles an optional list of file locations to load data from
	 * @return a connection configuration for accessing the newly created database
	 * @throws DrasatorException if there is an issue creating the database
	 */
	ConnectionConfiguration create(final Function<Path,Resource> theMapper, final Path... theFiles) throws DrasatorException;
}
