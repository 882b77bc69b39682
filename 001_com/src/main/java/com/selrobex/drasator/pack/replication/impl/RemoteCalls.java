package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.RemoteEndpoint;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

public class RemoteCalls {
	private RemoteCalls() {
		throw new AssertionError();
	}

	/**
	 * Adapter for calls with no result. Each call returns null, so the result map stays empty and
	 * only failures and timeouts are recorded.
	 */
	public static <E extends RemoteEndpoint> MultiNodeExecutionResult<Void> execute(final Collection<E> theEndpoints, final Consumer<E> theCallProto, final long theTime) throws DrasatorException {
		return execute(theEndpoints, (theNode) -> {
			theCallProto.accept(theNode);
			return null;
		}, theTime);
	}

	/**
	 * Remote Call the execute call on the given endpoints.
	 *
	 * @param theEndpoints the endpoints
	 * @param theCallProto the call proto
	 * @param theTime	  time
	 * @param <T>		  return type
	 * @param <E>		  type argument
	 *
	 * @return the multi node execution result
	 *
	 * @throws DrasatorException
	 */
	public static <T, E extends RemoteEndpoint> MultiNodeExecutionResult<T> execute(final Collection<E> theEndpoints, final Function<E, T> theCallProto, final long theTime) throws DrasatorException {
		// The caller's subject is captured here because Shiro binds subjects per thread, and the
		// executor threads running the calls would not otherwise have it.
		Subject aSubject = SecurityUtils.getSubject();

		// Collections2.transform gives a lazy view, so a new SecureExecute is built each time
		// invokeAll iterates it.
		Collection<Callable<T>> aCalls = Collections2.transform(theEndpoints, theEndpoint -> new SecureExecute<>(theEndpoint, theCallProto, aSubject));

		ImmutableMap.Builder<String, T> aResults = ImmutableMap.builder();
		ImmutableMap.Builder<String, Exception> aExceptions = ImmutableMap.builder();

		try {
			// invokeAll returns futures in the iteration order of aCalls, which follows
			// theEndpoints, so index i pairs each future with its endpoint. Tasks not done within
			// theTime milliseconds are cancelled.
			List<Future<T>> aFutures = DrasatorExecutor.get().invokeAll(aCalls, theTime, TimeUnit.MILLISECONDS);

			int i = 0;

			for (E aEndpoint : theEndpoints) {
				String aNodeId = aEndpoint.getNodeId();
				Future<T> aFuture = aFutures.get(i++);

				// A cancelled future means the call ran past theTime.
				if (aFuture.isCancelled()) {
					aExceptions.put(aNodeId, new TimeoutException());
				}
                 else {
    				try {
    					T aResult = aFuture.get();

    					// ImmutableMap.Builder rejects null values, so null results are left out.
    					// Repeated node ids make build() throw.
    					if (aResult != null) {
    						aResults.put(aNodeId, aResult);
    					}
    				}
                     catch (ExecutionException e) {
    					aExceptions.put(aNodeId, Throwables.getRootCause(e) instanceof Exception ? (Exception) Throwables.getRootCause(e) : e);
    				}
				}
			}
		}
		 catch (InterruptedException e) {
			throw new DrasatorException(e);
		}

		return new MultiNodeExecutionResult<>(aExceptions.build(), aResults.build());
	}

	/**
	 * A simple callable that wraps a function so that the subject can be set when making a remote call. The local
	 * subject should have the proper authentication tokens in its principal to remotely execute.
	 *
	 */
	private static class SecureExecute<RemoteEndpoint, T> implements Callable<T> {
		private final Function<RemoteEndpoint, T> mCallable;

		private final RemoteEndpoint mEndpoint;

		private final Subject mSubject;

		private SecureExecute(final RemoteEndpoint theKernel, final Function<RemoteEndpoint, T> theCallable, final Subject theSubject) {
			mCallable = theCallable;
			mEndpoint = theKernel;
			mSubject = theSubject;
		}

		@Override
		public T call() throws Exception {

			// Unbinding in finally keeps a pooled thread from carrying this subject into its next
			// task.
			ThreadContext.bind(mSubject);
			try {
				return mCallable.apply(mEndpoint);
			}
			finally {
				ThreadContext.unbindSubject();
			}

		}

	}

}
