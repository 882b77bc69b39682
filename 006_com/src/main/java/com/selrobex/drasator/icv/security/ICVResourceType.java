/*
 * Security resource type for constraint validation, whose single constant is identified by a fixed
 * label.
 */
package com.selrobex.drasator.icv.security;

import com.selrobex.drasator.security.GenericSecurityResourceType;

/**
 * <p>Constraint Validation Resource Types</p>
 */
public enum ICVResourceType implements GenericSecurityResourceType {
	CONSTRAINTS("icv-constraints"); //manage permission for constraint

	private final String mLabel;

	private ICVResourceType(final String label) {
		mLabel = label;
	}

	@Override
	public String id() {
		// Returns the label given at construction.
		return mLabel;
	}
}
