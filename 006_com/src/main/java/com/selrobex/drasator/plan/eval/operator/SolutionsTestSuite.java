/*
 * JUnit suite that runs the shared sequence and table contract tests against each concrete storage
 * type, along with a few standalone test classes. Each nested class binds an abstract test base to
 * one implementation by overriding create. The hash-set, immutable and linked sequences wrap the
 * iterable directly, and the two mutable tables are built empty and then filled with
 * SolutionSequences.addAll. The immutable-map, off-heap, disk and unsafe variants are filled
 * through a builder and then built. The off-heap and unsafe variants draw memory from
 * MemoryPools.system(), and the disk variant writes under a new temporary directory.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.memory.MemoryPools;
import com.selrobex.drasator.plan.eval.operator.impl.MutableSolutionTableTests;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionTableTests;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.HashSetMutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableMapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.MiscSolutionSeqTests;
import com.selrobex.drasator.plan.eval.operator.util.MutableMapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.SolutionTableImpl;
import com.selrobex.drasator.plan.eval.operator.util.UnsafeSolutionSequence;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Only the classes listed here run in this suite, so a new nested test class must also be added to
 * this list.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({SolutionsTestSuite.HashSetSolnSeqTests.class,
                     SolutionsTestSuite.ImmutableSolnSeqTests.class,
                     MiscSolutionSeqTests.class,
                     SolutionsTestSuite.SolutionTableImplTests.class,
                     SolutionsTestSuite.HashMapSolutionTableTests.class,
                     SolutionsTestSuite.LinkedSolutionSequenceTests.class,
                     SolutionsTestSuite.ImmutableMapSolutionTableTests.class,
                     SolutionsTestSuite.OffheapSolutionTableTests.class,
                     SolutionsTestSuite.DiskSolutionSequenceTests.class,
                     SolutionsTestSuite.UnsafeSolutionSequenceTests.class,
                     FlowingSolutionBuilderTests.class,
                     FlowingSolutionTableBuilderTests.class
                    })
public class SolutionsTestSuite {

    // The iterable is first copied into a new HashSet, so repeated solutions collapse before the
    // sequence receives them.
    public static class HashSetSolnSeqTests extends MutableSolutionSequenceTests {

        @Override
        protected MutableSolutionSequence create(final Iterable<Solution> theSolns) {
            return new HashSetMutableSolutionSequence(Sets.newHashSet(theSolns));
        }
    }

    // ImmutableSet.copyOf fixes the contents at creation, so this class inherits only the
    // read-only tests.
    public static class ImmutableSolnSeqTests extends SolutionSequenceTests {

        @Override
        protected SolutionSequence create(final Iterable<Solution> theSolns) {
            return new ImmutableSolutionSequence(ImmutableSet.copyOf(theSolns));
        }
    }

    // The table is created empty and receives the solutions afterwards, so even the inherited read
    // checks go through the table's add path.
    public static class SolutionTableImplTests extends MutableSolutionTableTests {

        @Override
        protected MutableSolutionTable create(final Iterable<Solution> theIterable) {
            MutableSolutionTable aTable = SolutionTableImpl.createTable(3, new int[0]);
            SolutionSequences.addAll(aTable, theIterable);
            return aTable;
        }
    }

    // Uses the same empty-then-fill pattern as above, but with the map-backed mutable table.
    public static class HashMapSolutionTableTests extends MutableSolutionTableTests {

        @Override
        protected MutableSolutionTable create(final Iterable<Solution> theIterable) {
            MutableMapSolutionTable aTable = new MutableMapSolutionTable(new int[] {3});
            SolutionSequences.addAll(aTable, theIterable);
            return aTable;
        }
    }

    // The builder takes solutions one at a time, and build returns the finished table; an
    // OperatorException from the builder is passed on to the test.
    public static class ImmutableMapSolutionTableTests extends SolutionTableTests {

        @Override
        protected SolutionTable create(final Iterable<Solution> theIterable) throws OperatorException {
            SolutionTable.SolutionTableBuilder aBuilder = ImmutableMapSolutionTable.builder(new int[] {3});
            for (Solution aSoln : theIterable) {
                aBuilder.add(aSoln);
            }

            return aBuilder.build();
        }
    }

	// Uses the same builder pattern as the immutable map table, but the built table takes its
	// memory from the system pool.
	public static class OffheapSolutionTableTests extends SolutionTableTests {

		@Override
		protected SolutionTable create(final Iterable<Solution> theIterable) throws OperatorException {
			SolutionTable.SolutionTableBuilder aBuilder = OffHeapSolutionTable.builder(MemoryPools.system(), new int[] {3});

			for (Solution aSoln : theIterable) {
				aBuilder.add(aSoln);
			}

			return aBuilder.build();
		}
	}

    // LinkedSolutionSequence.of builds the sequence straight from the iterable, with no builder
    // step.
    public static class LinkedSolutionSequenceTests extends SolutionSequenceTests {

        @Override
        protected SolutionSequence create(final Iterable<Solution> theSolns) {
            return LinkedSolutionSequence.of(theSolns);
        }
    }

    // Each created sequence gets its own new directory from Files.createTempDir, so tests do not
    // share stored files.
    public static class DiskSolutionSequenceTests extends SolutionSequenceTests {

        @Override
        protected SolutionSequence create(final Iterable<Solution> theSolns) throws Exception {
            SolutionSequence.Builder aBuilder = DiskSolutionSequence.builder(Files.createTempDir());
            SolutionSequences.addAll(aBuilder, theSolns);
            return aBuilder.build();
        }

        /**
         * Overriding with an ignored empty body keeps the inherited contains test from running for
         * this sequence type.
         */
        @Override
        @Ignore
        public void testContains() throws Exception {
        }

        /**
         * File.createTempFile creates a regular file rather than a directory, so the builder must
         * reject it with IllegalArgumentException.
         */
        @Test(expected = IllegalArgumentException.class)
        public void builderRequiresDir() throws IOException {
            DiskSolutionSequence.builder(File.createTempFile("foo", ".bar"));
        }
    }

	// Filled through a builder like the disk variant, but it takes memory from the system pool
	// instead of a directory.
	public static class UnsafeSolutionSequenceTests extends SolutionSequenceTests {

		@Override
		protected SolutionSequence create(final Iterable<Solution> theSolns) throws Exception {
			SolutionSequence.Builder aBuilder = UnsafeSolutionSequence.builder(MemoryPools.system());
			SolutionSequences.addAll(aBuilder, theSolns);
			return aBuilder.build();
		}

		/**
		 * As with the disk sequence, the inherited contains test is switched off here.
		 */
		@Override
		@Ignore
		public void testContains() throws Exception {
		}
	}
}
