/*
 * Lists the kinds of plan node that PlanNode.getType reports, covering query operators such as
 * joins, scans and paths as well as update operations.
 */
package com.selrobex.drasator.plan;

public enum PlanNodeType {
	/**
	 * Binary Joins
	 */
	Join,
	Scan,
	Union,
	Filter,
	Order,
	Singleton,
	Empty,
	Sort,
	Scope,
	Materialisation,
	Reuse,
	NaryJoin, Bind, Group, Values, Minus, PropertyPath, Path, PropertyFunction, Slice, Distinct, Reduced, Projection, Reasoning, Describe, Service, ServiceJoin, Add, Clear, Copy, Create, DeleteData, InsertData, Load, Modify, Move, Update, BGPIndex, Hint, Unnest;


}
