/*
 * Builds and maintains a Lucene full-text index over literal values held in the quad store.
 * `create` clears the index and scans every quad in OSPC order. It filters each quad by property
 * and context, and enqueues one document for each literal object whose datatype is configured.
 * `add` and `remove` both go through `reindex`, which applies the same filters to a change set and
 * hands each distinct literal ID to a buffer subclass. `DocumentUpdater` replaces matching
 * documents. `DocumentRemover` batches the IDs, checks which still occur as objects in the source
 * index, and deletes documents only for those that no longer occur. Each buffer's `finish` must
 * run to flush what it holds.
 */
package com.selrobex.drasator.search.waldo;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cache.Caches;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.ResettablePredicate;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.search.Indexer;
import com.selrobex.drasator.search.IndexingException;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.SearchOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.io.IoBuilder;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.Term;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default implementation of the {@link Indexer} interface that uses the disk-based quad indexes.</p>
 */
public class DefaultIndexer implements Indexer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndexer.class);;

	/**
	 * Datatypes whose literals get indexed; literals of any other datatype are skipped by both
	 * `create` and `reindex`.
	 */
	private final EnumSet<Datatype> datatypes;

	/**
	 * Property filters: when the excluded collection is non-empty, the included one is ignored.
	 */
	private final Collection<IRI> mIncludedProperties;
	private final Collection<IRI> mExcludedProperties;
	/**
	 * Passed with 1024 to `Caches.newCache` to bound the per-call map of literal IDs already
	 * enqueued by `reindex`.
	 */
	private final Integer mReindexCacheSize;
	/**
	 * Graph filter; its meaning flips with `mContextsExcluded`.
	 */
	private final Collection<IRI> mContexts;
	// false = "including"; true = "excluding"
	private final boolean mContextsExcluded;
	/**
	 * Shared field type for the "value" field, built from the compute-norms flag.
	 */
	private final FieldType mValueFieldType;

	/**
	 * Used by `create` when non-null, otherwise a fixed-interval monitor is made; `reindex` always
	 * makes its own.
	 */
	private final ProgressMonitor mProgressMonitor;

	private final String mName;
	private final KernelProcessManager mProcessManager;

	/**
	 * Test constructor taking every setting from its `SearchOptions` default.
	 */
	@VisibleForTesting
	public DefaultIndexer(KernelProcessManager theProcessManager, String theName) {
		this(SearchOptions.INDEX_DATATYPES.getDefaultValue(),
		    SearchOptions.INDEX_PROPERTIES_EXCLUDED.getDefaultValue(),
		    SearchOptions.INDEX_PROPERTIES_INCLUDED.getDefaultValue(),
		    SearchOptions.REINDEX_CACHE_SIZE.getDefaultValue(),
		    SearchOptions.SEARCH_CONTEXTS_FILTER.getDefaultValue(),
		    SearchOptions.SEARCH_CONTEXTS_EXCLUDED.getDefaultValue().booleanValue(),
		    SearchOptions.INDEX_COMPUTE_NORM.getDefaultValue().booleanValue(),
		    ProgressMonitor.silent(),
		    theProcessManager,
		    theName);
	}

	public DefaultIndexer(Collection<IRI> datatypes, final Collection<IRI> theExcludedProperties, final Collection<IRI> theIncludedProperties,
	    final Integer theReindexCacheSize, final Collection<IRI> theContexts, boolean theContextsExcluded, boolean theComputeNorms, ProgressMonitor theProgressMonitor, final KernelProcessManager theProcessManager, String theName) {

		mName = theName;
		mProgressMonitor = theProgressMonitor;

		// Datatype IRIs are mapped through `Datatype::of` into an `EnumSet`, so duplicates
		// collapse.
		this.datatypes = Sets.newEnumSet(datatypes.stream().map(Datatype::of).collect(Collectors.toList()), Datatype.class);
		mExcludedProperties = theExcludedProperties;
		mIncludedProperties = theIncludedProperties;
		mReindexCacheSize = theReindexCacheSize;
		mContexts = theContexts;
    mContextsExcluded = theContextsExcluded;
		mProcessManager = theProcessManager;

		// Only logged: construction continues, and with an empty set no literal ever passes the
		// datatype check.
		if (datatypes.isEmpty()) {
			LOGGER.error("Invalid configuration, no datatypes have been specified for the search index.");
		}

		mValueFieldType = new WaldoFields.WaldoValueFieldType(theComputeNorms);
	}

	/**
	 * The document carries whatever `LuceneUtils.document` builds from the ID, plus the literal's
	 * label as the "value" field.
	 */
	private Document document(final long theId, final Literal theLiteral) {
		Document aDoc = LuceneUtils.document(theId);
		aDoc.add(new Field("value", theLiteral.label(), mValueFieldType));
		return aDoc;
	}
  
  /**
   * True when membership differs from the exclude flag. Including mode (false) with the context in
   * the set gives true; excluding mode (true) with the context in the set gives false.
   */
  private boolean isContextConditionMet(long context, LongSet contextSet) {
    return mContextsExcluded != contextSet.contains(context);
  }

	/**
	 * Same rule as the ID overload, but tested against the configured IRIs directly, for change
	 * sets that carry IRIs rather than IDs.
	 */
	private boolean isContextConditionMet(IRI context) {
		return mContextsExcluded != mContexts.contains(context);
	}

	@Override
	public void create(final SearchIndexConnection theSearchIndex, final IndexReader theSource, final Liveness theAlive) throws IndexingException {
		// The process is registered as `FTSIndexing` under `theAlive`, and try-with-resources
		// closes it when indexing ends or fails.
		try (ProcessMonitor aProcessMonitor = mProcessManager.create(ProcessType.FTSIndexing).parent(theAlive).build()) {
			ProgressMonitor aMonitor = mProgressMonitor != null ? mProgressMonitor : monitor("Indexing text");
			ProgressReporter aReporter = aProcessMonitor.reporter().orElse(ProgressReporter.SILENT);
			
			final DocumentAdder aDocIndexer = new DocumentAdder(theSearchIndex);
			
			final MappingDictionary aDict = theSource.getMappings();
			
			// Property and context IRIs are turned into dictionary IDs so each quad can be
			// filtered without value lookups.
			Set<Long> excludedPropertiesSet = mExcludedProperties.stream().map(property -> aDict.getID(property)).collect(Collectors.toSet());
      Set<Long> includedPropertiesSet = mIncludedProperties.stream().map(property -> aDict.getID(property)).collect(Collectors.toSet());

			LongHashSet contextSet = new LongHashSet();
			mContexts.stream().forEach(property -> contextSet.add(aDict.getID(property)));

			// The filter test later is `isIncluded == propertiesSet.contains(p)`. Exclusion mode
			// passes properties not in the set, inclusion mode passes only those in it, and with
			// both lists empty the set is empty and every property passes.
			boolean isIncluded = false;
			Set<Long> propertiesSet = new HashSet<Long>();
			
			if ((excludedPropertiesSet.size() > 0) && (includedPropertiesSet.size() > 0)) {
			  LOGGER.warn("Invalid configuration, both search.index.properties.excluded and search.index.properties.included options are set. Continuing by ignoring search.index.properties.included option. If search.index.properties.included is intended to be used, search.index.properties.excluded needs to be set empty");
			}
			 
      if (excludedPropertiesSet.size() > 0) {
        propertiesSet = new HashSet<>(excludedPropertiesSet);
      } else if (includedPropertiesSet.size() > 0) {
        propertiesSet = new HashSet<>(includedPropertiesSet);
        isIncluded = true;
      }

			// Last object ID handled. Quads sharing an object arrive together in OSPC order, so
			// each object is looked up once per run of passing quads.
			long aPrevObjectID = -3;
			try {
				aMonitor.increment(0L);
				
        // rebuild the index from the ground up
				theSearchIndex.deleteAll();

        // Excluding mode scans every graph and rejects quads per quad; including mode asks the
        // iterator for the listed graph IDs only.
        long[] aC;
        if( mContextsExcluded ) {
          //all graphs, excluded filter is applied later
          aC = ID.ALL_GRAPHS;
        } else {
          //graphs defined for inclusion
          aC = contextSet.toArray();
        }

				// Cancellation of the process monitor is wired into the index iterator as well as
				// the per-quad check below.
				try (SkippingIterator<Quad> aStatement = IndexOrders.selectIterator(theSource, IndexOrder.OSPC, CancellationPoint.forCancelCheck("Search indexing", aProcessMonitor)).contexts(aC).iterator()) {
					// this implementation iterates through all the statements, we should probably dive
					// into the index and just move to the next block, perhaps going up using the primary identifier
					// might work best
					while (aStatement.hasNext()) {
						// Checked once per quad, before any dictionary lookup.
						aProcessMonitor.check();
						
						Quad aQuad = aStatement.next();
						// Y is compared with property IDs and Z is treated as the object ID.
						long aPropertyID = aQuad.getY();
						
						// The context test is repeated even in including mode, so only quads whose
						// graph passes the configured rule are indexed.
						if ((isIncluded == propertiesSet.contains(aPropertyID)) && isContextConditionMet(aQuad.getContext(), contextSet)) {
  						final long anObjectID = aQuad.getZ();
  						
  						if (aPrevObjectID != anObjectID) {
  							// check the type of the ID
  							final Value anObjectValue = aDict.getValue(anObjectID, false);
  							// Objects that are not literals (for example IRIs) are never indexed.
  							if (anObjectValue instanceof Literal) {
  								Literal aLiteral = (Literal) anObjectValue;
  								
  								if (datatypes.contains(aLiteral.datatype())) {
  									// Monitor and reporter count only enqueued literals, not
  									// scanned quads.
  									aMonitor.increment(1L);
  									aReporter.increment(1L);
  									aDocIndexer.enqueue(anObjectID, document(anObjectID, aLiteral));
  								}
  							}
  							
  							// Set for non-literal objects too, so further quads with the same IRI
  							// object skip the lookup. A quad that fails a filter does not set it,
  							// so a later passing quad with that object is still indexed.
  							aPrevObjectID = anObjectID;
  						}
  					}
					}
					
				}

				// Flushes queued documents; it must finish before the count is logged.
				aDocIndexer.finish();
				aMonitor.stop();
				LOGGER.debug("Indexed {} text literals for database {}", aMonitor.current(), mName);
			}
			catch (Exception e) {
				// An `IndexingException` is rethrown as is, unchecked exceptions and errors
				// propagate unchanged, and any other exception is wrapped.
				Throwables.propagateIfInstanceOf(e, IndexingException.class);
				Throwables.propagateIfPossible(e);
				throw new IndexingException(e);
			}
		}
	}

	/**
	 * Updates rather than adds, so a literal already indexed is replaced instead of duplicated.
	 */
	@Override
	public void add(final SearchIndexConnection theSearchIndex, final MappingDictionary theDictionary, final StatementSource theChange, CancelCheck theCheck) throws IndexingException {
		reindex(theDictionary, theChange, new DocumentUpdater(theSearchIndex), theCheck);
	}
	
	/**
	 * Deletes documents only for literals in the change that no longer occur as objects in
	 * `theSource`; always reports true.
	 */
	@Override
	public boolean remove(final SearchIndexConnection theSearchIndex, final IndexReader theSource, final StatementSource theChange, final CancelCheck theCheck) throws IndexingException {
		reindex(theSource.getMappings(), theChange, new DocumentRemover(theSearchIndex, theSource), theCheck);
		return true;
	}

	private void reindex(MappingDictionary theDictionary, StatementSource theChange, WaldoConcurrentBuffer<?> theDocIndexer, CancelCheck theCheck) throws IndexingException {
		LOGGER.debug("Updating text index");
		ProgressMonitor aMonitor = monitor("Updating text index");

		// Maps literal ID to literal so the same literal is enqueued at most once while it stays
		// in the cache.
		final Map<Long, Literal> aSeenLiterals = Caches.newCache(1024, mReindexCacheSize);

		// A null context means each statement carries its own context and is tested individually.
		IRI genericContext = (IRI) (Object) theChange.getContext();
		boolean isGenericContextNull = (genericContext == null);

		// A change whose single context fails the filter indexes nothing. `finish` still runs so
		// the buffer completes; for the remover it also closes the source iterator.
		if (!isGenericContextNull && !isContextConditionMet(genericContext)) {
			try {
				theDocIndexer.finish();
			}
			catch (Exception e) {
				// Unlike `create`, unchecked exceptions here are also wrapped in
				// `IndexingException`.
				Throwables.propagateIfInstanceOf(e, IndexingException.class);
				throw new IndexingException(e);
			}
			return;
		}

		try (StatementIterator aIter = theChange.statements()) {
			
				// Same precedence as `create`: a non-empty excluded list wins over the included
				// one.
				boolean isIncluded = false;
        Collection<IRI> propertiesSet;
        if (mExcludedProperties.size() > 0) {
	        propertiesSet = mExcludedProperties;
	      } else if (mIncludedProperties.size() > 0) {
	        propertiesSet = mIncludedProperties;
	        isIncluded = true;
	      } else {
	      	propertiesSet = new HashSet<IRI>();
	      }
        
        while (aIter.hasNext()) {
  				final Statement aStatement = aIter.next();
  				
  				IRI aPredicate = aStatement.predicate();
  
          // Same equality test as in `create`, applied to predicate IRIs.
          if (isIncluded == propertiesSet.contains(aPredicate)) {
            boolean statementContextCondition = true;

            // Only needed without a change-wide context; otherwise the check above has already
            // passed.
            if (isGenericContextNull) {
						  statementContextCondition = (mContextsExcluded != mContexts.contains(aStatement.context()));
  					}
  					
  					// check each quad when we have a default or named graph context
  					if (statementContextCondition) { 
    					Value aValue = aStatement.object();
    					if (aValue instanceof Literal) {
    						Literal aLiteral = (Literal) aValue;
    
    						if (datatypes.contains(aLiteral.datatype())) {
    							aMonitor.increment(1L);
    							
    							// The literal gets a dictionary ID, created if needed, which also
    							// keys its document. The assert only runs with assertions enabled.
    							final long aId = theDictionary.add(aLiteral);
    							assert aId > 0;
    
    							// `putIfAbsent` returns null only for an ID not yet cached, so
    							// repeats within one change are not enqueued again.
    							if (aSeenLiterals.putIfAbsent(aId, aLiteral) == null) {
    								theDocIndexer.enqueue(aId, document(aId, aLiteral));
    							}
    						}
    					}
  					}
          }
  				
  				// Checked per statement, including statements that were filtered out.
  				theCheck.check();
  			}
			aMonitor.print();
			theDocIndexer.finish();
			aMonitor.stop();

		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, IndexingException.class);
			throw new IndexingException(e);
		}
	}

	/**
	 * Adds an ID-aware `enqueue` to `ConcurrentBuffer`, so `reindex` can drive adders, updaters
	 * and removers alike.
	 */
	private abstract static class WaldoConcurrentBuffer<T> extends ConcurrentBuffer<T> {

		final SearchIndexConnection mSearchIndexConnection;
		
		WaldoConcurrentBuffer(SearchIndexConnection theSearchIndexConnection) {
			mSearchIndexConnection = theSearchIndexConnection;
		}

		public abstract void enqueue(long theLiteralID, Document theDocument) throws Exception;
	}

	/**
	 * Ignores the literal ID and queues the document; `process` sends each non-empty batch in one
	 * `addDocuments` call.
	 */
	private static class DocumentAdder extends WaldoConcurrentBuffer<Document> {

		DocumentAdder(SearchIndexConnection theSearchIndexConnection) {
			super(theSearchIndexConnection);
		}

		/**
		 * Enqueue a document, though we discard the literal id
		 */
		@Override
		public void enqueue(final long theLiteralID, final Document theDocument) throws Exception {
			super.enqueue(theDocument);
		}

		@Override
		public void process(final BufferList<Document> theBuffer) throws Exception {
			if (!theBuffer.isEmpty()) {
				mSearchIndexConnection.addDocuments(theBuffer);
			}
		}
	}

	/**
	 * Batches are applied one document at a time, each replacing documents matching the term
	 * `LuceneUtils` derives from it.
	 */
	private static class DocumentUpdater extends DocumentAdder {

		DocumentUpdater(SearchIndexConnection theSearchIndexConnection) {
			super(theSearchIndexConnection);
		}

		/**
		 * Update the matching documents
		 */
		@Override
		public void process(final BufferList<Document> theBuffer) throws Exception {
			for (Document aDoc : theBuffer) {
				mSearchIndexConnection.updateDocument(LuceneUtils.term(aDoc), aDoc);
			}
		}
	}

	/**
	 * Collects literal IDs, resolves them in sorted batches against the source index, and queues
	 * delete terms only for IDs not found there.
	 */
	private static class DocumentRemover extends WaldoConcurrentBuffer<Term> {

	    /**
	     * Kept so the lookup can rewind it and so `finish` can close it.
	     */
	    private final SkippingIterator<?> mSourceIterator;
		/**
		 * Reused fixed-size batch of pending literal IDs; `mCandidateIndex` counts how many are
		 * filled.
		 */
		private final long[] mRemoveCandidates = new long[2048];
		private int mCandidateIndex = 0;
		private final BatchLiteralLookup mLiteralLookup;

		DocumentRemover(SearchIndexConnection theSearchIndexConnection, IndexReader theIndexReader) {
			super(theSearchIndexConnection);

			LongPredicate aExists;
			// The `OC` order is preferred when present; otherwise `OSPC` quads are probed with the
			// transformer's X as the object.
			if (theIndexReader.getOrders().contains(IndexOrder.OC)) {
				SkippingIterator<UnaryCount> aUnary = IndexOrders.selectIterator(theIndexReader, IndexOrder.OC, ID.ALL_GRAPHS, new DummyCancellationPoint()).iterator();
				// The match compares X only and moves forward through a sorted iterator, so probes
				// must come in ascending order. `BatchLiteralLookup` sorts each batch and resets
				// when it has to go back.
				ResettablePredicate<UnaryCount> aUnaryExists = SkippingIterators.sortedContains(aUnary, (a,b) -> a.getX() == b.getX());

				// The count is set to zero because only X is compared.
				aExists = id -> aUnaryExists.test(UnaryCounts.create(id, 0));
				mSourceIterator = aUnary;
			}
			else {
				SkippingIterator<Quad> aTernary = IndexOrders.selectIterator(theIndexReader, IndexOrder.OSPC, ID.ALL_GRAPHS, new DummyCancellationPoint()).iterator();
				QuadTransformer aTransformer = QuadTransformers.getTransformer(IndexOrder.OSPC);
				ResettablePredicate<Quad> aTernaryExists = SkippingIterators.sortedContains(aTernary, (a,b) -> aTransformer.getX(a) == aTransformer.getX(b));

				// Only X matters to the comparison, so the other positions are zero.
				aExists = id -> aTernaryExists.test(aTransformer.create(id, 0, 0));

				mSourceIterator = aTernary;
			}

			// if we use a backed linked list for the candidates, we could avoid
			// the array copy and just pass through the data directly.  The array
			// copy is less than ideal though since it also likely does a malloc
			// each time, which isn't desirable.  There might some way around this
			// if this becomes a problem, but for now just recycle memory...
			mLiteralLookup = new BatchLiteralLookup(new ResettableLongPredicate(aExists, ((ResettableIterator<?>) mSourceIterator)::reset));
		}

		@Override
		public void enqueue(final long theLiteralID, final Document theDocument) throws Exception {
			// A full batch is resolved only when the next ID arrives. IDs fill slots 0 through
			// 2047, and the 2049th ID triggers a lookup of all 2048, then lands in slot 0.
			if (mCandidateIndex >= mRemoveCandidates.length) {
				// IDs not found become delete terms in the inherited buffer.
				mLiteralLookup.lookup(mRemoveCandidates, mRemoveCandidates.length, id -> enqueue(LuceneUtils.term(id)));
				mCandidateIndex = 0;
			}

			mRemoveCandidates[mCandidateIndex++] = theLiteralID;
		}

		@Override
		public void process(final BufferList<Term> theBuffer) throws Exception {
			if (!theBuffer.isEmpty()) {
				// `array()` may be longer than `size()`, so only the filled part is copied into a
				// `Term[]`.
				mSearchIndexConnection.deleteDocuments(Arrays.copyOf((Object[]) theBuffer.array(), theBuffer.size(), Term[].class));
			}
		}

		@Override
		public void finish() throws Exception {
			// Resolves the partial batch first, so its delete terms are queued before
			// `super.finish` flushes. The iterator is closed only afterwards because the lookup
			// still reads it.
			mLiteralLookup.lookup(mRemoveCandidates, mCandidateIndex, id -> enqueue(LuceneUtils.term(id)));

			super.finish();

			mSourceIterator.close();

			mCandidateIndex = 0;
		}
	}


	/**
	 * <p>Ugly hack of a class that allows for using resettable iterators and batches of ids to determine if a given id is accessible
	 * from the source iterator or not, emitting the set of ids which are not.</p>
	 */
	private static final class BatchLiteralLookup {

		/** The most recent literal value we've checked */
		private long mPrev = -1;
		private final ResettableLongPredicate mLookup;

		BatchLiteralLookup(ResettableLongPredicate theLookup) {
			mLookup = theLookup;
		}

		/**
		 * Check all the elements in the batch to see if they are accessible via the existing resettable iterator or not, removing
		 * any for which the lookup is successful.
		 *
		 * @param theCandidates
     * @param theLength
     * @param theConsumer
		 */
		void lookup(final long[] theCandidates, final int theLength, final RemovedLiteralConsumer theConsumer) throws Exception {
			// Sorts only the filled prefix, in place, to meet the ascending-probe rule.
			Arrays.sort(theCandidates, 0, theLength);

			// if we've gone backwards, reset
			if (mPrev >= theCandidates[0]) {
				mLookup.reset();
			}

			for (int i = 0; i < theLength; i++) {
				long aCandidate = theCandidates[i];

				// Skips duplicate IDs, which sit next to each other after sorting.
				if (aCandidate != mPrev) {
					mPrev = aCandidate;

					if (!mLookup.test(aCandidate)) {
						theConsumer.consume(aCandidate);
					}
				}
			}
		}
	}

	/**
	 * Pairs the existence test with the action that rewinds the iterator it reads.
	 */
	private static class ResettableLongPredicate implements LongPredicate {

		private final LongPredicate mLookup;
		private final Runnable mReset;

		ResettableLongPredicate(LongPredicate theLookup, Runnable theReset) {
			mLookup = theLookup;
			mReset = theReset;
		}

		@Override
		public boolean test(final long value) {
			return mLookup.test(value);
		}

		void reset() {
			mReset.run();
		}
	}

	/**
	 * Lets the consumer throw checked exceptions, as the remover's `enqueue` can.
	 */
	@FunctionalInterface
	interface RemovedLiteralConsumer {
		void consume(long theLiteralID) throws Exception;
	}

	/**
	 * Logs progress every 1,000,000 literals through a print stream bound to this class's Log4j
	 * logger.
	 */
	private static ProgressMonitor monitor(String taskName) {
		return ProgressMonitor.fixedIntervalMonitor(taskName, "literals", 1_000_000, IoBuilder.forLogger(DefaultIndexer.class).buildPrintStream());
	}

}
