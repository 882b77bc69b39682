/*
 * Redeclares the fluent setters it overrides from Query with UpdateQuery as their return type, so
 * chained parameter, dataset and timeout calls on an update keep the update type; the query's
 * result type is Void.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public interface UpdateQuery extends Query<Void> {
	/**
	 * These are covariant overrides only, since binding a named value is declared in Query; one
	 * overload per value type lets a call such as parameter(name, 5) resolve to the int form
	 * without boxing.
	 */
	@Override
	public UpdateQuery parameter(String name, Object value);

	@Override
	public UpdateQuery parameter(String name, Value value);

	@Override
	public UpdateQuery parameter(String name, int value);

	@Override
	public UpdateQuery parameter(String name, long value);

	@Override
	public UpdateQuery parameter(String name, float value);

	@Override
	public UpdateQuery parameter(String name, double value);

	@Override
	public UpdateQuery parameter(String name, short value);

	@Override
	public UpdateQuery parameter(String name, boolean value);

	@Override
	public UpdateQuery parameter(String name, byte value);

	@Override
	public UpdateQuery parameter(String name, String value);

	@Override
	public UpdateQuery parameter(String name, Date value);

	@Override
	public UpdateQuery parameter(String name, GregorianCalendar value);

	@Override
	public UpdateQuery parameter(String name, URI value);

	@Override
	public UpdateQuery dataset(Dataset theDataset);

	@Override
	public UpdateQuery timeout(long timeout);
}
