/*
 * Shared, stateless update functions that decide which value the index keeps when a new value
 * meets an existing one: insert keeps the old, replace takes the new, and delete yields null.
 * Insert and replace report that they add missing values, and delete does not.
 */
package com.selrobex.drasator.index;

public class IndexUpdateFunctions {
	
	private static final IndexUpdateFunction<Object> INSERT_FUNCTION = new AbstractIndexUpdateFunction<Object>("INSERT", true) {

		@Override
		public final Object apply(final Object theOld, final Object theNew) {
			return theOld;
		}
	};
	
	private static final IndexUpdateFunction<Object> DELETE_FUNCTION = new AbstractIndexUpdateFunction<Object>("DELETE", false) {
		
		@Override
		public final Object apply(final Object theOld, final Object theNew) {
			return null;
		}
	};
	
	
	private static final IndexUpdateFunction<Object> REPLACE_FUNCTION = new AbstractIndexUpdateFunction<Object>("REPLACE", true) {

		@Override
		public final Object apply(final Object theOld, final Object theNew) {
			return theNew;
		}
	};

	/**
	 * The unchecked cast holds for any T because apply only returns one of its arguments or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> IndexUpdateFunction<T> insert() {
		return (IndexUpdateFunction<T>) INSERT_FUNCTION;
	}	

	@SuppressWarnings("unchecked")
	public static <T> IndexUpdateFunction<T> delete() {
		return (IndexUpdateFunction<T>) DELETE_FUNCTION;
	}	

	@SuppressWarnings("unchecked")
	public static <T> IndexUpdateFunction<T> replace() {
		return (IndexUpdateFunction<T>) REPLACE_FUNCTION;
	}	
}
