/*
 * Keeps changes to the system catalog of databases in a stack of layers, newest first, on top of a
 * read-only snapshot of the cached catalog. add, delete and set record changes in the newest
 * layer, while getInfo, delete and _add read the layers newest first and fall back to the
 * snapshot. flush writes the newest layer into the system index as RDF statements and starts a new
 * layer. commit flushes, commits the index connection under the cache lock, merges all layers and
 * hands the merged additions and removals to the two consumers. commit and abort both reset the
 * stack and close the connection.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

/**
 * System catalog transaction based on deltas.
 */
public class DeltaSystemInfoTransaction implements SystemInfoTransaction {

	/**
	 * A read-only snapshot of the cache when this transaction started
	 */
	private final Map<String, IndexInfo> cacheSnapshot;

	/**
	 * A stack of changes made during this transaction.
	 */
	private final LinkedList<Operation> changeStack = new LinkedList<>();

	/**
	 * Connection to the system index.
	 */
	private final IndexConnection mIdxConn;

	/**
	 * Held while the index commit runs and the merged changes go to the consumers, so other code
	 * that takes the same lock sees both happen together.
	 */
	private final Lock cacheLock;

	/**
	 * Receives the merged additions, keyed by database name, once per successful commit.
	 */
	private final Consumer<Map<String, IndexInfo>> additionConsumer;

	/**
	 * Receives the merged set of removed database names, once per successful commit.
	 */
	private final Consumer<Set<String>> removalConsumer;

	/**
	 * The snapshot map is wrapped read-only. An empty Operation is pushed at once so that every
	 * getFirst call has a layer to work on.
	 */
	DeltaSystemInfoTransaction(final Map<String, IndexInfo> theCacheSnapshot, final IndexConnection theIdxConn, Lock theCacheLock, final Consumer<Map<String, IndexInfo>> theAdditionConsumer, final Consumer<Set<String>> theRemovalConsumer) {
		cacheSnapshot = Collections.unmodifiableMap(theCacheSnapshot);
		mIdxConn = theIdxConn;
		cacheLock = theCacheLock;
		additionConsumer = theAdditionConsumer;
		removalConsumer = theRemovalConsumer;
		changeStack.addFirst(new Operation());
	}

	/**
	 * Wraps the connection's IndexException. Because close declares no checked exception,
	 * DrasatorException must be unchecked here.
	 */
	private void close() {
		try {
			mIdxConn.close();
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public boolean isOpen() {
		return mIdxConn.isOpen();
	}

	@Override
	public IndexInfo getInfo(final String theDb) throws DrasatorException {
		// Takes the newest layer that mentions the name. For example, if the snapshot has "db" and
		// delete("db") and then add(info) have run, the top layer holds the addition and that info
		// is returned. A removal in a newer layer hides any older addition and the snapshot.
		IndexInfo ii = null;

		for(Operation o : changeStack) {
			if(o.removals.contains(theDb)) {
				return null;
			}
			else {
				ii = o.additions.get(theDb);
				if(ii != null) {
					break;
				}
			}
		}

		if(ii == null) {
			ii = cacheSnapshot.get(theDb);
		}
		return ii;
	}

	@Override
	public void add(final IndexInfo theInfo) throws DrasatorException {
		_add(theInfo, false);
	}

	@Override
	public void add(final IndexInfo theInfo, boolean allowOverwrite) throws DrasatorException {
		_add(theInfo, allowOverwrite);
	}

	/**
	 * Returns true when the name is visible (added in some layer or present in the snapshot) and
	 * records a removal in the newest layer. Returns false, changing nothing, when the name is
	 * unknown.
	 */
	@Override
	public boolean delete(final String infoName) throws DrasatorException{
		boolean removed = false;

		boolean added = false;

		for(Operation o : changeStack) {
			if(o.removals.contains(infoName)) {
				removed = true;
				// The newest mention is already a removal, so true is returned without recording
				// anything new.
				break;
			}
			else if(o.additions.containsKey(infoName)) {
				added = true;
				break;
			}
		}

		if(!removed) {
			if(!added) {
				if(cacheSnapshot.containsKey(infoName)) {
					// Only the snapshot knows this name, so a removal is recorded to hide it.
					changeStack.getFirst().remove(infoName);
					removed = true;
				}
			}
			else {
				changeStack.getFirst().remove(infoName);
				removed = true;
			}
		}

		return removed;

	}

	@Override
	public <V> void set(final String theName, final MetaProperty<V> theProperty, final V theValue) throws DrasatorException {
		Preconditions.checkNotNull(theName, "Cannot db name whose property is to be set must be specified");
		Preconditions.checkNotNull(theProperty, "Cannot set a null property");
		Preconditions.checkNotNull(theValue, "Property to set must have a value");

		IndexInfo theInfo = getInfo(theName);

		// The Boolean from the options is unboxed at the check below.
		Boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);
		boolean isChangingOnline = theProperty.equals(DatabaseOptions.ONLINE);
		boolean canChangeOnline = theProperty instanceof ConfigProperty && ((ConfigProperty<?>) theProperty).isWritableOnline();

		// Setting ONLINE to the value it already has is a no-op. For example, ONLINE=true on an
		// online database returns here.
		if (isChangingOnline && theValue.equals(isOnline)) {
			return;
		}

		// While online, only a ConfigProperty that reports isWritableOnline may change. A property
		// whose isDatabase() is false is not applied by the branch below.
		if (isOnline && !canChangeOnline) {
			throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theName, theProperty, theValue));
		}
		else if (theProperty.isDatabase()) {
			Metadata options = theInfo.getOptions().copy();
			// A new IndexInfo is only recorded when the value really differs. It is added with
			// overwrite because the name already exists.
			if (!theValue.equals(options.get(theProperty))) {
				_add(IndexInfo.create(options.set(theProperty, theValue)), true);
			}
		}
	}


	@Override
	public void flush()throws DrasatorException{
		try {
			Operation toFlush = changeStack.getFirst();
			// An empty top layer is neither written nor replaced, so repeated flushes without
			// changes do nothing.
			if(!toFlush.isEmpty()) {
				doWrite(changeStack.getFirst());
				// Later changes go to a fresh layer, so the layer just written is never written
				// twice.
				changeStack.addFirst(new Operation());
			}
		}
		catch (IndexException ie) {
			throw new DrasatorException(ie);
		}
	}

	@Override
	public void commit()throws DrasatorException{
		// The pending top layer must reach the index before the connection commits.
		flush();
		cacheLock.lock();
		try {
			mIdxConn.commit();
			// The consumers get the combined effect of all layers, not each layer on its own.
			Operation merged = mergeStack();
			additionConsumer.accept(merged.additions);
			removalConsumer.accept(merged.removals);
			resetStack();
	   	}
		catch (IndexException ie) {
			throw new DrasatorException(ie);
		}
		finally {
			// unlock runs even when the commit fails. close sits in a nested finally so it runs
			// even if unlock throws.
			try {
				cacheLock.unlock();
			}
			finally{
				close();
			}
		}

	}

	@Override
	public void abort() throws DrasatorException{
		try {
			mIdxConn.rollback();
			// Drops every recorded change so the layers no longer differ from the snapshot.
			resetStack();
		}
		catch (IndexException theE) {
			throw new DrasatorException(theE);
		} finally {
			close();
		}
	}

	@Override
	public Txn getTransaction(){
		return mIdxConn.getTransaction();
	}


	/**
	 * Restores the one empty layer that getFirst relies on.
	 */
	private void resetStack() {
		changeStack.clear();
		changeStack.addFirst(new Operation());

	}

	protected void doWrite(Operation toWrite) throws IndexException {
		// A Sets.union view: every added or removed name has its old catalog statements deleted,
		// so an addition replaces the earlier description rather than adding to it.
		Set<String> changes = Sets.union(toWrite.additions.keySet(), toWrite.removals);
		Set<Statement> toDelete = new HashSet<>(toWrite.removals.size());
        try {
		  try(IndexReader aReader = mIdxConn.getReader()) { 
			for (String dbToRemove : changes) {
				try(CloseableIterator<Statement> aIter = Indexes.statements(aReader, null, RDFS.LABEL, Values.literal(dbToRemove), RdfSystemInfo.SystemVocab.CATALOG)) {
					// Only the first subject labelled with the name is taken.
					if (aIter.hasNext()) {
						Resource aSubj = aIter.next().subject();
						Set<Resource> aToProcess = Sets.newHashSet();
						Set<Resource> aProcessed = Sets.newHashSet();
						aProcessed.add(aSubj);
						aToProcess.add(aSubj);
						// lets get all the statements that describe the index (then we will do a transitive closure to get all bnodes)
						while (!aToProcess.isEmpty()) {
							Resource aRes = aToProcess.iterator().next();
							aToProcess.remove(aRes);
							aProcessed.add(aRes);
                            try (CloseableIterator<Statement> aStatements = Indexes.statements(aReader, aRes, null, null, RdfSystemInfo.SystemVocab.CATALOG)) {
                                while (aStatements.hasNext()) {
                                    Statement aStmt = aStatements.next();
                                    toDelete.add(aStmt);
                                    if (aStmt.object() instanceof Resource && !aProcessed.contains(aStmt.object())) {
                                        aToProcess.add((Resource) aStmt.object());
                                    }
                                }
                            }
						}
					}
				}
			}
		  } 
        } catch (Exception e) {
            // Any failure while collecting old statements, including runtime exceptions, surfaces
            // as this DrasatorException.
            throw new DrasatorException("Could not save system catalog, there was an error removing old data", e);
        }
		// Builds the new description of each added database at an IRI formed from the fixed prefix
		// and its name, with a type, a label and its options.
		Set<Statement> aGraph = new HashSet<>();
		for (IndexInfo infoToAdd : toWrite.additions.values()) {
			IRI aRes = Values.iri("http://system.drasator.com/" + infoToAdd.getName());
			aGraph.add(Values.statement(aRes, RDF.TYPE, RdfSystemInfo.SystemVocab.Index));
            aGraph.add(Values.statement(aRes, RDFS.LABEL, Values.literal(infoToAdd.getName())));
            MetadataIO.writeGraph(infoToAdd.getOptions(), aGraph, aRes, (n) -> Values.iri("http://system.drasator.com/"+n));
		}
        // Nothing to remove and nothing to add, so no writer is opened.
        if (aGraph.isEmpty() && toDelete.isEmpty()) {
        	return;
        }
		try (IndexWriter aWriter = mIdxConn.getWriter()) { 
			// Removal comes before addition, so a statement that is in both sets stays in the
			// index.
			Indexes.remove(aWriter, toDelete);
		    Indexes.add(aWriter, MemoryStatementSource.of(aGraph, RdfSystemInfo.SystemVocab.CATALOG));
		}

	}

	/**
	 * One layer of changes. add and remove keep each name in at most one of additions and
	 * removals.
	 */
	protected static class Operation {

		/** A map of db name to info */
		protected final Map<String, IndexInfo> additions = new HashMap<>();

		/** A set of db names that are removed */
		protected final Set<String> removals = new HashSet<>();

		/**
		 * Get the info for {@code name} from the add/remove stack.
		 * @param name the info to get
		 * @return the info object, or null if deleted by this op or not in this operation
		 */
		IndexInfo get(String name) {
			if(removals.contains(name)) {
				return null;
			}
			else {
				return additions.get(name);
			}
		}

		/**
		 * Add the {@code info} to this operation.
		 * @param info the info to add.
		 */
		void add(IndexInfo info) {
			removals.remove(info.getName());
			additions.put(info.getName(), info);
		}

		/**
		 * Remove the info for {@code name} from this operation
		 * @param name the name of the db to remove
		 */
		void remove(String name) {
			additions.remove(name);
			removals.add(name);
		}

		public boolean isEmpty() {
			return additions.isEmpty() && removals.isEmpty();
		}
	}

	/**
	 * Walks the layers newest first, so the newest mention of a name decides. For example, an
	 * older layer adding "a" and a newer one removing it yields removals={a} and no addition.
	 */
	private Operation mergeStack() {
		Operation mergedOp = new Operation();
		for(Operation o :changeStack) {
			for(Map.Entry<String, IndexInfo> add : o.additions.entrySet()) {
				if(mergedOp.removals.contains(add.getKey())) {
					continue;
				}
				else if(mergedOp.additions.containsKey(add.getKey())){
					continue;
				}
				else {
					mergedOp.additions.put(add.getKey(), add.getValue());
				}
			}

			for(String toRemove : o.removals) {
				// A newer addition already decided this name, so the older removal is ignored.
				if(mergedOp.additions.containsKey(toRemove)) {
					continue;
				}
				else {
					mergedOp.removals.add(toRemove);
				}
			}
		}
		return mergedOp;
	}

	/**
	 * Without overwrite, a name may be added only if its newest mention is a removal, or if it
	 * appears in no layer and not in the snapshot. With overwrite, no check is made.
	 */
	private void _add(final IndexInfo info, boolean overwrite) throws DrasatorException {
		String infoName = info.getName();

		boolean deleted = false;
		Operation o = changeStack.getFirst();
		if(o.removals.contains(infoName)) {
			deleted = true;
		}
		if(!overwrite) {
			for(Operation previous : changeStack) {
				if(previous.removals.contains(infoName)) {
					deleted = true;
					break;
				}
				else if(previous.additions.containsKey(infoName)) {
					// A newer addition of the same name, with no removal after it, makes this a
					// duplicate.
					throw new IllegalArgumentException("Cannot re-add index information");
				}
			}

			if(!deleted) {
				// No layer mentions the name, so the snapshot decides whether it already exists.
				if(cacheSnapshot.containsKey(infoName)) {
					throw new IllegalArgumentException("Cannot re-add index information");
				}
			}
		}
		else if(o.additions.containsKey(infoName)) {
			o.additions.put(infoName, info);
		}

		// Operation.add also drops the name from this layer's removals, keeping a name in only one
		// of the two collections.
		changeStack.getFirst().add(info);
	}
}
