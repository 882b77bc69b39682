package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.primitives.Longs;

import java.util.Comparator;

/**
 * Utility to operate on solutions.
 */
public final class Solutions {

    /**
     * Throws even when the constructor is reached by reflection, so no instance can exist.
     */
    private Solutions() {
        throw new AssertionError();
    }

    /**
     * Copy the contents of a solution into another.
     * @param to The target solution
     * @param from The source solution
     */
    public static void copy(Solution to, Solution from) {
        // Sets each variable that the source's cursor visits. Target variables the source does not
        // visit keep their values, and multiplicity is not copied.
        from.forEach(theCursor -> to.set(theCursor.name, theCursor.valueID));
    }

    public static void copyTo(Solution to, Solution from) {
        // The reverse of copy: the target's own variables decide what is copied, and each one is
        // read from the source.
        to.forEach(theCursor -> to.set(theCursor.name, from.get(theCursor.name)));
    }

    /**
     * Tests two solutions for equality.
     * <p/>
     * Two solutions are considered equal if they have the same values and multiplicities.
     * @param theFirst The first solution
     * @param theSecond The second solution
     * @return True if the solution are equal
     */
    public static boolean equal(Solution theFirst, Solution theSecond) {
        // When one class is the other's class or a superclass, equals is called on that more
        // general instance.
        if (theFirst.getClass().isAssignableFrom(theSecond.getClass())) {
            return theFirst.equals(theSecond);
        } else if (theSecond.getClass().isAssignableFrom(theFirst.getClass())) {
            return theSecond.equals(theFirst);
        } else {
            // Unrelated classes are compared structurally. Both directions are checked because
            // each cursor only visits its own solution's variables.
            return theFirst.getMultiplicity() == theSecond.getMultiplicity() &&
                   theFirst.all(theCursor -> theSecond.get(theCursor.name) == theCursor.valueID) &&
                   theSecond.all(theCursor -> theFirst.get(theCursor.name) == theCursor.valueID);
        }
    }

    /**
     * Compares two solutions.
     * <p/>
     * When specified, the variables will be used to resolve ties between
     * @param theFirst The first solution to compare with
     * @param theSecond The second solution to compare with
     * @param theComparator Comparator used to compare the solution
     * @param theVarNames The variables used to resolve ties between the two solutions
     * @return a negative value if first < second, 0 if first = second, and a positive value if first > second
     */
    public static int compare(final Solution theFirst, final Solution theSecond, Comparator<Solution> theComparator, Iterable<Integer> theVarNames) {
        int aResult = theComparator.compare(theFirst, theSecond);

        if (aResult == 0) {
            for (int aVar : theVarNames) {
                final long aLeftValue = theFirst.get(aVar);
                final long aRightValue = theSecond.get(aVar);

                // 0 is treated as unbound, so it sorts first. For example, left 0 against right 5
                // gives -1.
                if (aLeftValue == 0) {
                    // an unbound value sorts before a bound one
                    if (aRightValue != 0) {
                        return -1;
                    }
                } else {
                    if (aRightValue == 0) {
                        // an unbound value sorts before a bound one
                        return 1;
                    }

                    // Both values are bound, so they are compared as signed longs.
                    aResult = Longs.compare(aLeftValue, aRightValue);

                    if (aResult != 0) {
                        return aResult;
                    }
                }
            }
        }

        // This is non-zero only when the comparator decided; otherwise 0 means every tie variable
        // matched.
        return aResult;
    }

    /**
     * Compare two soutions.
     * <p/>
     * When specified the variables will be used to resolve ties between solutions.
     * @param theFirst The first solution to compare with
     * @param theSecond The second solution to compare with
     * @param theVarNames The variables used to resolve ties between the two solutions
     * @return -1 if first < second, 0 if first = second, and 1 if first > second
     */
    public static int compare(final Solution theFirst, final Solution theSecond, Iterable<Integer> theVarNames) {
        // A comparator that always returns 0 leaves the order entirely to the variables.
        return compare(theFirst, theSecond, (l, r) -> 0, theVarNames);
    }

    /**
     * Creates a Comparator using the specified comparator, with ties resolved by the natural order on the specified variable names.
     * @param theComparator The comparator applied first
     * @param theVarNames The variable names to compare over
     * @return The comparator that can be used to compare over the variable names in the given order
     */
    public static Comparator<Solution> comparator(final Comparator<Solution> theComparator, final Iterable<Integer> theVarNames) {
        // theVarNames is iterated again on every comparison, so it must support repeated
        // iteration.
        return (theLeft, theRight) -> compare(theLeft, theRight, theComparator, theVarNames);
    }

    public static String toString(Solution theSoln, MappingDictionary theDict) {
        if (theSoln == null) {
            // A null solution prints as "null" instead of throwing.
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        // Variables are printed by position. Unbound ones appear as "?" and bound ones as
        // "(id,value)", so two variables might print as "[(12,v), ?] x2".
        for (int i = 0; i < theSoln.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            long aIndex = theSoln.get(i);
            if (aIndex == 0) {
                sb.append("?");
            } else {
                sb.append("(")
                        .append(aIndex)
                        .append(",")
                        .append(theDict.getValue(aIndex))
                        .append(")");
            }
        }
        sb.append("] x").append(theSoln.getMultiplicity());
        return sb.toString();
    }
}
