package com.selrobex.common.rdf.rio;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

/**
 * <p/>
 * List of statements.
 * <p/>
 *
 */
public interface RDFStatementList {
	/**
	 * Return the backing array of statements.
	 * <p/>
	 * The array may be longer than the number
	 * of statements, so consult {@link #size()} for bounds checking.
	 *
	 * @return the backing array
	 */
	Statement[] statements();

	/**
	 * Return the size of the backing list.
	 * <p/>
	 * May be smaller than the size of the backing array.
	 *
	 * @return the size of the backing list.
	 */
	int size();

	/**
	 * The context.
	 * @return the context/graph for {@link #statements()}.
	 */
	Resource getContext();

	/**
	 * Empty list of statements.
	 */
	RDFStatementList EMPTY= new RDFStatementList() {

		// One shared zero-length array. Since size() is 0, callers bounded by size() never index
		// it.
		private final Statement[] mData= new Statement[0];

		@Override
		public Statement[] statements() {
			return mData;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Resource getContext() {
			// No context, meaning the statements belong to no named graph.
			return null;
		}
	};
}
