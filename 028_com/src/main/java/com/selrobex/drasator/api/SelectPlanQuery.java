/*
 * Narrows the ReadQuery and Query builder methods to return SelectPlanQuery. Its execute() yields
 * the same SelectQueryResult as SelectQuery, but the two interfaces are unrelated types, so
 * neither can be passed where the other is expected.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.SelectQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public interface SelectPlanQuery extends ReadQuery<SelectQueryResult> {

	@Override
	SelectPlanQuery dataset(Dataset theDataset);

	/**
	 * Setting offset and limit together pages results: offset(20).limit(10) asks for results 21
	 * through 30.
	 */
	@Override
	SelectPlanQuery offset(long offset);

	@Override
	SelectPlanQuery limit(long limit);

	@Override
	SelectPlanQuery timeout(long timeout);

	@Override
	SelectPlanQuery reasoning(boolean enabled);

	@Override
	SelectPlanQuery schema(String schema);

	@Override
	SelectPlanQuery parameter(String name, Value value);

	@Override
	SelectPlanQuery parameter(String name, int value);

	@Override
	SelectPlanQuery parameter(String name, long value);

	@Override
	SelectPlanQuery parameter(String name, float value);

	@Override
	SelectPlanQuery parameter(String name, double value);

	@Override
	SelectPlanQuery parameter(String name, short value);

	@Override
	SelectPlanQuery parameter(String name, boolean value);

	@Override
	SelectPlanQuery parameter(String name, byte value);

	@Override
	SelectPlanQuery parameter(String name, String value);

	@Override
	SelectPlanQuery parameter(String name, Date value);

	@Override
	SelectPlanQuery parameter(String name, GregorianCalendar value);

	@Override
	SelectPlanQuery parameter(String name, URI value);

	@Override
	SelectPlanQuery parameter(String name, Object value);
}
