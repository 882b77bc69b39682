package com.selrobex.drasator.gremlin.process.computer;

import com.selrobex.common.base.ProgressMonitor;
import com.google.common.base.Throwables;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.ComputerGraph;
import org.apache.tinkerpop.gremlin.process.computer.util.MapReducePool;
import org.apache.tinkerpop.gremlin.process.computer.util.VertexProgramPool;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * The class contains the logic to manage the thread pools required for executing the {@link VertexProgram}
 * and the {@link MapReduce} jobs.
 *
 */
public final class DrasatorWorkerPool implements AutoCloseable {

	/**
	 * Shared by every pool, so thread numbers keep counting up across pools.
	 */
	private static final BasicThreadFactory threadFactoryWorker =
		new BasicThreadFactory.Builder().namingPattern("DrasatorGraphComputer-Worker-%d").build();

	private final int mNumberOfWorkers;

	private ExecutorService mWorkerPool;

	private VertexProgramPool mVertexProgramPool;

	private MapReducePool mMapReducePool;

	private DrasatorWorkerPool(final int theNumberOfWorkers) {
		mNumberOfWorkers = theNumberOfWorkers;
		mWorkerPool = Executors.newFixedThreadPool(mNumberOfWorkers, threadFactoryWorker);
	}

	/**
	 * Set the {@link VertexProgram}.
	 *
	 * @param vertexProgram the {@link VertexProgram} to execute
	 */
	public void setVertexProgram(final VertexProgram vertexProgram) {
		// The instance pool is sized to the worker count. runVertexProgram takes from it, so this
		// has to be called first.
		mVertexProgramPool = new VertexProgramPool(vertexProgram, mNumberOfWorkers);
	}

	/**
	 * Set the {@link MapReduce}.
	 *
	 * @param mapReduce the {@link MapReduce} to execute
	 */
	public void setMapReduce(final MapReduce mapReduce) {
		// runMap and runReduce take instances from this pool, so it has to be set before either
		// runs.
		mMapReducePool = new MapReducePool(mapReduce, mNumberOfWorkers);
	}
	private Callable<Void> executableVertexProgram(Consumer<VertexProgram> worker) {
		return () -> {
				// Each task borrows an instance from the pool for one element and returns it when
				// the worker finishes.
				final VertexProgram vp = mVertexProgramPool.take();
				try {
					worker.accept(vp);
				} finally {
					mVertexProgramPool.offer(vp);
				}
				return null;
		};
	}

	public long runVertexProgram(final Iterator<Vertex> theVertices,
								 final Memory.Admin theMemory,
								 final DrasatorMessageBoard<?> theMessageBoard,
								 final ProgressMonitor theProgressMonitor,
								 boolean isParallel) {

		// One callable per vertex. Each gets a fresh messenger bound to that vertex, and
		// workerIterationEnd runs even when execute throws.
		final Function<Vertex, Callable<Void>> aCallProducer = (aVertex) -> executableVertexProgram((aVertexProgramInstance) -> {
				final DrasatorMessenger<?> aMessenger = new DrasatorMessenger<>(aVertex, theMessageBoard);

				aVertexProgramInstance.workerIterationStart(theMemory.asImmutable());

				try {
					aVertexProgramInstance.execute(ComputerGraph.vertexProgram(aVertex, aVertexProgramInstance), aMessenger, theMemory);
				} finally {
					aVertexProgramInstance.workerIterationEnd(theMemory.asImmutable());
				}
			});

		return isParallel ? runParallelAndWait(theVertices, aCallProducer, mWorkerPool, theProgressMonitor)
		                  : runSequentialAndWait(theVertices, aCallProducer, mWorkerPool, theProgressMonitor);
	}

	private Callable<Void> executableMapReduce(Consumer<MapReduce> worker) {
		return () -> {
			final MapReduce mr = mMapReducePool.take();
			try {
				worker.accept(mr);
			} finally {
				mMapReducePool.offer(mr);
			}
			return null;
		};
	}

	public long runMap(final Iterator<Vertex> theVertices,
					   final MapReduce.MapEmitter<?, ?> theMapEmitter,
					   final ProgressMonitor theProgressMonitor,
					   final boolean isParallel) {

		final Function<Vertex, Callable<Void>> aCallProducer = (aVertex) -> executableMapReduce(aWorkerMapReduce -> {
			aWorkerMapReduce.workerStart(MapReduce.Stage.MAP);
			try {
				aWorkerMapReduce.map(ComputerGraph.mapReduce(aVertex), theMapEmitter);
			} finally {
				aWorkerMapReduce.workerEnd(MapReduce.Stage.MAP);
			}
		});

		return isParallel ? runParallelAndWait(theVertices, aCallProducer, mWorkerPool, theProgressMonitor)
		                  : runSequentialAndWait(theVertices, aCallProducer, mWorkerPool, theProgressMonitor);
	}


	public long runReduce(final Iterator<Map.Entry<?, Queue<?>>> theVertices,
	                      final MapReduce.ReduceEmitter<?, ?> aReduceEmitter,
	                      final ProgressMonitor theProgressMonitor,
						  final boolean isParallel) {

		// Each entry is one reduce key with its queued values.
		final Function<Map.Entry<?, Queue<?>>, Callable<Void>> aCallProducer = (anEntry) -> executableMapReduce(aWorkerReduce -> {
			aWorkerReduce.workerStart(MapReduce.Stage.REDUCE);
			try {
				aWorkerReduce.reduce(anEntry.getKey(), anEntry.getValue().iterator(), aReduceEmitter);
			} finally {
				aWorkerReduce.workerEnd(MapReduce.Stage.REDUCE);
			}
		});

		return isParallel ? runParallelAndWait(theVertices, aCallProducer, mWorkerPool, theProgressMonitor)
		                  : runSequentialAndWait(theVertices, aCallProducer, mWorkerPool, theProgressMonitor);
	}


	/**
	 * Execute the workers in sequence and wait to complete.
	 *
	 * @param theElems the {@link Iterator} of objects to process.
	 * @param theCallProducer the {@link Function} responsible of producing the {@link Callable}
	 * @param theExecutor the {@link Executor} responsible for processing the objects.
	 */
	public static <E> long runSequentialAndWait(final Iterator<E> theElems,
										        final Function<E, Callable<Void>> theCallProducer,
										        final Executor theExecutor,
										        final ProgressMonitor theProgress) {

		final CompletionService<Void> aCompletionServ = new ExecutorCompletionService<>(theExecutor);
		final AtomicLong aProcVertices = new AtomicLong(0);

		// A single task walks all elements in iterator order on one pool thread. The calling
		// thread only waits for it.
		aCompletionServ.submit(() -> {
			while (theElems.hasNext()) {
				final E anElement = theElems.next();

				// A null element ends processing early, and later elements are not read.
				if (anElement == null)
					break;

				final Callable<Void> aExecProgram = theCallProducer.apply(anElement);
				aExecProgram.call();

				if (null != theProgress) {
					theProgress.increment(1);
				}
				// Counted only after the element's callable returns. A failing element is not
				// counted and ends the loop.
				aProcVertices.incrementAndGet();
			}

			return null;
		});

	   // The call will block until the task is finished.
		try {
			aCompletionServ.take().get();
		} catch (InterruptedException | ExecutionException e) {
			// Always throws. The checked exception is rethrown wrapped in a RuntimeException.
			Throwables.propagate(e);
		}

		return aProcVertices.get();
	}

	/**
	 * Execute the workers in parallel and wait to complete.
	 *
	 * @param theElems the {@link Iterator} of objects to process.
	 * @param theCallProducer the {@link Function} responsible of producing the {@link Callable}
	 * @param theExecutor the {@link Executor} responsible for processing the objects.
	 */
	public static <E> long runParallelAndWait(final Iterator<E> theElems,
									          final Function<E, Callable<Void>> theCallProducer,
									          final Executor theExecutor, final ProgressMonitor theProgress) {

		final CompletionService<Void> aCompletionServ = new ExecutorCompletionService<>(theExecutor);

		// All elements are submitted before any result is awaited, so the iterator is drained on
		// the calling thread first.
		int aProcessingJobs = 0;

		while (theElems.hasNext()) {
			final E anElement = theElems.next();

			if (anElement == null)
				break;

			final Callable<Void> aExecProgram = theCallProducer.apply(anElement);

			aCompletionServ.submit(aExecProgram);

			aProcessingJobs += 1;
		}

		// Each submitted task runs on the executor; take() blocks until
		// the next task is done.
		long doneJobs = 0;

		try {
			while (doneJobs < aProcessingJobs) {
				// Results arrive in completion order, and progress counts finished jobs, not
				// submitted ones. On the first failure the exception propagates while the
				// remaining submitted jobs keep running on the pool.
				aCompletionServ.take().get();

				doneJobs++;

				if (null != theProgress) {
					theProgress.increment(1);
				}
			}
		} catch (InterruptedException | ExecutionException e) {
			Throwables.propagate(e);
		}

		// Equals the number submitted when no job fails.
		return doneJobs;
	}

	/**
	 * Shutdown the thread pool.
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		// Lets already submitted tasks finish but accepts no new ones. It does not wait for them.
		mWorkerPool.shutdown();
	}

	/**
	 * Create a new worker pool.
	 *
	 * @return a new worker pool initialized with the available number of cores in the machine.
	 */
	public static DrasatorWorkerPool newWorkerPool() {
		return new DrasatorWorkerPool(Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Create a new worker pool.
	 *
	 * @param theSize the size of the pool.
	 *
	 * @return a new worker pool initialized with the desired size.
	 */
    public static DrasatorWorkerPool newWorkerPoolWithSize(final int theSize) {
	    // newFixedThreadPool rejects a size of zero or less with IllegalArgumentException.
	    return new DrasatorWorkerPool(theSize);
    }
}
