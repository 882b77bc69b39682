/*
 * A schema with nothing in it: every table lookup and the type factory yield null, rule
 * registration does nothing, and one shared INSTANCE serves all callers.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataTypeFactory;

public class EmptySchema implements RelOptSchema {
	public static final EmptySchema INSTANCE = new EmptySchema();
	@Override
	public RelOptTable getTableForMember(List<String> theNames) {
		// Every name list, empty or not, resolves to no table.
		return null;
	}

	@Override
	public RelDataTypeFactory getTypeFactory() {
		return null;
	}

	@Override
	public void registerRules(RelOptPlanner theRelOptPlanner) throws Exception {

	}
}
