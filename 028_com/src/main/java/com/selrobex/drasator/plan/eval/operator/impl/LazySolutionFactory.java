/*
 * Creates LazySolutions for a fixed set of variables, all tied to one MappingDictionary that their
 * held Values are resolved against. Factories derived through variables, and the joiners and
 * extenders built from them, keep that same dictionary, so ids from different solutions stay
 * comparable. The SolutionIO it returns is the inherited one, except that getReader first resolves
 * a LazySolution's held Values into ids.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Set;
import java.util.function.IntUnaryOperator;

public class LazySolutionFactory extends LeanSolutionFactory {

	private final MappingDictionary mDictionary;

	public LazySolutionFactory(MappingDictionary theDictionary, Set<Integer> theVariables) {
		super(theVariables);
		assert theDictionary != null;
		mDictionary = theDictionary;
	}
	
	MappingDictionary dictionary() {
		return mDictionary;
	}

	@Override
	public LazySolutionFactory variables(Set<Integer> theVarIndexes) {
		return new LazySolutionFactory(mDictionary, theVarIndexes);
	}

	@Override
	public LazySolution newSolution() {
		// The register array gets one slot beyond the variable count, while LazySolution sizes its
		// Value cache to the variable count.
		return new LazySolution(this, new long[getVariables().length+1]);
	}

	@Override
	public GenericSolutionJoiner createSolutionJoiner(Set<Integer> theLeftVars, Set<Integer> theRightVars) {
		// Joined solutions come from a factory over the union of both sides' variables.
		return new GenericSolutionJoiner(variables(Sets.union(theLeftVars, theRightVars)), theLeftVars, theRightVars);
	}

	@Override
	public SolutionExtender createSolutionExtender(Set<Integer> theVars) {
		if (theVars.isEmpty()) {
			// No new variables, so the identity function returns the input solution itself.
			return base->base;
		}
		// The target factory is built once over the current variables plus the requested ones;
		// each call then makes a fresh solution and copies every base variable, id and Value
		// together, through writeVariable, so held Values stay unresolved.
		LazySolutionFactory factory = variables(Sets.union(ImmutableSet.copyOf(Ints.asList(getVariables())), theVars));
		return base->{
			Solution extended = factory.newSolution();
			base.forEach(extended::writeVariable);
			return extended;
		};
	}

	@Override
	public SolutionIO<Solution> getSolutionIO() {
		// Every method below except getReader forwards unchanged to this inherited IO.
		final SolutionIO<Solution> fullIO = super.getSolutionIO();
		return new SolutionIO<Solution>() {
			@Override
			public SolutionIO.SolutionByteAccessor getSolutionLongAndByteAccessor() {
				return fullIO.getSolutionLongAndByteAccessor();
			}

			@Override
			public int getLongIndex(int theAttributeIndex) {
				return fullIO.getLongIndex(theAttributeIndex);
			}

			@Override
			public int getMultiplicityIndex() {
				return fullIO.getMultiplicityIndex();
			}

			@Override
			public void readFrom(ByteWriter theTargetWriter, Solution theSource) throws IOException {
				fullIO.readFrom(theTargetWriter, theSource);
			}

			@Override
			public void writeTo(ByteReader theBinaryData, Solution theTarget) throws IOException {
				fullIO.writeTo(theBinaryData, theTarget);
			}

			@Override
			public void writeTo(ByteReader theBinaryData, Solution theTarget, int[] theVars) throws IOException {
				fullIO.writeTo(theBinaryData, theTarget, theVars);
			}

			@Override
			public int byteSize() {
				return fullIO.byteSize();
			}

			@Override
			public boolean equal(ByteReader theLeftReader, ByteReader theRightReader) throws IOException {
				return fullIO.equal(theLeftReader, theRightReader);
			}

			@Override
			public int hashCode(ByteReader theReader, int theBase, HashCombinator theCombinator, IntUnaryOperator theFinalizer) throws IOException {
				return fullIO.hashCode(theReader, theBase, theCombinator, theFinalizer);
			}

			@Override
			public ByteReader getReader(Solution solution) {
				// materialize lazily held values into dictionary ids before serializing
				if (solution instanceof LazySolution) {
					((LazySolution)solution).lookupAll();
				}
				return fullIO.getReader(solution);
			}

			@Override
			public Solution getElement(ByteReader theBinaryData) {
				return fullIO.getElement(theBinaryData);
			}
		};
	}
}
