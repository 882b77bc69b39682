package com.selrobex.common.base;

/**
 * The kind of a {@link Change}, usually an enum (addition, removal, ...).
 */
public interface ChangeType {

	/**
	 * The name of the kind of change
	 */
	String name();
}
