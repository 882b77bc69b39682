/*
 * Static helpers for Solution objects: copying variable values from one solution into another in
 * two directions of iteration, checking equality by multiplicity and variable ids, and rendering a
 * solution with values looked up in a MappingDictionary.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.stream.IntStream;

public final class Solutions {

	/**
	 * Throws so the class cannot be instantiated, even reflectively.
	 */
	private Solutions() {
		throw new AssertionError();
	}

	/**
	 * Iterates the source's variables and writes each into to, so variables only to has are left
	 * as they were.
	 */
	public static void copy(final Solution to, final Solution from) {
		from.forEach(to::writeVariable);
	}

	/**
	 * Iterates the target's variables instead. Each cell is cleared before from is read into it,
	 * so it carries no leftover value into the write-back.
	 */
	public static void copyTo(final Solution to, final Solution from) {
		to.forEach(c -> {
			c.valueID = 0;
			c.value = null;
			from.readVariable(c);
			to.writeVariable(c);
		});
	}

	/**
	 * Compares multiplicity first, then each variable of either solution's factory, deduplicated,
	 * by id. A variable held by only one side still counts.
	 */
	public static boolean equal(final Solution theFirst, final Solution theSecond) {
		return theFirst.getMultiplicity() == theSecond.getMultiplicity() &&
		       IntStream.concat(IntStream.of(theFirst.getSolutionFactory().getVariables()),
		                        IntStream.of(theSecond.getSolutionFactory().getVariables())).distinct()
		                .noneMatch(var -> theFirst.get(var) != theSecond.get(var));
	}

	/**
	 * A null solution renders as "null", an id of 0 as "?", and others as "(id,value)". Ids 5 and
	 * 0 with multiplicity 2 give "[(5,v), ?] x2", where v is the dictionary value for 5.
	 */
	public static String toString(final Solution theSoln, final MappingDictionary theDict) {
		if (theSoln == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < theSoln.size(); ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			final long aIndex = theSoln.get(i);
			if (aIndex == 0) {
				sb.append("?");
			}
			else {
				sb.append("(").append(aIndex).append(",").append(theDict.getValue(aIndex)).append(")");
			}
		}
		sb.append("] x").append(theSoln.getMultiplicity());
		return sb.toString();
	}
}
