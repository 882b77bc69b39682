/*
 * Variable names shared by the validation queries and by ShaclUtils.toBindingSet, which binds each
 * result field under one of these names. ALL lists eight of them, in column order for the service,
 * and leaves out INVALID and UNSUPPORTED.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class Vars {

	public static final String FOCUS_NODE = "focusNode";
	public static final String VALUE_NODE = "valueNode";
	public static final String CONSTRAINT = "constraint";
	public static final String COMPONENT = "component";
	public static final String SEVERITY = "severity";
	public static final String MESSAGE = "message";
	public static final String INVALID = "invalid";
	public static final String UNSUPPORTED = "unsupported";
	public static final String PATH = "path";
	public static final String SHAPE = "shape";

	public static final List<String> ALL = ImmutableList.of(
		FOCUS_NODE, 
		VALUE_NODE, 
		CONSTRAINT, 
		COMPONENT,
		SEVERITY, 
		MESSAGE, 
		PATH, 
		SHAPE
	);
}
