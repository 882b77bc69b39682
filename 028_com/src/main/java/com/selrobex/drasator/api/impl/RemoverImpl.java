/*
 * Turns removal requests into changes applied to the connection, choosing the narrowest form:
 * remove everything, remove whole contexts, remove by pattern, or remove exact statements through
 * Changer's own path. The Remove change type is fixed at construction, and every method returns
 * this for chaining.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Remover;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;

public final class RemoverImpl extends Changer<Remover> implements Remover {
	public RemoverImpl(final AbstractConnection theConnection) {
		super(theConnection, ConnectionChangeType.Remove);
	}

	@Override
	public Remover statements(final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) throws DrasatorException {
		assertOpenConnection();
		if (theSubj == null && thePred == null && theObj == null) {
			// When no terms are given, having no contexts or a wildcard first context means
			// everything is removed. Only the first context is tested, so later ones are ignored
			// when it is a wildcard.
			if (theContexts == null || theContexts.length == 0 || Contexts.isWildcard(theContexts[0])) {
				all();
			}
			else {
				for (Resource aCxt : theContexts) {
					context(aCxt);
				}
			}
		}
		else if (theSubj == null || thePred == null || theObj == null || !(theContexts == null || theContexts.length != 1 || !Contexts.isWildcard(theContexts[0]))) {
			// Reached when any term is null or the only context is a wildcard. One
			// RemoveWithPattern change is applied per context, so two contexts give two changes.
			if (theContexts != null && theContexts.length > 0) {
				for (Resource aCtx : theContexts) {
					mConnection.apply(Change.<ConnectionChangeType, Object>of(ConnectionChangeType.RemoveWithPattern, StatementPattern.newBuilder().subject(theSubj).predicate(thePred).object(theObj).context(aCtx).build()));
				}
			}
			else {
				mConnection.apply(Change.<ConnectionChangeType, Object>of(ConnectionChangeType.RemoveWithPattern, StatementPattern.newBuilder().subject(theSubj).predicate(thePred).object(theObj).build()));
			}
		}
		else {
			// All three terms are set and the contexts are absent, several, or one concrete
			// context, so the exact statement is removed.
			super.statement(theSubj, thePred, theObj, theContexts);
		}
		return this;
	}

	@Override
	public Remover context(final Resource theContext) throws DrasatorException {
		// A null context is replaced by Contexts.DEFAULT rather than being passed on as null.
		mConnection.apply(Change.<ConnectionChangeType, Object>of(ConnectionChangeType.RemoveContext, (theContext == null)
		                                                                                              ? Contexts.DEFAULT
		                                                                                              : theContext));
		return this;
	}

	@Override
	public Remover all() throws DrasatorException {
		mConnection.apply(Change.<ConnectionChangeType, Object>of(ConnectionChangeType.RemoveAll, true));
		return this;
	}
}
