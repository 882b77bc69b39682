package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Copyable;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A candidate solution, representing "one row" of data
 *
 */
public interface Solution extends Copyable<Solution> {

	/**
	 * ANY is 0L, the same value as a zero-initialised long register.
	 */
	public static final long ANY = 0L;

	void clear();

	long get(int varNumber);

	int size();

	void set(int theVarNumber, long theValue);

	/**
	 * Narrows Copyable's copy to return a Solution.
	 */
	Solution copy();

	void setMultiplicity(long theMultiplicity);

	long getMultiplicity();

	/**
	 * Solutions can be chained through getNext and setNext into a singly linked list.
	 */
	Solution getNext();

	void setNext(Solution theNext);

	/**
	 * Return whether this Solution is compatible with another Solution. Compatibility is defined,
	 * per SPARQL algebra, as 1) for each key in this solution, an equivalent key present in the
	 * other solution has one of the following conditions (and vice versa)
	 * <ul>
	 * <li>Equivalent value</li>
	 * <li>Undetermined value</li>
	 * </ul>
	 * 
	 * @param theOther
	 *            the other solution to compare with
	 * @return true if compatible, false otherwise
	 */
	boolean compatibleWith(Solution theOther);

	boolean isEmpty();

	/**
	 * Executes the action for each value of the solution. The current cursor is supplied to the action. Setting the result property of the cursor will result in this value being returned to the caller (and the iteration stopped).
	 *
	 * @param theAction The action to execute on each entry.
	 * @param <T> The type of result supplied to the caller.
	 * @return The result value set by the action, or null, if the iteration has reached the end.
	 */
	<T> T forEach(Consumer<VariableCursor<T>> theAction);

	/**
	 * Runs over all entries of the solution until <code>false</code> is returned or all entries have been iterated over.
	 * @param thePredicate The predicate to run on the entries of the solution.
	 * @return <code>true</code> if all entries of the solution have been iterated over, i.e. were true. <code>false</code> if at least one entry was <code>false</code>.
	 */
	boolean all(Predicate<VariableCursor> thePredicate);

	/**
	 * A mutable cursor with public fields. result starts null, and forEach keeps going while it
	 * stays null.
	 */
	public static class VariableCursor<T> {

		public int name;
		public long value;
		public T result = null;

		public VariableCursor(final int theName, final long theValue) {
			name = theName;
			value = theValue;
		}
	}
}
