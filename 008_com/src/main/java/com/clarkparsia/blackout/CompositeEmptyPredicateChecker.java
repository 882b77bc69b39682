package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A checker over several sources of data (the local indexes, the virtual graph mappings): a term is empty only where
 * every one of its checkers finds it empty.
 */
public final class CompositeEmptyPredicateChecker implements EmptyTermChecker {

	private final ImmutableList<EmptyTermChecker> mCheckers;

	private CompositeEmptyPredicateChecker(final ImmutableList<EmptyTermChecker> theCheckers) {
		mCheckers = theCheckers;
	}

	/**
	 * @param theCheckers the checkers, of which the null ones are left out
	 * @return a checker that combines the given ones; the single checker itself if only one is given, the dummy one
	 * if none is
	 */
	public static EmptyTermChecker ofNonNull(final EmptyTermChecker... theCheckers) {
		final ImmutableList<EmptyTermChecker> aCheckers = Arrays.stream(theCheckers)
		                                                        .filter(Objects::nonNull)
		                                                        .collect(ImmutableList.toImmutableList());
		if (aCheckers.isEmpty()) {
			return EmptyTermChecker.dummy();
		}
		else if (aCheckers.size() == 1) {
			return aCheckers.get(0);
		}
		return new CompositeEmptyPredicateChecker(aCheckers);
	}

	@Override
	public boolean isEmptyType(final String theType) {
		return mCheckers.stream().allMatch(theChecker -> theChecker.isEmptyType(theType));
	}

	@Override
	public boolean isEmptyProperty(final String theProperty) {
		return mCheckers.stream().allMatch(theChecker -> theChecker.isEmptyProperty(theProperty));
	}

	@Override
	public boolean isTrivial() {
		return mCheckers.stream().anyMatch(EmptyTermChecker::isTrivial);
	}

	@Override
	public EmptyTermChecker getView(final long[] theContexts) {
		return new CompositeEmptyPredicateChecker(mCheckers.stream()
		                                                   .map(theChecker -> theChecker.getView(theContexts))
		                                                   .collect(ImmutableList.toImmutableList()));
	}

	@Override
	public void close() {
		RuntimeException aError = null;
		for (EmptyTermChecker aChecker : mCheckers) {
			try {
				aChecker.close();
			}
			catch (RuntimeException e) {
				if (aError == null) {
					aError = e;
				}
				else {
					aError.addSuppressed(e);
				}
			}
		}
		if (aError != null) {
			throw aError;
		}
	}

	@Override
	public String toString() {
		return mCheckers.stream().map(Object::toString).collect(Collectors.joining(", ", "Composite(", ")"));
	}
}
