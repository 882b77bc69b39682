/*
 * Base for statement iterators that registers each new instance with Disposables and reports no
 * namespaces; subclasses supply hasNext, next and close.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.impl.ImmutableNamespaces;

@Deprecated
public abstract class AbstractStatementIterator implements StatementIterator {

	/**
	 * Constructor
	 */
	public AbstractStatementIterator() {
		Disposables.markCreated(this);
	}

	@Override
	public Namespaces namespaces() {
		return ImmutableNamespaces.empty();
	}
}
