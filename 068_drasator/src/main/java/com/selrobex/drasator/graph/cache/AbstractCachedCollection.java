package com.selrobex.drasator.graph.cache;

/**
 * A 'cached collection' responds to various listener callbacks in an attempt to keep
 * track of which elements have been modified.
 *
 * We divide the space of all elements from this 'collection' (more or less)
 * into three sets, those that are 'new', ie they are newly added to the
 * database and have not been committed, those that are 'unmodified', which
 * means that they were obtained from the database and have not been modified
 * and 'modified' which contains all elements whose values have been modified.
 *
 */
abstract class AbstractCachedCollection<Key, O extends Cached> implements
      CachedCollection<Key,O> {

	abstract void addNew(O theElement);
	abstract void addModified(O theElement);
	abstract void addUnmodified(O theElement);

	abstract void removeNew(O theElement);
	abstract void removeModified(O theElement);
	abstract void removeUnmodified(O theElement);

	/**
	 * MODIFIED and REMOVED share the modified bucket. CLOSED elements are ignored. Any other
	 * state, which here means DETACHED, is rejected with IllegalArgumentException.
	 */
	@Override
	public void add(O theElement) {
		switch( theElement.getState() ) {
		case NEW:
			addNew(theElement);
			break;
		case UNMODIFIED:
			addUnmodified(theElement);
			break;
		case MODIFIED:
		case REMOVED:
			addModified(theElement);
			break;
		case CLOSED:
			break;
		default:
			throw new IllegalArgumentException("Adding detached element to a cached collection: "+theElement);
		}
	}

	@Override
	public void remove(O theElement) {
		// Mirrors add(): REMOVED elements are taken out of the modified bucket, where add() put
		// them.
		switch( theElement.getState() ) {
		case NEW:
			removeNew(theElement);
			break;
		case UNMODIFIED:
			removeUnmodified(theElement);
			break;
		case MODIFIED:
			removeModified(theElement);
			break;
		case REMOVED:
			removeModified(theElement);
			break;
		case CLOSED:
			break;
		default:
			throw new IllegalArgumentException("Removing detached element from a cached collection: "+theElement);
		}
	}

	/**
	 * The callbacks switch on the element's prior state, because that state tells which bucket to
	 * leave. A DETACHED element is in no bucket, so it is only added.
	 */
	@Override
	public void notifyUnmodified(O theElement) {
		switch( theElement.getState() ) {
		case NEW:
			removeNew(theElement);
			addUnmodified(theElement);
			break;
		case MODIFIED:
		case REMOVED:
			removeModified(theElement);
			addUnmodified(theElement);
			break;
		case DETACHED:
			addUnmodified(theElement);
			break;
		default:
			break;
		}
	}

	/**
	 * A NEW element is just dropped from the new bucket. An UNMODIFIED or DETACHED one moves to
	 * the modified bucket, which also holds removals.
	 */
	@Override
	public void notifyRemoved(O theElement) {
		switch( theElement.getState() ) {
		case NEW:
			removeNew(theElement);
			break;
		case UNMODIFIED:
			removeUnmodified(theElement);
			addModified(theElement);
			break;
		case DETACHED:
			addModified(theElement);
			break;
		default:
			break;
		}
	}

	/**
	 * NEW and UNMODIFIED elements leave their bucket for the modified one. A DETACHED element is
	 * added directly. Other states are already in the modified bucket.
	 */
	@Override
	public void notifyModified(O theElement) {
		switch( theElement.getState() ) {
		case NEW:
			removeNew(theElement);
			addModified(theElement);
			break;
		case UNMODIFIED:
			removeUnmodified(theElement);
			addModified(theElement);
			break;
		case DETACHED:
			addModified(theElement);
			break;
		default:
			break;
		}
	}
}
