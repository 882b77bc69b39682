/*
 * Kinds of operator a PlanNode reports from getType: query operators come first, then SPARQL
 * update operations from Add through Update, and finally BGPIndex.
 */
package com.selrobex.drasator.plan;

/**
 * <p>The kind of operator that a {@link PlanNode} represents.</p>
 *
 */
public enum PlanNodeType {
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
	NaryJoin,
	Bind,
	Group,
	Values,
	Minus,
	PropertyPath,
	PropertyFunction,
	Slice,
	Distinct,
	Reduced,
	Projection,
    Reasoning,
    Describe,
    Service,

	Add,
	Clear,
	Copy,
	Create,
	DeleteData,
	InsertData,
	Load,
	Modify,
	Move,
	Update,

	BGPIndex

}
