package com.selrobex.common.primitives;

/**
 * A {@link LongIterator} over resources that must be given back by calling {@link #close()}.
 */
public interface CloseableLongIterator extends LongIterator, AutoCloseable {

	@Override
	void close();

	/**
	 * The iterator as a closeable one; closing it closes the given one if that is
	 * {@link AutoCloseable}
	 */
	static CloseableLongIterator of(final LongIterator theIterator) {
		if (theIterator instanceof CloseableLongIterator) {
			return (CloseableLongIterator) theIterator;
		}
		return new CloseableLongIterator() {
			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public long next() {
				return theIterator.next();
			}

			@Override
			public void close() {
				if (theIterator instanceof AutoCloseable) {
					try {
						((AutoCloseable) theIterator).close();
					}
					catch (RuntimeException e) {
						throw e;
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
	}
}
