package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.query.Edge;
import com.selrobex.common.rdf.query.ImmutableEdge;
import com.selrobex.common.rdf.query.ImmutablePath;
import com.selrobex.common.rdf.query.Path;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.impl.MapBindingSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Uses is underlying solution iterator to return paths. Each Solution
 * should have an active PlanVariable with a value of type PathLiteral
 */
public final class OpBasedPathIteration extends AbstractIterator<Path> implements CloseableIterator<Path> {

    private static final BindingSet NO_BINDINGS = BindingSets.empty();

    /**
     * The underlying operator. This is closed when this iteration is closed
     */
    private final SolutionIterator<?> mOp;

    /**
     * A subsequent Binding that exists due to the multiplicity value
     * of the solutions
     */
    private Iterator<Path> mMultiplicityBinding;

    /**
     * The integer identifier of the path variable
     */
    private final int mPathVar;

    /**
     * The starting variable for the path
     */
    private final String mStartVar;

    /**
     * The ending variable for the path
     */
    private final String mEndVar;

    /**
     * The mapping dictionary
     *
     * Used to convert long values to actual values
     */
    private final MappingDictionary mDict;

    /**
     * The PlanVarInfo object that has information about the variable ids and their names
     */
    private final PlanVarInfo mVarInfo;

    /**
     * Whether the path was reversed and the edges need to be flipped
     */
    private final boolean mReversed;

    /**
     * Extra names, as defined by extra start or extra end variables.
     * These define entries mPathStartVars and mPathEndVars for each binding.
     */
    private final String[] mPathStartVarNames;
    private final int[] mPathStartVars;
    private final String[] mPathEndVarNames;
    private final int[] mPathEndVars;

    /**
     * Create a new OpBasedPathIteration with the supplied operator, variables, mappings and variable info
     *
     * @param theOp             The underlying operator. The rows of the operator are used to produce results.
     * @param thePathVar        The path variable
     * @param theStartVar       The start variable
     * @param theEndVar         The end variable
     * @param thePathStartVars  Extra start var names (if this is a transitive path)
     * @param thePathEndVars    Extra end variable names (if this is a transitive path)
     * @param theReversed       Whether the start and end were reversed in the path, if so, the edges will have the start
     *                          and end flipped.
     * @param theDict           The Mapping Dictionary
     * @param theVarInfo        The variable info
     */
    public OpBasedPathIteration(final SolutionIterator theOp,
                                final int thePathVar,
                                final String theStartVar,
                                final String theEndVar,
                                final List<String> thePathStartVars,
                                final List<String> thePathEndVars,
                                final boolean theReversed,
                                final MappingDictionary theDict,
                                final PlanVarInfo theVarInfo) {
        mOp = theOp;
        mPathVar = thePathVar;
        mStartVar = theStartVar;
        mEndVar = theEndVar;

        mReversed = theReversed;

        mDict = theDict;
        mVarInfo = theVarInfo;

        mPathStartVarNames = getExtraVarNames(thePathStartVars);
        mPathEndVarNames = getExtraVarNames(thePathEndVars);
        mPathStartVars = getExtraVars(mPathStartVarNames, theVarInfo);
        mPathEndVars = getExtraVars(mPathEndVarNames, theVarInfo);

        Disposables.markCreated(this);
    }

    /**
     * Returns the list of Strings as an array, or null if the list is empty
     */
    private String[] getExtraVarNames(final List<String> thePathTerminalVars) {
        // Null marks "no extra variables"; getExtraVars and getPathBindings test for null instead
        // of an empty array.
        return thePathTerminalVars.isEmpty() ? null : thePathTerminalVars.toArray(new String[0]);
    }
    /**
     * Returns an array of integer variable ids, given a list of variable names
     * and PlanVarInfo
     *
     * @param thePathTerminalVars   The variable names
     * @param theVarInfo            The PlanVarInfo
     * @return                      An array of integer variable ids
     */
    private int[] getExtraVars(final String[] thePathTerminalVars, final PlanVarInfo theVarInfo) {
        // Ids follow the order of the names, so index i in both arrays refers to the same
        // variable.
        return thePathTerminalVars == null ? null : Stream.of(thePathTerminalVars).mapToInt(theVarInfo::getVarId).toArray();
    }

    @Override
    public void close() throws ExecutionException {
        Disposables.markReleased(this);
        mOp.close();
    }

    @Override
    protected Path computeNext() throws ExecutionException {
        // Repeats of the previous path are drained before the operator is advanced.
        if (mMultiplicityBinding != null && mMultiplicityBinding.hasNext()) {
            return mMultiplicityBinding.next();
        }

        if (mOp.hasNext()) {
            Solution aSoln = mOp.next();

            //take into account the multiplicity
            long aMultiplicity = aSoln.getMultiplicity();

            Path aPath = asPath(aSoln);

            // The same Path instance is returned aMultiplicity times; a multiplicity of 0 or 1
            // yields it once.
            if (aMultiplicity > 1L) {
                mMultiplicityBinding = Stream.generate(() -> aPath).limit(aMultiplicity).iterator();
                return mMultiplicityBinding.next();
            }

            return aPath;
        }

        return endOfData();
    }

    /**
     * Returns a Path built from the path literal bound in the given Solution
     *
     * @param theSolution       The Solution
     * @return                  The Path
     */
    private Path asPath(final Solution theSolution) {
        // The path variable must hold a PathLiteral; any other value fails the cast.
        PathLiteral aPathLiteral = (PathLiteral)mDict.getValue(theSolution.get(mPathVar));

        // The array is sized from length(), so the literal's edge iterator must yield exactly that
        // many edges. Fewer leaves null slots, and more goes out of bounds.
        Edge[] aEdges = new Edge[aPathLiteral.length()];
        Iterator<Solution> aLiteralIt = Arrays.asList(aPathLiteral.getEdges()).iterator();
        int i = 0;
        while (aLiteralIt.hasNext()) {
            Solution aSolution = aLiteralIt.next();
            // When reversed, edges are written from the back. With 3 edges, the first edge goes to
            // slot 2, the second to slot 1, and the third to slot 0.
            if (mReversed) {
                aEdges[aEdges.length - i - 1] = asEdge(aSolution);
            }
            else {
                aEdges[i] = asEdge(aSolution);
            }
            i++;
        }

        // Extra start and end bindings are read from the outer solution, not from the edges.
        BindingSet aStartBindings = getPathBindings(theSolution, mPathStartVarNames, mPathStartVars);
        BindingSet aEndBindings = getPathBindings(theSolution, mPathEndVarNames, mPathEndVars);

        return new ImmutablePath(Arrays.asList(aEdges), aStartBindings, aEndBindings);
    }

    /**
     * Return a BindingSet that contains entries from the Solution given the variable names
     *
     * Returns the NO_BINDINGS binding set if theTerminalVarNames is null
     * @param theSolution       The solution
     * @param theTerminalVarNames  The names (may be null)
     * @param theTerminalVars   The variable ids, aligned with the names
     * @return                  The BindingSet
     */
    private BindingSet getPathBindings(final Solution theSolution, final String[] theTerminalVarNames, final int[] theTerminalVars) {
        // No extra variables were given, so one shared empty binding set is used instead of
        // building a new map per path.
        if (theTerminalVarNames == null) {
            return NO_BINDINGS;
        }

        Map<String, Value> aPathBindings = Maps.newHashMapWithExpectedSize(theTerminalVarNames.length);

        for (int i = 0; i < theTerminalVarNames.length; i++) {
            long aVal = theSolution.get(theTerminalVars[i]);
            // An id of 0 is unbound, and such names are left out of the map.
            if (aVal != 0L) {
                aPathBindings.put(theTerminalVarNames[i], mDict.getValue(aVal));
            }
        }

        return new MapBindingSet(aPathBindings);
    }

    /**
     * Returns an Edge object with bindings from the supplied solution
     *
     * @param theSolution       The Solution
     * @return                  An Edge object that represents the same bindings
     */
    private Edge asEdge(final Solution theSolution) {
        return new ImmutableEdge(mStartVar, mEndVar, asBindingSet(theSolution));
    }

    /**
     * Returns a BindingSet with the same bindings as the given Solution
     *
     * @param theSolution       The Solution
     * @return                  The BindingSet
     */
    private BindingSet asBindingSet(final Solution theSolution) {
        MapBindingSet aBinding = new MapBindingSet();
        theSolution.forEach(theCursor -> {
            if (theCursor.valueID != 0L) {
                // Edge values always ask the dictionary to use its cache, regardless of how many
                // paths have been produced.
                Value aValue = mDict.getValue(theCursor.valueID, true);
                if (aValue != null) {
                    aBinding.add(mVarInfo.getName(theCursor.name), aValue);
                }
            }
        });

        return aBinding;
    }
}
