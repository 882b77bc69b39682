/*
 * A query whose result type is Void; reasoning is overridden to return UpdateQuery, so chained
 * calls keep this type.
 */
package com.selrobex.drasator.api;

public interface UpdateQuery extends Query<Void> {
	@Override
	public UpdateQuery reasoning(boolean theReasoningFlag);
}
