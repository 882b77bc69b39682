/*
 * Runs a TinkerPop OLAP job over a DrasatorGraph. The builder methods record the vertex program,
 * the map-reduce jobs, the worker count, the filters and the result and persist modes, and submit
 * validates them once and hands compute to one background thread. compute sets up the memory and a
 * computer view, runs the vertex program round by round until terminate returns true, runs each
 * map-reduce job over the filtered vertices, then turns the view into the result graph. The fields
 * set by the builder methods are read by that background thread while the job runs.
 */
package com.selrobex.drasator.gremlin.process.computer;

import com.selrobex.drasator.gremlin.structure.DrasatorGraph;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.GraphFilter;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.DefaultComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.util.GraphComputerHelper;
import org.apache.tinkerpop.gremlin.process.computer.util.VertexProgramHelper;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalInterruptedException;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * The OLAP engine of a {@link DrasatorGraph}: runs a {@link VertexProgram} in rounds over the graph's vertices (in
 * parallel on a {@link DrasatorWorkerPool}, messages passed through a {@link DrasatorMessageBoard}, the computed
 * properties held in the graph's {@link DrasatorGraph.ComputerView}), then its {@link MapReduce} jobs, and persists the
 * results as the result graph and persist mode ask.
 */
public final class DrasatorGraphComputer implements GraphComputer {

	/**
	 * Static, so the thread-name counter is shared by all computer instances and each job thread
	 * gets the next number in the pattern.
	 */
	private static final BasicThreadFactory THREAD_FACTORY = new BasicThreadFactory.Builder().namingPattern("DrasatorGraphComputer-%d").build();

	private final DrasatorGraph mGraph;

	/**
	 * A set, so a MapReduce added twice, as judged by its equals and hashCode, runs once; submit
	 * also adds the vertex program's own map-reducers here.
	 */
	private final Set<MapReduce> mMapReducers = new HashSet<>();

	/**
	 * Holds the optional vertex and edge traversals; vertices() consults it each time it builds an
	 * iterator.
	 */
	private final GraphFilter mGraphFilter = new GraphFilter();

	private VertexProgram<?> mVertexProgram;

	private ResultGraph mResultGraph;

	private Persist mPersist;

	/**
	 * Defaults to the JVM's processor count; submit rejects values below 1 or above the feature
	 * maximum.
	 */
	private int mWorkers = Runtime.getRuntime().availableProcessors();

	private boolean mExecuted = false;

	public DrasatorGraphComputer(final DrasatorGraph theGraph) {
		mGraph = theGraph;
	}

	@Override
	public GraphComputer result(final ResultGraph theResultGraph) {
		mResultGraph = theResultGraph;
		return this;
	}

	@Override
	public GraphComputer persist(final Persist thePersist) {
		mPersist = thePersist;
		return this;
	}

	@Override
	public GraphComputer program(final VertexProgram theVertexProgram) {
		mVertexProgram = theVertexProgram;
		return this;
	}

	@Override
	public GraphComputer mapReduce(final MapReduce theMapReduce) {
		mMapReducers.add(theMapReduce);
		return this;
	}

	/**
	 * Only recorded here; the range is checked in submit.
	 */
	@Override
	public GraphComputer workers(final int theWorkers) {
		mWorkers = theWorkers;
		return this;
	}

	@Override
	public GraphComputer vertices(final Traversal<Vertex, Vertex> theVertexFilter) {
		mGraphFilter.setVertexFilter(theVertexFilter);
		return this;
	}

	/**
	 * The job's vertices see only the edges this filter keeps (TinkerPop's graph filter strategy sets one for the
	 * edges a traversal walks).
	 */
	@Override
	public GraphComputer edges(final Traversal<Vertex, Edge> theEdgeFilter) {
		mGraphFilter.setEdgeFilter(theEdgeFilter);
		return this;
	}

	@Override
	public Future<ComputerResult> submit() {
		if (mExecuted) {
			throw GraphComputer.Exceptions.computerHasAlreadyBeenSubmittedAVertexProgram();
		}
		// Set before the checks below, so a submit that fails validation still uses up this
		// computer, and a second call throws.
		mExecuted = true;

		if (mVertexProgram == null && mMapReducers.isEmpty()) {
			throw GraphComputer.Exceptions.computerHasNoVertexProgramNorMapReducers();
		}
		// The program is validated against this computer first, and then its own map-reducers join
		// any that were added through mapReduce.
		if (mVertexProgram != null) {
			GraphComputerHelper.validateProgramOnComputer(this, mVertexProgram);
			mMapReducers.addAll(mVertexProgram.getMapReducers());
		}

		// Fills in result and persist modes that were left unset, taking defaults from the vertex
		// program when there is one, so the combination check below has values even if the caller
		// set none.
		mResultGraph = GraphComputerHelper.getResultGraphState(Optional.ofNullable(mVertexProgram), Optional.ofNullable(mResultGraph));
		mPersist = GraphComputerHelper.getPersistState(Optional.ofNullable(mVertexProgram), Optional.ofNullable(mPersist));
		if (!features().supportsResultGraphPersistCombination(mResultGraph, mPersist)) {
			throw GraphComputer.Exceptions.resultGraphPersistCombinationNotSupported(mResultGraph, mPersist);
		}
		// For example, if the maximum were 8, workers(0) and workers(9) would both fail here,
		// while any value from 1 to 8 would pass.
		if (mWorkers < 1 || mWorkers > features().getMaxWorkers()) {
			throw GraphComputer.Exceptions.computerRequiresMoreWorkersThanSupported(mWorkers, features().getMaxWorkers());
		}

		// Each submit gets a new single-thread executor that runs the whole job off the caller's
		// thread; the returned Future yields the ComputerResult or the exception that compute
		// threw.
		final ExecutorService aComputer = Executors.newSingleThreadExecutor(THREAD_FACTORY);
		try {
			return aComputer.submit(this::compute);
		}
		finally {
			// the submitted job still runs; the thread ends with it
			aComputer.shutdown();
		}
	}

	private ComputerResult compute() throws Exception {
		final long aStart = System.currentTimeMillis();
		// The memory registers the program's keys plus one assign key per map-reduce job, so
		// mMapReducers must already be complete, as submit leaves it, before this runs.
		final DrasatorMemory aMemory = new DrasatorMemory(mVertexProgram, mMapReducers);
		// With no vertex program there are no compute keys, so the view holds no computed
		// properties.
		final Set<String> aComputeKeys = mVertexProgram == null
		                                 ? Collections.emptySet()
		                                 : VertexProgramHelper.vertexComputeKeysAsSet(mVertexProgram.getVertexComputeKeys());
		final DrasatorGraph.ComputerView aView = mGraph.newComputerView(aComputeKeys);
		// With a single worker, every pool run below is asked to run sequentially.
		final boolean isParallel = mWorkers > 1;

		// The pool is closed by try-with-resources whether the job ends or fails.
		try (DrasatorWorkerPool aPool = DrasatorWorkerPool.newWorkerPoolWithSize(mWorkers)) {
			if (mVertexProgram != null) {
				final DrasatorMessageBoard<Object> aMessageBoard = new DrasatorMessageBoard<>();
				// Setup writes memory in the setup and terminate phase; the sub-round switch after
				// it makes those values readable and moves memory into the execute phase for the
				// first round.
				mVertexProgram.setup(aMemory);
				aMemory.completeSubRound();
				aPool.setVertexProgram(mVertexProgram);

				while (true) {
					// Checked at the start of each round, so an interrupt, such as one from
					// cancelling the Future with interruption, is noticed here and ends the job.
					if (Thread.interrupted()) {
						throw new TraversalInterruptedException();
					}
					aPool.runVertexProgram(vertices(), aMemory, aMessageBoard, null, isParallel);
					// After the workers finish a round, the message board and the memory move on
					// together, so the values added during execute are what terminate reads.
					aMessageBoard.completeIteration();
					aMemory.completeSubRound();

					final boolean isDone = mVertexProgram.terminate(aMemory);
					// The count is raised even for the final round, and DrasatorMemory.complete
					// takes one back: a program that stops after its first round goes 0 to 1 here
					// and reports 0, and one that runs two rounds reports 1.
					aMemory.incrIteration();
					if (isDone) {
						break;
					}
					// what terminate set is read in the next round, which executes again
					aMemory.completeSubRound();
				}
			}

			// Runs after the vertex program in the set's iteration order, which HashSet does not
			// fix; each job writes its result to memory under its own key.
			for (MapReduce aMapReduce : mMapReducers) {
				runMapReduce(aPool, aMapReduce, aMemory, isParallel);
			}

			// The runtime covers the vertex rounds and the map-reduce jobs, but not the
			// result-graph processing below.
			aMemory.setRuntime(System.currentTimeMillis() - aStart);
			aMemory.complete();

			// The view builds the graph to return from the result and persist modes settled in
			// submit.
			final Graph aResult = aView.processResultGraphPersist(mResultGraph, mPersist);
			return new DefaultComputerResult(aResult, aMemory.asImmutable());
		}
		finally {
			// Runs on success and on failure, so the graph's computer view is dropped even when a
			// round throws.
			mGraph.dropComputerView();
		}
	}

	/**
	 * Whether the job has a reduce stage decides how the emitter stores output: grouped by key
	 * when reducing, and as a flat list otherwise. The map phase walks the same filtered vertices
	 * as the vertex program. complete then finishes the emitter, and only after that is the output
	 * reduced or handed straight to memory.
	 */
	@SuppressWarnings("unchecked")
	private void runMapReduce(final DrasatorWorkerPool thePool, final MapReduce theMapReduce, final DrasatorMemory theMemory, final boolean isParallel) {
		final boolean isReducing = theMapReduce.doStage(MapReduce.Stage.REDUCE);
		final DrasatorMapEmitter<Object, Object> aMapEmitter = new DrasatorMapEmitter<>(isReducing);

		thePool.setMapReduce(theMapReduce);
		thePool.runMap(vertices(), aMapEmitter, null, isParallel);
		// Must run before the output is read, because for a map-only job with a map key sort this
		// is where the emitted pairs are put in key order.
		aMapEmitter.complete(theMapReduce);

		if (isReducing) {
			final DrasatorReduceEmitter<Object, Object> aReduceEmitter = new DrasatorReduceEmitter<>();
			// Each reduce call gets one key together with all the values the map stage emitted for
			// it.
			thePool.runReduce(aMapEmitter.reduceEntries(), aReduceEmitter, null, isParallel);
			aReduceEmitter.complete(theMapReduce);
			theMapReduce.addResultToMemory(theMemory, aReduceEmitter.reduceKeyValues());
		}
		else {
			theMapReduce.addResultToMemory(theMemory, aMapEmitter.mapKeyValues());
		}
	}

	/**
	 * The graph's vertices that pass the vertex filter, if one is set, with only the edges the edge filter keeps.
	 */
	private Iterator<Vertex> vertices() {
		// Starts again from the graph's vertices on every call, so each vertex-program round and
		// each map-reduce job walks the graph afresh.
		Iterator<Vertex> aVertices = mGraph.vertices();
		if (mGraphFilter.hasVertexFilter()) {
			// Vertices that the vertex filter rejects are skipped lazily as the iterator is
			// consumed.
			aVertices = Iterators.filter(aVertices, mGraphFilter::legalVertex);
		}
		if (mGraphFilter.hasEdgeFilter()) {
			// Each kept vertex is wrapped so that its edges pass through the edge filter; with no
			// edge filter, the graph's own vertices are returned unwrapped.
			aVertices = Iterators.transform(aVertices, aVertex -> new FilteredVertex(aVertex, mGraphFilter));
		}
		return aVertices;
	}

	@Override
	public String toString() {
		return "drasatorgraphcomputer[" + mGraph + "]";
	}
}
