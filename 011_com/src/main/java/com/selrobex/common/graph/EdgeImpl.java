package com.selrobex.common.graph;

/**
 * <p>
 * Represents an edge within a graph.
 * </p>
 */
public class EdgeImpl<V, E> implements Edge<V,E> {

	/** used to mark what kind of edge this is **/
    private final E mLabel;

	/** beginning node **/
	private final V mStart;

	/** destination for this edge **/
	private final V mEnd;

	/**
	 * Creates a new EdgeImpl object.
	 *
	 */
	public EdgeImpl(final V theStart, final V theEnd) {
		this(null, theStart, theEnd);
	}

	/**
	 * Creates a new EdgeImpl object.
	 *
	 */
	public EdgeImpl(final E theLabel, final V theStart, final V theEnd) {
		mStart = theStart;
		mEnd = theEnd;
		mLabel = theLabel;
	}

	/**{@inheritDoc} */
	@Override
  public V getEnd() {
		return mEnd;
	}

	/**{@inheritDoc} */
	@Override
  public E getLabel() {
		return mLabel;
	}

	/**{@inheritDoc} */
	@Override
  public V getStart() {
		return mStart;
	}

	/**{@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Edge<?, ?>) {
            @SuppressWarnings("unchecked")
            Edge<V, E> edge = (Edge<V, E>) obj;
			// Equality is by start, end and label, so it also holds against other Edge
			// implementations. Start and end are dereferenced and must not be null.
			return (mStart.equals(edge.getStart()))
				&& (mEnd.equals(edge.getEnd()))
				&& ((mLabel == null && edge.getLabel() == null)
						|| (mLabel != null && mLabel.equals(edge.getLabel())));
		}
		else {
			return false;
		}
	}

	/**{@inheritDoc} */
	@Override
  public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal edges hash alike.
		result = prime * result + mEnd.hashCode();
		result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
		result = prime * result + mStart.hashCode();
		return result;
	}

    @Override
	public String toString() {
		return "<"+mStart+","+mEnd+": "+mLabel+">";
	}

  @Override
  public V getOtherEnd(V oneEnd) {
    // Identity is tried before equals. For a self-loop, either test returns the same vertex.
    if (oneEnd == mStart) {
      return mEnd;
    }
    else if (oneEnd == mEnd) {
      return mStart;
    }
    else if (mStart.equals(oneEnd)) {
      return mEnd;
    }
    else if (mEnd.equals(oneEnd)) {
      return mStart;
    }

    // not an end of this edge
    return null;

  }
}
