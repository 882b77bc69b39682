package com.selrobex.drasator.security;

import com.google.common.base.Function;

/**
 * An interface for a secured resource that has a name.
 *
 */
public interface NamedResource extends Resource {
	/**
	 * Guava function mapping a resource to its non-null name, for use with transforms.
	 */
	public static final Function<NamedResource, String> NAME = new Function<NamedResource, String>() {
		@Override
		public String apply(NamedResource theInput) {
			return theInput.name();
		}
	};

	/**
	 * Returns the non-null name of this resource.
	 * @return the name
	 */
	String name();
}
