package com.selrobex.barc.rdf.query;

import com.selrobex.barc.Converters;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.StreamIteration;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.query.BindingSetIteration;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;

/**
 *  Lazy evaluation of a set of solutions
 */
public final class StreamingBindingSetIteration extends StreamIteration<BindingSet, QueryEvaluationException>
		implements BindingSetIteration<QueryEvaluationException> {
	/** the set of bindings for this iteration */
	private List<String> mBindings = null;
	/** a list used to cache binding sets */
	private final Queue<BindingSet> mCachedBindings = Lists.newLinkedList();
	/** A lookup dictionary used in compressed variable bindings */
	private Map<Integer, String> mDict = Maps.newHashMap();
	
	/**
	 * The binding names are read from the stream the first time they are needed. Converting any
	 * tuple depends on them.
	 */
	public StreamingBindingSetIteration(MessageStream theStream) {
		super(theStream);
	}

	@Override
	protected BindingSet computeNext() throws QueryEvaluationException {
		try {
			// The header has to be read before any tuple can be turned into a BindingSet.
			if (mBindings == null) {
				setBindingsFromStream();
			}

			if (!mCachedBindings.isEmpty()) {
				return mCachedBindings.remove();
			}

			MessageLite aMsg = mStream.take();

			if (aMsg == null) {
				return endOfData();
			}

			queueBindingSets(aMsg);

			// If a message yields no binding sets, the iteration ends, even if more messages
			// follow.
			return mCachedBindings.isEmpty() ? endOfData() : mCachedBindings.remove();
		}
		catch (Exception e) {
			// A QueryEvaluationException is rethrown as it is, and any other exception is wrapped
			// in one.
			Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);

			throw new QueryEvaluationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws QueryEvaluationException {
		super.close();

		mDict.clear();
		mCachedBindings.clear();
	}


	/**
	 * Return the names of the bindings for this iteration.  If necessary,
	 * the bindings will be pulled off the stream (which may start reading
	 * in the query).
	 *
	 * @return a list of the binding names (i.e. variables)
	 */
	@Override
	public List<String> getBindingNames() {
		// If reading fails here, an empty list is returned but not kept. computeNext will then
		// try to read the header again and report the error.
		if (mBindings == null) {
			try {
				setBindingsFromStream();
			} catch (Exception e) {
				return Collections.emptyList();
			}
		}

		return mBindings;
	}

	private void setBindingsFromStream() throws Exception {
		List<BARC.LiteBindingSet> aLocalBindings = null;
		List<BARC.CompressedBindingSet> aLocalCompressedBindings = null;
		// Entries read here are only used for the tuples buffered in this call. mDict itself is
		// not updated.
		Map<Integer, String> aDict = Maps.newHashMap(mDict);

		// Reads until a SelectResult arrives. Tuples that come before it are held and converted
		// afterwards, and other message types are skipped.
		while(mBindings == null) {
				MessageLite aObj = mStream.take();

				// If the stream ends before the header, the result is an empty list of names, not
				// an exception.
				if (aObj == null) {
					mBindings = Collections.emptyList();
					break;
				}

				if (aObj instanceof BARC.SelectResult) {
					mBindings = ImmutableList.copyOf(((BARC.SelectResult) aObj).getVariablesList());
				}
				else if (aObj instanceof BARC.Tuples) {
					List<BARC.LiteBindingSet> aList = ((BARC.Tuples)aObj).getBindingSetsList();

					if (aLocalBindings == null) {
						aLocalBindings = Lists.newArrayListWithExpectedSize(aList.size());
					}
					aLocalBindings.addAll(aList);
				}
				else if (aObj instanceof BARC.Dictionary) {
					aDict.putAll(Cores.toIntStringMap(((BARC.Dictionary)aObj).getMappingsList()));
				}
				else if (aObj instanceof BARC.CompressedTuples) {
					List<BARC.CompressedBindingSet> aList = ((BARC.CompressedTuples)aObj).getBindingSetsList();

					if (aLocalCompressedBindings == null) {
						aLocalCompressedBindings = Lists.newArrayListWithExpectedSize(aList.size());
					}
					aLocalCompressedBindings.addAll(aList);
				}
			}

		if (mBindings == null) {
			throw new QueryEvaluationException("Could not get bindings");
		}

		// Plain tuples are queued ahead of compressed ones, whatever order they arrived in.
		if (aLocalBindings != null) {
			Iterables.addAll(mCachedBindings,
			                 Iterables.transform(aLocalBindings, Converters.ToSesame.toBindingSetFunction(mBindings)));
		}
		if (aLocalCompressedBindings != null) {
			Iterables.addAll(mCachedBindings,
			                 Iterables.transform(aLocalCompressedBindings,
			                                     Converters.ToSesame.toBindingSetFunction(mBindings, aDict)));
		}
	}

	/***
	 * Buffer the bindings from incoming messages
	 *
	 * @param theMsg    message, expected to be {@link BARC.Tuples}, {@link BARC.Dictionary} or {@link BARC.CompressedTuples}
	 * @throws QueryEvaluationException  thrown if the next message cannot be read or the message type is not supported
	 */
	private void queueBindingSets(MessageLite theMsg) throws QueryEvaluationException {
		if (theMsg instanceof BARC.Tuples) {
			Iterables.addAll(mCachedBindings,
			                 Iterables.transform(((BARC.Tuples) theMsg).getBindingSetsList(),
			                           Converters.ToSesame.toBindingSetFunction(mBindings)));
		}
		else if (theMsg instanceof BARC.Dictionary) {
			// Each Dictionary replaces the previous one, and the message after it is read at once.
			// If the stream has ended, null reaches the exception below.
			mDict = Cores.toIntStringMap(((BARC.Dictionary) theMsg).getMappingsList());

			try {
				queueBindingSets(mStream.take());
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);

				throw new QueryEvaluationException(e);
			}
		}
		else if (theMsg instanceof BARC.CompressedTuples) {
			Iterables.addAll(mCachedBindings,
			                 Iterables.transform(((BARC.CompressedTuples) theMsg).getBindingSetsList(),
			                                     Converters.ToSesame.toBindingSetFunction(mBindings, mDict)));
		}
		else {
			// A second SelectResult also ends up here.
			throw new QueryEvaluationException("Unknown or unsupported message type");
		}
	}

}
