package com.selrobex.drasator.index;

final class ContextIndexImpl extends AbstractNaryCountIndex<ContextCount> implements MutableContextIndex {

	/**
	 * Caches the single context. UNKNOWN means it must be recomputed on the next read.
	 */
	private long mContext;

	public ContextIndexImpl(final IndexedCollection<ContextCount> theData) {
		this(theData, ID.UNKNOWN);
	}

	private ContextIndexImpl(final IndexedCollection<ContextCount> theData, final long theContext) {
		super(theData, IndexOrder.C, ContextCounts.update());
		mContext = theContext;
	}

	@Override
	public void clear() throws IndexException {
		super.clear();
		// An empty index holds no single context, so ANY_CONTEXT is set directly instead of
		// UNKNOWN.
		mContext = ID.ANY_CONTEXT;
	}

	@Override
	public MutableContextIndex copy() {
		return new ContextIndexImpl(mData.copy(), mContext);
	}

	@Override
	public IndexUpdater<ContextCount> update() {
		/*
		 When performing an update, the context is set unknown so that it is
		 recalculated the next time it is requested
		 */
		mContext = ID.UNKNOWN;
		return super.update();
	}

	@Override
	public long getSingleContext() {
		// One entry gives its context. Zero or several entries give ANY_CONTEXT.
		if (mContext == ID.UNKNOWN) {
			// the context is not known, so calculate it now
			mContext = mData.size() == 1
			           ? mData.iterator().next().getContext()
			           : ID.ANY_CONTEXT;

		}

		return mContext;
	}
}
