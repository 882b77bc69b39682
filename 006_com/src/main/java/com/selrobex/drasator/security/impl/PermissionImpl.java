/*
 * Holds an immutable permission that ties a subject to an object through an action, stored as a
 * PERMISSION core resource typed by the ontology's permission class. Its id is built from the
 * three parts, and the accessors return them unchanged.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;

import org.openrdf.model.URI;

final class PermissionImpl extends AbstractResourceImpl implements Permission<URI> {

	private final PermissionSubject<URI> mSubject;
	
	private final ActionType mAction;
	
	private final PermissionObject<URI> mObject;

	PermissionImpl(final PermissionSubject<URI> theSubject,
	               final ActionType theAction,
	               final PermissionObject<URI> theObject) {
		super(CoreResourceType.PERMISSION,
		      SecurityConstantsVocabulary.ontology().PERMISSION.stringValue(),
              theSubject.id() + "-" + theAction + "-" + theObject.id());
		mSubject = theSubject;
		mAction = theAction;
		mObject = theObject;
	}

	@Override
	public PermissionSubject<URI> subject() {
		return mSubject;
	}

	@Override
	public ActionType action() {
		return mAction;
	}

	@Override
	public PermissionObject<URI> object() {
		return mObject;
	}
}
