/*
 * Names each kind of plan node; getType() returns one of these, as Order does for
 * OrderPlanNodeImpl, and the tests compare node types against them.
 */
package com.selrobex.drasator.plan;

public enum PlanNodeType {

    Join(),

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
