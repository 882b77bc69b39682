package com.clarkparsia.blackout;

/**
 * <p>Tells the rewriter which classes and properties have no data, so that the clauses whose bodies need them can be
 * left out of a rewriting. A checker may hold resources, which {@link #close()} releases.</p>
 */
public interface EmptyTermChecker extends AutoCloseable {

	/**
	 * @param theType the IRI of a class
	 * @return true if no individual has the class as a stated type
	 */
	boolean isEmptyType(String theType);

	/**
	 * @param theProperty the IRI of a property
	 * @return true if no statement uses the property
	 */
	boolean isEmptyProperty(String theProperty);

	/**
	 * @return true if the checker knows of no empty term, that is it never answers true
	 */
	default boolean isTrivial() {
		return false;
	}

	/**
	 * @param theContexts the IDs of the graphs in view
	 * @return a checker that answers for the data of the given graphs only
	 */
	default EmptyTermChecker getView(final long[] theContexts) {
		return this;
	}

	@Override
	default void close() {
	}

	/**
	 * @return a checker that finds no term empty
	 */
	static EmptyTermChecker dummy() {
		return DummyEmptyTermChecker.INSTANCE;
	}

	/**
	 * The checker that finds no term empty.
	 */
	final class DummyEmptyTermChecker implements EmptyTermChecker {

		private static final EmptyTermChecker INSTANCE = new DummyEmptyTermChecker();

		private DummyEmptyTermChecker() {
		}

		@Override
		public boolean isEmptyType(final String theType) {
			return false;
		}

		@Override
		public boolean isEmptyProperty(final String theProperty) {
			return false;
		}

		@Override
		public boolean isTrivial() {
			return true;
		}

		@Override
		public String toString() {
			return "DummyEmptyTermChecker";
		}
	}
}
