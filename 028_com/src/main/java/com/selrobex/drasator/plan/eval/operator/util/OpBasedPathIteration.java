/*
 * Turns each operator solution into a Path made of edges plus optional bindings at its start and
 * end. The edges come either from a PathSolution directly or from the PathLiteral bound to the
 * path variable. Each edge solution becomes an ImmutableEdge labelled with the start and end
 * variable names and carrying that edge's own bindings. Start and end bindings are read from the
 * whole solution for the extra terminal variables given at construction, whose names are resolved
 * to IDs once. As in the binding-set iteration, a solution with multiplicity above one yields the
 * same Path that many times.
 */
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
import com.selrobex.drasator.plan.eval.operator.impl.PathSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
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
 * An iterator over a PathLiteral
 */
public final class OpBasedPathIteration extends AbstractIterator<Path> implements CloseableIterator<Path> {

	/**
	 * A shared result for paths that request no terminal variables, so no empty map is built for
	 * each path.
	 */
	private static final BindingSet NO_BINDINGS = BindingSets.empty();

	private final SolutionIterator<?> mOp;

	private Iterator<Path> mMultiplicityBinding;

	private final int mPathVar;

	private final String mStartVar;

	private final String mEndVar;

	private final MappingDictionary mDict;

	private final PlanVarInfo mVarInfo;

	private final String[] mPathStartVarNames;

	private final int[] mPathStartVars;

	private final String[] mPathEndVarNames;

	private final int[] mPathEndVars;

	public OpBasedPathIteration(final SolutionIterator theOp, final int thePathVar, final String theStartVar, final String theEndVar, final List<String> thePathStartVars, final List<String> thePathEndVars, final MappingDictionary theDict, PlanVarInfo theVarInfo) {
		mOp = theOp;
		mPathVar = thePathVar;
		mStartVar = theStartVar;
		mEndVar = theEndVar;
		mDict = theDict;
		mVarInfo = theVarInfo;

		// An empty list becomes null, and getExtraVars passes null through. The name and ID arrays
		// are therefore either both null or of equal length with matching positions.
		mPathStartVarNames = getExtraVarNames(thePathStartVars);
		mPathEndVarNames = getExtraVarNames(thePathEndVars);

		mPathStartVars = getExtraVars(mPathStartVarNames, theVarInfo);
		mPathEndVars = getExtraVars(mPathEndVarNames, theVarInfo);

		Disposables.markCreated(this);
	}

	private int[] getExtraVars(String[] thePathTerminalVars, PlanVarInfo theVarInfo) {
		return thePathTerminalVars == null ? null : Stream.of(thePathTerminalVars).mapToInt(theVarInfo::getVarId).toArray();
	}

	private String[] getExtraVarNames(List<String> thePathTerminalVars) {
		return !thePathTerminalVars.isEmpty() ? thePathTerminalVars.toArray(new String[0]) : null;
	}

	@Override
	public void close() throws ExecutionException {
		Disposables.markReleased(this);
		mOp.close();
	}

	@Override
	protected Path computeNext() throws ExecutionException {
		// Returns any remaining repeats of the previous solution's Path before reading a new
		// solution.
		if (mMultiplicityBinding != null && mMultiplicityBinding.hasNext()) {
			return mMultiplicityBinding.next();
		}
		else if (mOp.hasNext()) {
			final Solution aSoln = mOp.next();

			long aMultiplicity = aSoln.getMultiplicity();
			Path aPath = asPath(aSoln);
			if (aMultiplicity > 1) {
				mMultiplicityBinding = Stream.generate(() -> aPath).limit(aMultiplicity).iterator();
				return mMultiplicityBinding.next();
			}

			return aPath;
		}
		else {
			return endOfData();
		}
	}

	private Path asPath(Solution theSolution) {
		Edge[] aEdges = null;
		Solution[] aEdgeSolutions = null;
		if (theSolution instanceof PathSolution) {
			aEdgeSolutions = ((PathSolution) theSolution).getEdges();
			aEdges = new Edge[aEdgeSolutions.length];
		}
		else {
			// The solution is not a PathSolution, so the path is taken from the value of mPathVar,
			// read through the dictionary and cast to PathLiteral.
			PathLiteral aPathLiteral = (PathLiteral) theSolution.getValue(mPathVar, mDict).value();

			aEdges = new Edge[aPathLiteral.length()];
			aEdgeSolutions = aPathLiteral.getEdges();
		}

		int i = 0;
		// aEdges is filled in the order the edge solutions are iterated, with index i moving in
		// step.
		for (Solution aSolution : aEdgeSolutions) {
			aEdges[i] = asEdge(aSolution);

			i++;
		}


		BindingSet aStartBindings = getPathBindings(theSolution, mPathStartVarNames, mPathStartVars);
		BindingSet aEndBindings = getPathBindings(theSolution, mPathEndVarNames, mPathEndVars);

		return new ImmutablePath(Arrays.asList(aEdges), aStartBindings, aEndBindings);
	}

	private BindingSet getPathBindings(Solution theSolution, String[] theTerminalVarNames, int[] theTerminalVars) {
		if (theTerminalVarNames == null) {
			return NO_BINDINGS;
		}
		else {
			Map<String, Value> aPathBindings = Maps.newHashMapWithExpectedSize(theTerminalVarNames.length);
			for (int i = 0; i < theTerminalVarNames.length; i++) {
				ValueOrError aTermValErr = theSolution.getValue(theTerminalVars[i], mDict);
				// A terminal variable whose lookup yields an error is left out of the binding
				// rather than failing the path.
				if (!aTermValErr.isError()) {
					aPathBindings.put(theTerminalVarNames[i], aTermValErr.value());
				}
			}
			return new MapBindingSet(aPathBindings);
		}
	}

	private Edge asEdge(Solution theSolution) {
		return new ImmutableEdge(mStartVar, mEndVar, asBindingSet(theSolution));
	}

	private BindingSet asBindingSet(Solution theSolution) {
		MapBindingSet aBinding = new MapBindingSet();
		theSolution.forEach(theCursor -> {
			// Unlike asBindingSet in the binding-set iteration, only the valueID is consulted
			// here, and caching is always requested. A 0 ID or a missing dictionary value drops
			// the variable from the edge.
			if (theCursor.valueID != 0L) {
				Value aValue = mDict.getValue(theCursor.valueID, true);
				if (aValue != null) {
					aBinding.add(mVarInfo.getName(theCursor.name), aValue);
				}
			}
		});

		return aBinding;
	}
	
}
