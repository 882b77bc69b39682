package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;

import java.io.IOException;

/**
 * <p>An implementation of a {@link ContextIndex} that delegates all local operations to an internal {@link IndexedCollection} and
 * caches the single context of the index, if there is one, for efficiency purposes.  It is initially instantiated with
 * the cached context marked as unknown.</p>
 *
 */
final class ContextIndexImpl
		extends AbstractNaryCountIndex<ContextCount>
		implements MutableContextIndex {

	/**
	 * -3 means not yet computed, -2 means no single context, anything else is the cached context.
	 */
	private long mContext;

	/**
	 * constructor.
	 *
	 * @param theData the internal data to delegate to.
	 */
	public ContextIndexImpl(final IndexedCollection<ContextCount> theData) {
        this(theData, -3L);
    }

    private ContextIndexImpl(final IndexedCollection<ContextCount> theData, final long theContext) {
        super(theData, IndexOrder.C, IndexUpdateFunctions.contextUpdate());
        mContext = theContext;
    }

    @Override
	public void clear() throws IndexException {
		super.clear();
		// An empty index has no single context, so the marker is set directly instead of
		// recomputed.
		mContext = -2;
    }

	@Override
	public MutableContextIndex copy() {
		// The cached value is carried over so the copy need not recompute it.
		return new ContextIndexImpl(mData.copy(), mContext);
	}

	@Override
	public IndexUpdater<ContextCount> update(Options theOptions) throws IOException {
		// all updates will invalidate the cached single context
		mContext = -3;

		return super.update(theOptions);
	}

	@Override
	public long getSingleContext() {
        if (mContext == -3L) {
            // Computed lazily: exactly one entry yields its context; zero or several entries yield
            // -2.
            mContext =  mData.size() == 1
                        ? CloseableIterator.first(mData.iterator()).get().getContext()
                        : -2L;
        }

	    return mContext;
    }
}
