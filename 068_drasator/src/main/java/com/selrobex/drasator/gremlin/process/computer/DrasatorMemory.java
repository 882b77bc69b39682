package com.selrobex.drasator.gremlin.process.computer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MemoryComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.MemoryHelper;
import org.apache.tinkerpop.gremlin.process.traversal.Operator;

/**
 * The {@link Memory} of a {@link DrasatorGraphComputer} job. Values written in a round (added by the workers while the
 * vertex program executes, or set in setup and terminate) are read only in the next one: each sub-round switch makes
 * the current values the readable ones and flips between the execute and the setup/terminate phases.
 */
final class DrasatorMemory implements Memory.Admin {

	private final Map<String, MemoryComputeKey> mComputeKeys = new ConcurrentHashMap<>();

	private Map<String, Object> mPrevious = new ConcurrentHashMap<>();

	private final Map<String, Object> mCurrent = new ConcurrentHashMap<>();

	private final AtomicInteger mIteration = new AtomicInteger(0);

	private final AtomicLong mRuntime = new AtomicLong(0);

	private volatile boolean mInExecute = false;

	DrasatorMemory(final VertexProgram<?> theVertexProgram, final Set<MapReduce> theMapReducers) {
		if (theVertexProgram != null) {
			for (MemoryComputeKey<?> aKey : theVertexProgram.getMemoryComputeKeys()) {
				mComputeKeys.put(aKey.getKey(), aKey);
			}
		}
		// a map reduce job's result is set (not reduced) under its memory key
		for (MapReduce<?, ?, ?, ?, ?> aMapReduce : theMapReducers) {
			mComputeKeys.put(aMapReduce.getMemoryKey(), MemoryComputeKey.of(aMapReduce.getMemoryKey(), Operator.assign, false, false));
		}
	}

	@Override
	public Set<String> keys() {
		// while executing, only broadcast keys can be read
		return mPrevious.keySet().stream()
		                .filter(aKey -> !mInExecute || mComputeKeys.get(aKey).isBroadcast())
		                .collect(Collectors.toSet());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <R> R get(final String theKey) throws IllegalArgumentException {
		final R aValue = (R) mPrevious.get(theKey);
		if (aValue == null || (mInExecute && !mComputeKeys.get(theKey).isBroadcast())) {
			throw Memory.Exceptions.memoryDoesNotExist(theKey);
		}
		return aValue;
	}

	@Override
	public void set(final String theKey, final Object theValue) {
		checkKeyValue(theKey, theValue);
		if (mInExecute) {
			throw Memory.Exceptions.memorySetOnlyDuringVertexProgramSetUpAndTerminate(theKey);
		}
		mCurrent.put(theKey, theValue);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void add(final String theKey, final Object theValue) {
		checkKeyValue(theKey, theValue);
		if (!mInExecute) {
			throw Memory.Exceptions.memoryAddOnlyDuringVertexProgramExecute(theKey);
		}
		mCurrent.compute(theKey, (aKey, aOld) -> aOld == null ? theValue : mComputeKeys.get(aKey).getReducer().apply(aOld, theValue));
	}

	@Override
	public int getIteration() {
		return mIteration.get();
	}

	@Override
	public void setIteration(final int theIteration) {
		mIteration.set(theIteration);
	}

	@Override
	public void incrIteration() {
		mIteration.incrementAndGet();
	}

	@Override
	public long getRuntime() {
		return mRuntime.get();
	}

	@Override
	public void setRuntime(final long theRuntime) {
		mRuntime.set(theRuntime);
	}

	/**
	 * Ends a sub-round: what was written becomes readable, and the phase flips between execute and setup/terminate.
	 */
	void completeSubRound() {
		mPrevious = new ConcurrentHashMap<>(mCurrent);
		mInExecute = !mInExecute;
	}

	/**
	 * Ends the job: the last iteration counted is the one that terminated, and transient keys are dropped.
	 */
	void complete() {
		mIteration.updateAndGet(aIteration -> Math.max(0, aIteration - 1));
		mInExecute = false;
		mPrevious = new ConcurrentHashMap<>(mCurrent);
		mComputeKeys.values().stream()
		            .filter(MemoryComputeKey::isTransient)
		            .forEach(aKey -> mPrevious.remove(aKey.getKey()));
	}

	private void checkKeyValue(final String theKey, final Object theValue) {
		if (!mComputeKeys.containsKey(theKey)) {
			throw GraphComputer.Exceptions.providedKeyIsNotAMemoryComputeKey(theKey);
		}
		MemoryHelper.validateValue(theValue);
	}

	@Override
	public String toString() {
		return "memory[size:" + keys().size() + "]";
	}
}
