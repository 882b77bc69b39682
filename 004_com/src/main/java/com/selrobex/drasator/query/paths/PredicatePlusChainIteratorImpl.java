package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongArrayDeque;
import com.carrotsearch.hppc.LongDeque;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;

import java.util.NoSuchElementException;

/**
 * <p>
 * A general iterator for multi-step paths combining the basic edge iterator along with a 
 * server specific method for overriding the properties on which the basic iterator
 * is based.  </p>
 * @param <P> the provider of start nodes and adjacent nodes
 */
public class PredicatePlusChainIteratorImpl<P extends PathStartIteratorProvider> 
        implements ReachableNodeIterator, ContextAware {

    /**
     * Path base iterator (eg single-step starting and ending lists)
     */
    final P mStartNodeIterator;
    
    /**
     * Iterator over end nodes for particular start node
     */
    private CloseableLongIterator mCurrentEndIterator = LongIterators.emptyIterator();

    /**
     * current state
     */
    protected State mState;

    /**
     * current start node for adjacent nodes
     */
    long mCurrentStart = Long.MIN_VALUE;

    /**
     * most recently calculated next
     */
    protected long mNext;
    
    /**
     * set of nodes to be visited (ie nodes that have
     * been computed as adjacents for an earlier node)
     */
    private final LongDeque mFrontier;
    
    /**
     * set of nodes already visited 
     */
    private final LongSet mSeenNodes;

    /**
     * State
     */
    protected enum State {

        Init,
        Ready,
        NextStart,
        NextEnd,
        NextIterator,
        Done
    }

    /**
     * predicate basic iterator
     * @param theStartNodeIteration the provider of start nodes
     */
    public PredicatePlusChainIteratorImpl(final P theStartNodeIteration) {
        mStartNodeIterator = theStartNodeIteration;
        mFrontier = new LongArrayDeque();
        mSeenNodes = new LongHashSet();
        mState = State.Init;
    }

    @Override
    public long getCurrentContext() {
    	return mStartNodeIterator.getCurrentContext();
    }
    
    @Override
    public long getCurrentStart() {
    	return mCurrentStart;
    }
    
    @Override
    public boolean hasNext() {
        // Loops until a result is cached (Ready) or the starts run out (Done). Init and NextStart
        // pick a start, NextIterator pops the frontier and opens its adjacency iterator, and
        // NextEnd scans that iterator for an unseen node. Repeated calls without next() stay Ready
        // and keep returning true.
        while (true) {
            switch (mState) {
                case Init: {
                    nextStart();
                    break;
                }
                case Ready: {
                    return true;
                }
                case Done: {
                    return false;
                }
                case NextIterator:  {
                    nextEndIterator();
                    break;
                }
                case NextEnd: {
                    nextEnd();
                    break;
                }
                case NextStart:  {
                    nextStart();
                    break;
                }
            }
        }
    }

    /**
     * cache the next ending node for the current starting node
     * @pre mCurrentEndIterator != null;
     */
    private void nextEnd() {
        // Breadth-first from each start. Example with edges 1→2, 2→3, 3→1 and start 1: it returns
        // 2, 3, then 1, and 1 is never expanded a second time.
        while (mCurrentEndIterator.hasNext()) {
            final long aNext = mCurrentEndIterator.next();
            // Emits only nodes not yet returned for this start. The start is not in the set until
            // it is reached, so it appears only when a cycle leads back to it.
            if (mSeenNodes.add(aNext)) {
                mNext = aNext;
                mState = State.Ready;
                // Do not add the current start node to the frontier.  It will
                // be uniquified from the seen nodes and can cause issues
                // when getting adjacents.
                if (mNext != mCurrentStart) {
                    mFrontier.addLast(mNext);
                }
                return;
            }
        }
        // The exhausted iterator is closed before nextEndIterator replaces it.
        mCurrentEndIterator.close();
        mState = State.NextIterator;
    }


    /**
     * Clears the cached node so the next hasNext resumes the same adjacency iterator.
     */
    private long consumeNext() {
        final long aTmp = mNext;
        mNext = Long.MIN_VALUE;
        mState = State.NextEnd;
        return aTmp;
    }

    private void nextEndIterator() {
        // An empty frontier means every node reachable from the current start has been returned.
        if (mFrontier.isEmpty()) {
            mState = State.NextStart;
            //clear seen nodes, otherwise if the end of the chain contains some nodes that were already returned in a previous chain,
            //we won't return them again.
            mSeenNodes.clear();
            return;
        }

        final long aNextSeen = mFrontier.removeFirst();
        mCurrentEndIterator = getIteratorOverAdjacentNodes(aNextSeen);
        mState = State.NextEnd;
    }
    
    protected CloseableLongIterator getIteratorOverAdjacentNodes(long theNode) {
    	return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
    }

    /**
     * The previous start and context are captured only for the assertion below.
     */
    private void nextStart() {
        final long aPrevStart = mCurrentStart;
        final long aPrevCxt = getCurrentContext();
        if (mStartNodeIterator.hasNext()) {
            mCurrentStart = mStartNodeIterator.next();
            // Consecutive starts must differ in node or context. The same node may repeat under
            // another context, which is why the seen set is reset for each start.
            assert mCurrentStart != aPrevStart || getCurrentContext() != aPrevCxt;
            mFrontier.addLast(mCurrentStart);
            mState = State.NextIterator;
        }
        else {
            // Long.MIN_VALUE marks that there is no current start.
            mCurrentStart = Long.MIN_VALUE;
            mState = State.Done;
        }
    }

    @Override
    public long next() {
        if (hasNext()) {
            return consumeNext();
        }
        throw new NoSuchElementException();
    }

    @Override
    public long skipTo(final long theStartTarget) {
    	
    	// Already at or past the target, so there is no repositioning. Remaining results of the
    	// current start are returned before any later start.
    	if (mCurrentStart >= theStartTarget) {
    		return hasNext() ? next() : Long.MIN_VALUE;
    	}
    	
    	mCurrentEndIterator.close();
    	
    	mCurrentStart = mStartNodeIterator.skipTo(theStartTarget);
    	
    	// Only a result above zero counts as a found start; zero or below means no start at or
    	// after the target.
    	if (mCurrentStart > 0) {
    		// Reset the iterator and add the current start node
    		mFrontier.clear();
    		mSeenNodes.clear();
    		
    		mFrontier.addLast(mCurrentStart);
            mState = State.NextIterator;
            return hasNext() ? next() : Long.MIN_VALUE;
    	}
    	else {
    		mCurrentStart = Long.MIN_VALUE;
    		mState = State.Done;
    		
    		return Long.MIN_VALUE;
    	}
    }
    
    @Override
    public void close() {
        mStartNodeIterator.close();
        mCurrentEndIterator.close();
    }

    /**
     * Back to Init so the next hasNext restarts from the first start. Clears all per-start state
     * and closes the open adjacency iterator.
     */
    @Override
    public void reset() {
    	mStartNodeIterator.reset();
        mState = State.Init;
        mFrontier.clear();
        mSeenNodes.clear();
        mNext = Long.MIN_VALUE;
        mCurrentStart = Long.MIN_VALUE;
        mCurrentEndIterator.close();
    }

	/**
	 * Peeks the start provider, not the next reachable node this iterator would return.
	 */
	@Override
	public long peek() {
		return mStartNodeIterator.peek();
	}
}
