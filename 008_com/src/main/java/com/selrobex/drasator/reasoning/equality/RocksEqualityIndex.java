package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.selrobex.common.base.AbstractAutoDisposable;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.google.common.base.Function;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The equality index of a database: the {@code owl:sameAs} closure of its data as (id, canonical) tuples, sorted
 * by id, where the canonical of a class of equal values is its largest id and ids not in the index are their own
 * canonical. The tuples stand in a file of the database's index directory, so an index built by {@link #update}
 * is read back when the database opens again.</p>
 *
 * <p>With {@link EqualityReasoningLevel#ON} the closure is that of the explicit {@code owl:sameAs} statements; with
 * {@link EqualityReasoningLevel#FULL} it also takes the equalities inferred from functional properties and keys,
 * applied until nothing changes.</p>
 */
public final class RocksEqualityIndex extends AbstractAutoDisposable implements EqualityIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(RocksEqualityIndex.class);

	static final String FILE_NAME = "equality.index";

	private final File mDir;

	/**
	 * The database options as they are now, and as they were when this index was built
	 */
	private final Supplier<Metadata> mCurrentOptions;

	private final Metadata mOptions;

	/**
	 * The ids (sorted) and their canonicals, at the same positions
	 */
	private final long[] mIDs;

	private final long[] mCanonicals;

	/**
	 * Opens the equality index kept in the given directory, empty if none was written there; with no directory, the
	 * index is kept in memory only.
	 */
	public RocksEqualityIndex(final File theDir, final Supplier<Metadata> theOptions) throws IOException {
		this(theDir, theOptions, theDir == null ? new long[][] { new long[0], new long[0] } : read(new File(theDir, FILE_NAME)));
	}

	RocksEqualityIndex(final File theDir, final Supplier<Metadata> theOptions, final long[][] theTuples) {
		mDir = theDir;
		mCurrentOptions = theOptions;
		mOptions = theOptions.get().copy();
		mIDs = theTuples[0];
		mCanonicals = theTuples[1];
	}

	@Override
	public EqualityIndexConnection openConnection() {
		return new EqualityIndexConnection() {
			@Override
			public long getCanonical(final long theID) {
				return canonical(theID);
			}

			@Override
			public CloseableLongIterator getEquivalents(final long theID) {
				final long aCanonical = canonical(theID);
				final LongArrayList aEquivalents = new LongArrayList();
				aEquivalents.add(aCanonical);
				for (int i = 0; i < mIDs.length; i++) {
					if (mCanonicals[i] == aCanonical) {
						aEquivalents.add(mIDs[i]);
					}
				}
				return CloseableLongIterator.of(LongIterators.forArray(aEquivalents.buffer, 0, aEquivalents.elementsCount));
			}

			@Override
			public SkippingIterator<EqualityTuple> iterator() {
				return tuples(0, mIDs.length);
			}

			@Override
			public SkippingIterator<EqualityTuple> iterator(final EqualityTuple theFrom) {
				return tuples(position(theFrom.getID()), mIDs.length);
			}

			@Override
			public SkippingIterator<EqualityTuple> iterator(final EqualityTuple theFrom, final EqualityTuple theTo) {
				return tuples(position(theFrom.getID()), Math.max(position(theFrom.getID()), position(theTo.getID())));
			}

			@Override
			public long size() {
				return mIDs.length;
			}

			@Override
			public java.util.Comparator<EqualityTuple> comparator() {
				return EqualityTupleComparator.ID_ONLY;
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * The tuples at the positions from the first to before the second, in id order
	 */
	private SkippingIterator<EqualityTuple> tuples(final int theStart, final int theEnd) {
		final EqualityTuple[] aTuples = new EqualityTuple[theEnd - theStart];
		for (int i = 0; i < aTuples.length; i++) {
			aTuples[i] = EqualityTuples.create(mIDs[theStart + i], mCanonicals[theStart + i]);
		}
		return SkippingIterators.forArray(aTuples, EqualityTupleComparator.ID_ONLY);
	}

	/**
	 * The position of the first id not before the given one
	 */
	private int position(final long theID) {
		final int aPos = Arrays.binarySearch(mIDs, theID);
		return aPos >= 0 ? aPos : -aPos - 1;
	}

	private long canonical(final long theID) {
		final int aPos = Arrays.binarySearch(mIDs, theID);
		return aPos >= 0 ? mCanonicals[aPos] : theID;
	}

	@Deprecated
	@Override
	public EqualityReasoningLevel getLevel() {
		return mOptions.get(ReasoningOptions.EQUALITY_REASONING);
	}

	@Override
	public Metadata getOptions() {
		return mOptions;
	}

	@Override
	public boolean isOptionsUpdated(final Metadata theOptions) {
		return theOptions.get(ReasoningOptions.EQUALITY_REASONING) != getLevel()
		       || !Objects.equals(theOptions.get(ReasoningOptions.SCHEMA_GRAPHS), mOptions.get(ReasoningOptions.SCHEMA_GRAPHS));
	}

	/**
	 * Computes the closure anew from the data of the connection and writes it to the directory; the returned index is
	 * acquired, this one is left as it is (its holder releases it).
	 */
	@Override
	public EqualityIndex update(final IndexConnection theConnection, final Function<EqualityIndex, Reasoner> theReasonerSupplier) throws Exception {
		final boolean aInferred = mCurrentOptions.get().get(ReasoningOptions.EQUALITY_REASONING) == EqualityReasoningLevel.FULL;
		final LongLongHashMap aParents = new LongLongHashMap();

		// the explicit owl:sameAs statements first, then (FULL) the equalities inferred by a reasoner that sees the
		// closure so far, until a round adds none
		RocksEqualityIndex aIndex = new RocksEqualityIndex(mDir, mCurrentOptions, new long[][] { new long[0], new long[0] });
		boolean aExplicit = true;
		// the data is read in the connection's transaction, or in one begun (and rolled back) here when the state is
		// computed as a connection opens
		final boolean aInTx = IndexUtils.initTx(theConnection);
		try {
			while (true) {
				final Reasoner aReasoner = theReasonerSupplier.apply(aIndex);
				final EqualityAxiomsEngine aEngine = new EqualityAxiomsEngine(theConnection, aReasoner, aReasoner.getSchemaGraphs(), !aExplicit);
				boolean aChanged = false;
				try (CloseableIterator<EqualityTuple> aTuples = aEngine.getEqualityTuples(aExplicit)) {
					while (aTuples.hasNext()) {
						final EqualityTuple aTuple = aTuples.next();
						aChanged |= union(aParents, aTuple.getID(), aTuple.getCanonical());
					}
				}
				if (aChanged) {
					aIndex = new RocksEqualityIndex(mDir, mCurrentOptions, tuples(aParents));
				}
				if (!aInferred || (!aExplicit && !aChanged)) {
					break;
				}
				aExplicit = false;
			}
		}
		finally {
			if (!aInTx) {
				IndexUtils.rollbackAndRethrow(theConnection);
			}
		}

		if (mDir != null) {
			Files.createDirectories(mDir.toPath());
			write(new File(mDir, FILE_NAME), aIndex.mIDs, aIndex.mCanonicals);
			LOGGER.debug("Equality index of {} values written in {}", aIndex.mIDs.length, mDir);
		}
		return aIndex.acquire();
	}

	/**
	 * Joins the classes of the two ids, the larger root becoming the root of both; true if they were apart.
	 */
	static boolean union(final LongLongHashMap theParents, final long theID1, final long theID2) {
		final long aRoot1 = find(theParents, theID1);
		final long aRoot2 = find(theParents, theID2);
		if (aRoot1 == aRoot2) {
			return false;
		}
		theParents.put(Math.min(aRoot1, aRoot2), Math.max(aRoot1, aRoot2));
		return true;
	}

	private static long find(final LongLongHashMap theParents, final long theID) {
		long aRoot = theID;
		while (theParents.containsKey(aRoot)) {
			aRoot = theParents.get(aRoot);
		}
		// path compression
		long aID = theID;
		while (aID != aRoot) {
			final long aNext = theParents.get(aID);
			theParents.put(aID, aRoot);
			aID = aNext;
		}
		return aRoot;
	}

	static long[][] tuples(final LongLongHashMap theParents) {
		final long[] aIDs = theParents.keys().toArray();
		Arrays.sort(aIDs);
		final long[] aCanonicals = new long[aIDs.length];
		for (int i = 0; i < aIDs.length; i++) {
			aCanonicals[i] = find(theParents, aIDs[i]);
		}
		return new long[][] { aIDs, aCanonicals };
	}

	private static long[][] read(final File theFile) throws IOException {
		if (!theFile.exists()) {
			return new long[][] { new long[0], new long[0] };
		}
		try (DataInputStream aIn = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile)))) {
			final int aSize = aIn.readInt();
			final long[] aIDs = new long[aSize];
			final long[] aCanonicals = new long[aSize];
			for (int i = 0; i < aSize; i++) {
				aIDs[i] = aIn.readLong();
				aCanonicals[i] = aIn.readLong();
			}
			return new long[][] { aIDs, aCanonicals };
		}
	}

	private static void write(final File theFile, final long[] theIDs, final long[] theCanonicals) throws IOException {
		final File aTmp = new File(theFile.getPath() + ".tmp");
		try (DataOutputStream aOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(aTmp)))) {
			aOut.writeInt(theIDs.length);
			for (int i = 0; i < theIDs.length; i++) {
				aOut.writeLong(theIDs[i]);
				aOut.writeLong(theCanonicals[i]);
			}
		}
		Files.move(aTmp.toPath(), theFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void close() throws IndexException {
	}
}
