/*
 * Wraps a solution factory so path solutions flow through serialization and joins. Its IO writes
 * and reads a PathSolution through its delegate solution, so only the delegate's bindings are
 * serialized and the path edges and variables are not. Joiners it creates rewrap join results as
 * path solutions, and projecting to a variable subset yields another propagating factory so both
 * behaviours carry over.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.DelegatingSolutionIO;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.io.IOException;
import java.util.Set;

public class PathPropagatingSolutionFactory extends DelegatingSolutionFactory {
	private final SolutionIO<Solution> mIO;

	public PathPropagatingSolutionFactory(final SolutionFactory<? extends Solution> theFactory) {
		super(theFactory);
		// Built once per factory from the wrapped factory's IO; each override unwraps a path
		// solution before handing it on.
		mIO = new DelegatingSolutionIO<Solution>(theFactory.getSolutionIO()) {
			@Override
			public void readFrom(final ByteWriter theTargetWriter, final Solution theSource) throws IOException {
				if (theSource instanceof PathSolution) {
					super.readFrom(theTargetWriter, ((PathSolution)theSource).delegate());
				}
				else {
					super.readFrom(theTargetWriter, theSource);
				}
			}

			@Override
			public ByteReader getReader(Solution theSource) {
				return theSource instanceof PathSolution ? super.getReader(((PathSolution) theSource).delegate()) : super.getReader(theSource);
			}
		};
	}

	@Override
	public SolutionJoiner createSolutionJoiner(Set<Integer> theLeftVars, Set<Integer> theRightVars) {
		return new PathSolutionJoiner(super.createSolutionJoiner(theLeftVars, theRightVars));
	}

	@Override
	public SolutionIO<Solution> getSolutionIO() {
		return mIO;
	}

	@Override
	public PathPropagatingSolutionFactory variables(final Set<Integer> theVarIndexes) {
		// Rewrapping the projected factory keeps path-aware IO and joins after the variable set
		// changes.
		return new PathPropagatingSolutionFactory(super.variables(theVarIndexes));
	}
}
