package com.selrobex.common.util.concurrent;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides a way of executing collection of {@link Callable}.  The execution
 * strategies are provided by implementations.
 */
public abstract class ExecutionGroup {

	/**
	 * Add the task to the group.
	 *
	 * @param theTask
	 */
	public ExecutionGroup add(final Callable<?> theTask) {
		performAdd(theTask);

		return this;
	}

	/**
	 * Add all of the tasks in the iterator to the group.
	 *
	 * @param theTasks
	 */
	public ExecutionGroup addAll(final Iterator<Callable<?>> theTasks) {
		while (theTasks.hasNext()) {
			performAdd(theTasks.next());
		}

		return this;
	}

	/**
	 * Add all of the tasks in the iterable to the group.
	 * @param theTasks
	 */
	public ExecutionGroup addAll(final Iterable<Callable<?>> theTasks) {
		for (Callable<?> aTask : theTasks) {
			performAdd(aTask);
		}

		return this;
	}

	protected abstract void performAdd(final Callable<?> theTask);

	/**
	 * Execute all of the tasks and wait for them to finish.
	 *
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	public abstract void executeAndWait() throws ExecutionException, InterruptedException;

	/**
	 * Execute all of the tasks and return a collection of futures.
	 *
	 * @return
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	public abstract Iterable<Future<?>> execute() throws ExecutionException, InterruptedException;

	/**
	 * Retrieves whether or not this group is currently executing.
	 *
	 * @return
	 */
	public abstract boolean isExecuting();

	/**
	 * Create an asynchronous / concurrent execution group.
	 *
	 * @param theExecutorService
	 * @return
	 */
	public static ExecutionGroup concurrent(final ExecutorService theExecutorService) {
		return new ExecutionGroup() {
			private final BlockingQueue<Future<?>> mFutures = new LinkedBlockingQueue<Future<?>>();

			@Override
			public Iterable<Future<?>> execute() {
				// Returns the live queue. executeAndWait drains it, so futures already waited on
				// no longer appear.
				return mFutures;
			}

			@Override
			public void executeAndWait() throws ExecutionException, InterruptedException {
				// The first failure is kept and later ones are attached to it as suppressed
				// exceptions. Every queued future is still waited on before anything is thrown,
				// including futures added while waiting.
				AtomicReference<Exception> aException = new AtomicReference<>();
				while (true) {
					final Future<?> aFuture = mFutures.poll();

					if (aFuture == null) {
						Exception err = aException.get();

						// Checked exceptions other than ExecutionException and
						// InterruptedException are wrapped in RuntimeException.
						if (err != null) {
							Throwables.throwIfInstanceOf(err, ExecutionException.class);
							Throwables.throwIfInstanceOf(err, InterruptedException.class);
							Throwables.throwIfUnchecked(err);

							throw new RuntimeException(err);
						}
						return;
					}

					try {
						aFuture.get();
					}
					catch (InterruptedException ie) {
						// On interrupt, every outstanding future is cancelled. Waiting on them
						// afterwards throws CancellationException, which is recorded as
						// suppressed, so the loop ends quickly and the first recorded failure is
						// thrown.
						aFuture.cancel(true);

						mFutures.forEach(f -> f.cancel(true));

						addSuppressed(aException, ie);
					} catch (Exception e) {
						addSuppressed(aException, e);
					}
				}
			}

			private void addSuppressed(AtomicReference<Exception> theBase, Exception theNext) {
				if (!theBase.compareAndSet(null, theNext)) {
					theBase.get().addSuppressed(theNext);
				}
			}

			@Override
			protected void performAdd(final Callable<?> theTask) {
				// The task starts on the executor as soon as it is added; executeAndWait only
				// waits for it.
				mFutures.add(theExecutorService.submit(theTask));
			}

			@Override
			public boolean isExecuting() {
				// True until executeAndWait has drained the queue, whether or not the tasks have
				// actually finished.
				return !mFutures.isEmpty();
			}
		};
	}

	/**
	 * Create a synchronous / sequential execution group.
	 *
	 * @return
	 */
	public static ExecutionGroup sequential() {
		return new ExecutionGroup() {
			private final BlockingQueue<Callable<?>> mTasks = new LinkedBlockingQueue<Callable<?>>();

			@Override
			public Iterable<Future<?>> execute() {
				// The queued tasks are run on the calling thread, in the order they were added,
				// and removed from the queue; the returned futures are already complete.
				List<Future<?>> aFutures = Lists.newArrayList();

				Callable<?> aTask;
				while ((aTask = mTasks.poll()) != null) {
					FutureTask<?> aFuture = new FutureTask<>(aTask);
					aFuture.run();
					aFutures.add(aFuture);
				}

				return aFutures;
			}

			@Override
			public void executeAndWait() throws ExecutionException, InterruptedException {
				// Only the last failure survives; an earlier one is overwritten by any later
				// failure.
				Exception aException = null;
				while (true) {
					try {
						while (true) {
							Callable<?> aTask = mTasks.poll();

							if (aTask == null) {
								break;
							}

							// Tasks run on the calling thread, in the order they were added, and
							// each is removed before it runs.
							aTask.call();
						}
					}
					catch (Exception e) {
						// remember the failure and carry on with the remaining tasks
						aException = e;
						continue;
					}

					// Checked exceptions other than ExecutionException and InterruptedException
					// are wrapped in RuntimeException.
					if (aException != null) {
						Throwables.throwIfInstanceOf(aException, ExecutionException.class);
						Throwables.throwIfInstanceOf(aException, InterruptedException.class);
						Throwables.throwIfInstanceOf(aException, RuntimeException.class);

						throw new RuntimeException(aException);
					}
					return;
				}
			}

			@Override
			protected void performAdd(final Callable<?> theTask) {
				mTasks.add(theTask);
			}

			@Override
			public boolean isExecuting() {
				return !mTasks.isEmpty();
			}
		};
	}
}
