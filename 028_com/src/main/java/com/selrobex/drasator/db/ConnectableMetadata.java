package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.util.function.Supplier;

/**
 * <p>An interface which generalizes how to access the underlying meta data which defines the database from a provided
 * value.</p>
 *
 */
public interface ConnectableMetadata extends Supplier<Metadata> {

	/**
	 * Return the current meta data for the database.
	 *
	 * @return the current meta data
	 */
	@Override
	Metadata get();

	/**
	 * Return the value for the provided property from the underlying meta data.
	 *
	 * @param theKey the metadata key for the value
	 * @param <V> the type of the value
	 *
	 * @return the value for the provided key
	 */
	<V> V get(MetaProperty<V> theKey);

	/**
	 * Set the value for the provided property in the underlying meta data.
	 *
	 * @param theKey the metadata key for the value
	 * @param <V> the type of the value
	 * @param theValue the value for the key
	 * @throws DrasatorException in case the metadata key/value combination is invalid
	 */
	<V> void set(MetaProperty<V> theKey, V theValue) throws DrasatorException;

	/**
	 * Set all the provided meta properties to the current meta data object.
	 *
	 * @param theProperties  the properties to be set
	 * @throws DrasatorException if one of the properties is not valid
	 */
	void setAll(Metadata theProperties) throws DrasatorException;
}
