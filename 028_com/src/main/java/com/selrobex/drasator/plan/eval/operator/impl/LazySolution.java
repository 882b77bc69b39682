/*
 * Keeps each binding in two parallel forms per local slot: a dictionary id in the inherited
 * register array and a cached Value, either of which may be missing. Values stored by setValue
 * stay unresolved until an id is needed; get, compatibleWith, lookupAll, hashCode and equals then
 * add them to the factory's MappingDictionary and keep the returned id. Ids stored by set drop any
 * cached Value, which getValue rebuilds from the dictionary it is given. An id of 0 together with
 * a null Value means the variable is unbound.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.annotations.VisibleForTesting;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

@VisibleForTesting
public class LazySolution extends LeanSolutionImpl {

	/**
	 * Value cache indexed by local slot; it is one shorter than the register array, so the last
	 * register never has a cached Value.
	 */
	private final Value[] mValues;

	LazySolution(final LazySolutionFactory theLazySolutionFactory, long[] theRegisters) {
		super(theLazySolutionFactory, theRegisters);
		mValues = new Value[theRegisters.length-1];
	}
	
	private LazySolution(LazySolution theSolution) {
		super(theSolution);
		mValues = Arrays.copyOf(theSolution.mValues, theSolution.mValues.length);
	}

	MappingDictionary dictionary() {
		return ((LazySolutionFactory)mFactory).dictionary();
	}
	
	@Override
	public ValueOrError getValue(int theVar, MappingDictionary theDictionary) {
		int valIndex = localVar(theVar);
		if (valIndex >= 0) {
			Value value = mValues[valIndex];
			if (value != null) {
				return ValueOrError.General.of(value);
			}
			else {
				// No cached Value, so fall back to the stored id: 0 means unbound, and otherwise
				// the decoded Value is cached so later calls skip the dictionary.
				long valueID = super.get(theVar);
				if (valueID == 0L) {
					return ValueOrError.Error;
				}
				else {
					value = theDictionary.getValue(valueID);
					mValues[valIndex] = value;
					return ValueOrError.General.of(value);
				}
			}
		}
		else {
			return ValueOrError.Error;
		}
	}
	
	@Override
	public void setValue(int theVar, Value theValue, MappingDictionary theDictionary) {
		int local = localVar(theVar);
		if (local < 0) {
			return;
		}
		// Zeroing the id marks the slot as holding only a Value, which get or lookupAll will
		// resolve into an id later.
		mRegisters[local] = 0L;
		mValues[local] = theValue;
	}
	
	@Override
	public void set(int theVar, long theValue) {
		int local = localVar(theVar);
		if (local < 0) {
			return;
		}
		mRegisters[local] = theValue;
		// Dropping the cached Value keeps it from disagreeing with the new id; getValue decodes
		// the id again on demand.
		mValues[local] = null;
	}
	
	@Override
	public void clear() {
		super.clear();
		Arrays.fill(mValues,null);
	}
	
	@Override
	public long get(int var) {
		int local = localVar(var);
		if (local < 0) {
			return 0L;
		}
		long valueID = mRegisters[local];
		if (valueID != 0L) {
			return valueID;
		}
		else {
			// Id 0 may mean the slot holds only a Value; lookupAndSet resolves it, and returns 0
			// if the slot is truly empty.
			return lookupAndSet(local);
		}
	}
	
	void lookupAll() {
		MappingDictionary mappings = dictionary();
		for (int i=0; i<mValues.length; i++) {
			if (mValues[i] != null && mRegisters[i] == 0L) {
				mRegisters[i] = mappings.add(mValues[i]);
			}
		}
	}
	
	private long lookupAndSet(int localVar) {
		Value value = mValues[localVar];
		if (value == null) {
			return 0L;
		}
		// The id returned by the dictionary's add is stored, so the next get on this slot returns
		// it directly.
		long valueID = dictionary().add(value);
		mRegisters[localVar] = valueID;
		return valueID;
	}
	
	@Override
	public LazySolution copy() {
		return new LazySolution(this);
	}
	
	@Override
	public boolean compatibleWith(Solution theSolution) {
		final VariableCursor cursor = new VariableCursor();
		// The solutions are incompatible only when a variable bound on both sides resolves to
		// different ids; for example, a slot holding only a Value that resolves to id 7 against id
		// 9 in the other solution returns false.
		for (int i = 0; i < mConversionTable.length; i++) {
			final int local = mConversionTable[i];
			if (local >= 0) {
				long valueID = mRegisters[local];
				// quick test and short-circuit: if neither the valueID nor the value is set
				// we can skip this variable
				if (valueID != 0L || mValues[local] != null) {
					// otherwise, we need the value from the specified solution: if it is unset, then this
					// variable can be skipped
					cursor.name = i;
					// The cursor is cleared first because readVariable leaves it untouched when
					// the other solution lacks the variable, which then counts as unbound.
					cursor.valueID = 0L;
					cursor.value = null;
					theSolution.readVariable(cursor);
					if (cursor.valueID != 0L || cursor.value != null) {
						// otherwise, we must have valueID for the local binding
						if (valueID == 0L) {
							// in fact, we need to have set the valueID on the local binding if it isn't already there
							valueID = lookupAndSet(local);
						}
						// find the valueID for the common variable in the specified solution: if it is unset, then we need to set it
						if (cursor.valueID == 0L) {
							cursor.valueID = theSolution.get(i);
						}
						// compare the two values. if they are not the same, then the solutions are not compatibleWith
						if (cursor.valueID != valueID) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public void forEach(final Consumer<VariableCursor> theConsumer) {
		// One cursor is reused for every variable, so consumers must copy what they need rather
		// than keep the cursor.
		final VariableCursor cursor = new VariableCursor();
		for (int i = 0; i < mConversionTable.length; i++) {
			if (mConversionTable[i] >= 0) {
				cursor.name = i;
				cursor.valueID = mRegisters[mConversionTable[i]];
				cursor.value = mValues[mConversionTable[i]];
				theConsumer.accept( cursor );
			}
		}
	}

	@Override
	public boolean all(final Predicate<VariableCursor> thePredicate) {
		final VariableCursor cursor = new VariableCursor();
		for (int i = 0; i < mConversionTable.length; i++) {
			if (mConversionTable[i] >= 0) {
				cursor.name = i;
				cursor.valueID = mRegisters[mConversionTable[i]];
				cursor.value = mValues[mConversionTable[i]];
				if (!thePredicate.test(cursor)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void readVariable(VariableCursor cursor) {
		final int local = localVar(cursor.name);
		if (local < 0) {
			return;
		}
		cursor.valueID = mRegisters[local];
		cursor.value = mValues[local];
	}

	@Override
	public void writeVariable(VariableCursor cursor) {
		final int local = localVar(cursor.name);
		mRegisters[local] = cursor.valueID;
		mValues[local] = cursor.value;
	}
	
	@Override
	public LazySolutionFactory getSolutionFactory() {
		return (LazySolutionFactory)mFactory;
	}
	
	@Override
	public int hashCode() {
		// Held Values are turned into ids first, so the inherited hashCode runs over resolved
		// registers.
		lookupAll();
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else if (obj == this) {
			return true;
		}
		else if (obj instanceof LazySolution) {
			// Both sides are resolved when the other is also lazy; any other Solution only needs
			// this side resolved.
			lookupAll();
			((LazySolution) obj).lookupAll();
			return super.equals(obj);
		}
		else if (obj instanceof Solution) {
			lookupAll();
			return super.equals(obj);
		}
		return false;
	}
}
