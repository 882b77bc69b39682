/*
 * Checks how a single stage builder of OptimizationPipeline places, removes and replaces named
 * optimizer passes. Calling a remove method on an empty stage must throw IllegalStateException.
 * Naming an anchor or target that does not exist in a non-empty stage must throw
 * IllegalArgumentException. One exception is replace with a missing name, which must not throw at
 * all. The validate helper compares the stage's (name, optimizer) pairs, in order, against an
 * expected list. It uses DummyOptimizer instances whose only identity is the object itself.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class PipelineStageTests {

	/**
	 * A freshly created builder's stage has no passes, so there is nothing to remove from the
	 * front.
	 */
	@Test(expected = IllegalStateException.class)
	public void testRemoveFirstWhenEmpty() {
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .removeFirst();
	}
	@Test(expected = IllegalStateException.class)
	public void testRemoveLastWhenEmpty() {
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .removeLast();
	}
	@Test(expected = IllegalStateException.class)
	public void testRemoveWhenEmpty() {
		// On an empty stage a missing name gives IllegalStateException, unlike the non-empty case
		// below, which expects IllegalArgumentException.
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .remove("test2");
	}
	@Test(expected = IllegalArgumentException.class)
	public void testRemoveWhenNotExists() {
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .addLast("test", new DummyOptimizer())
		                    .remove("test2");
	}

	
	@Test
	public void testCreate() {
		DummyOptimizer one = new DummyOptimizer();
		DummyOptimizer two = new DummyOptimizer();
		DummyOptimizer three = new DummyOptimizer();
		DummyOptimizer four = new DummyOptimizer();
		DummyOptimizer five = new DummyOptimizer();
		DummyOptimizer six = new DummyOptimizer();
		

		// Traced order: addLast gives [test3]; addFirst gives [test2, test3]; addBefore("test2")
		// gives [test, test2, test3]; addAfter("test3") gives [test, test2, test3, test4]; then
		// test5 and test6 are appended at the end.
		OptimizationPipeline.PipelineStageBuilder aBuilder = OptimizationPipeline.builder()
		                                                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                                                    .addLast("test3", three)
		                                                    .addFirst("test2", two)
		                                                    .addBefore("test2", "test", one)
		                                                    .addAfter("test3", "test4", four)
		                                                    .addLast("test5", five)
		                                                    .addLast("test6", six);
		
		validate(ImmutableList.of(Pair.create("test", one),
		                          Pair.create("test2", two),
		                          Pair.create("test3", three),
		                          Pair.create("test4", four),
		                          Pair.create("test5", five),
		                          Pair.create("test6", six)),
		         aBuilder.getPipeline());
	}
	
	@Test
	public void testAddAfter() {
		DummyOptimizer one = new DummyOptimizer();
		DummyOptimizer two = new DummyOptimizer();
		
		// The first argument of addAfter is the existing pass to anchor on, and the second is the
		// new pass's name.
		OptimizationPipeline.PipelineStageBuilder aBuilder = OptimizationPipeline.builder()
		                                                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                                                    .addLast("test", one)
		                                                    .addAfter("test", "test2", two);
		
		validate(ImmutableList.of(Pair.create("test", one),
		                          Pair.create("test2", two)),
		         aBuilder.getPipeline());
	}
	@Test
	public void testAddBefore() {
		DummyOptimizer one = new DummyOptimizer();
		DummyOptimizer two = new DummyOptimizer();
		
		OptimizationPipeline.PipelineStageBuilder aBuilder = OptimizationPipeline.builder()
		                                                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                                                    .addLast("test", one)
		                                                    .addBefore("test", "test2", two);
		
		validate(ImmutableList.of(Pair.create("test2", two),
		                          Pair.create("test", one)),
		         aBuilder.getPipeline());
	}

	
	
	
	@Test(expected = IllegalArgumentException.class)
	public void testAddAfterNotExists() {
		// The anchor "test2" is not in the stage, so the insertion must be rejected.
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .addLast("test", new DummyOptimizer())
		                    .addAfter("test2", "test3", new DummyOptimizer());
	}
	@Test(expected = IllegalArgumentException.class)
	public void testAddBeforeNotExists() {
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .addLast("test", new DummyOptimizer())
		                    .addBefore("test2", "test3", new DummyOptimizer());
	}

	@Test
	public void testReplace() {
		PlanNodeOptimizer aExpectedOpt = new DummyOptimizer();
		// Replacing swaps both the name and the optimizer at that position, so only "test2"
		// remains.
		OptimizationPipeline.PipelineStageBuilder aBuilder = OptimizationPipeline.builder()
		                                                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                                                    .addLast("test", new DummyOptimizer())
		                                                    .replace("test", "test2", aExpectedOpt);
		
		validate(ImmutableList.of(Pair.create("test2", aExpectedOpt)),
		         aBuilder.getPipeline());
	}

	/**
	 * No exception is declared, so this passes only if replacing a name that is not present
	 * completes without throwing.
	 */
	@Test
	public void testReplaceNotExists() {
		OptimizationPipeline.builder()
		                    .builderForStage(OptimizationPipeline.Stage.PreOptimization)
		                    .addLast("test", new DummyOptimizer())
		                    .replace("test2", "test3", new DummyOptimizer());
	}

	private void validate(final Iterable<Pair<String, PlanNodeOptimizer>> theExpected, final Iterable<Pair<String, PlanNodeOptimizer>> theResults) {
		Iterator<Pair<String, PlanNodeOptimizer>> aExpectedIter = theExpected.iterator();
		Iterator<Pair<String, PlanNodeOptimizer>> aResultsIter = theResults.iterator();
		
		// Checking sizes first ensures that the loop's calls to next on the results iterator
		// cannot run past its end.
		Assert.assertEquals("Results size does not match expected size", Iterables.size(theExpected), Iterables.size(theResults));
		
		while (aExpectedIter.hasNext()) {
			Pair<String, PlanNodeOptimizer> aExpected = aExpectedIter.next();
			Pair<String, PlanNodeOptimizer> aResult = aResultsIter.next();
			
			// DummyOptimizer does not override equals, so each position must hold the very same
			// optimizer instance that was added.
			Assert.assertEquals("Pipeline stage is not equal", aExpected, aResult);
		}
	}
	
	/**
	 * Returns the plan unchanged; the tests only need distinct instances to tell the passes apart.
	 */
	private final class DummyOptimizer implements PlanNodeOptimizer {
		@Override
		public boolean updatesVariableUsage() {
			return false;
		}
		
		@Override
		public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) {
			return theNode;
		}
	}
	
	
}
