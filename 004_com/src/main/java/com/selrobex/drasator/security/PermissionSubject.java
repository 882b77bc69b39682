/*
 * A permission subject is also a PermissionObject.
 */
package com.selrobex.drasator.security;

import com.drasator.stark.IRI;

public interface PermissionSubject extends PermissionObject {
	
	/**
	 * Shared wildcard subject: name "*", a null id, type CoreResourceType.ALL.
	 */
	public static final PermissionSubject WILDCARD = new PermissionSubject() {
		
		@Override
		public String name() {
			return "*";
		}

		@Override
		public IRI id() {
			return null;
		}

		@Override
		public SecurityResourceType type() {
			return CoreResourceType.ALL;
		}
	};
}
