/*
 * Wraps a statement source so that each call into it, and into the iterator it returns, runs with
 * the Shiro subject that was current when the wrapper was built bound to the thread. Each method
 * binds that subject, delegates, then unbinds in a finally block, even when the delegate throws.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;

import java.io.IOException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * <p>A decorator for a StatementSource that's aware of a {@link Subject}. The subject is set as the
 * thread context subject before calling and unbound after calling any methods of the underlying source
 * and / or iterators.</p>
 *
 *
 */
public class SubjectAwareStatementSource extends DelegatingStatementSource {

	/**
	 * Captured once at construction, so later calls on any thread use this subject rather than
	 * that thread's own.
	 */
	private final Subject mSubject;

	public SubjectAwareStatementSource(final StatementSource theSource) {
		super(theSource);

		// The wrapper must be built on a thread where the intended subject is current.
		mSubject = SecurityUtils.getSubject();
	}

	@Override
	public void close() throws IOException {
		try {
			ThreadContext.bind(mSubject);
			super.close();
		}
		finally {
			// Unbinding does not restore a subject the thread had bound before this call.
			ThreadContext.unbindSubject();
		}
	}

	@Override
	public StatementIterator statements() {
		final StatementIterator iter;
		try {
			ThreadContext.bind(mSubject);
			// The iterator is created under the subject, but its later calls run outside this
			// method, so each one binds the subject again below.
			iter = super.statements();
		}
		finally {
			ThreadContext.unbindSubject();
		}

		return new StatementIterator() {
			@Override
			public Iterable<Namespace> namespaces() {
				try {
					ThreadContext.bind(mSubject);
					return iter.namespaces();
				}
				finally {
					ThreadContext.unbindSubject();
				}
			}

			@Override
			public boolean hasNext() {
				try {
					ThreadContext.bind(mSubject);
					return iter.hasNext();
				}
				finally {
					ThreadContext.unbindSubject();
				}
			}

			@Override
			public Statement next() {
				try {
					ThreadContext.bind(mSubject);
					return iter.next();
				}
				finally {
					ThreadContext.unbindSubject();
				}
			}

			@Override
			public void close() {
				try {
					ThreadContext.bind(mSubject);
					iter.close();
				}
				finally {
					ThreadContext.unbindSubject();
				}
			}
		};
	}
}
