/*
 * Gives one caller transactional access to a shared geospatial index. Reads such as size, get,
 * within, nearby and iterator each acquire a searcher from the shared SearcherManager and need no
 * transaction. Writes need begin() first; they take the shared writer on first use and keep it
 * until commit, rollback or close. commit makes changes visible to later reads by committing,
 * releasing the writer and refreshing the searcher manager. The iterators from within, nearby and
 * iterator keep their searcher, and its release is handed to LuceneUtils.search together with the
 * manager.
 */
package com.selrobex.drasator.spatial.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.search.waldo.IndexWriterManager;
import com.selrobex.drasator.search.waldo.LuceneUtils;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.GeospatialOptions;
import com.selrobex.drasator.spatial.Shapes;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.query.SpatialArgs;
import org.apache.lucene.spatial.query.SpatialOperation;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Rectangle;
import org.locationtech.spatial4j.shape.Shape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static java.lang.Math.min;

final class LuceneGeospatialIndexConnection implements GeospatialIndexConnection {
  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneGeospatialIndexConnection.class);

  private final LuceneGeospatialIndex mIndex;
  private final IndexWriterManager mWriterManager;
  private final SearcherManager mSearcherManager;

  /**
   * True from begin until commit, rollback or close ends the transaction; every write checks it.
   */
  private boolean mInTransaction;
  /**
   * Writer borrowed from the shared manager on the first write of a transaction; null when none is
   * held.
   */
  private IndexWriter mIndexWriter;

  public LuceneGeospatialIndexConnection(LuceneGeospatialIndex theIndex) {
    mIndex = theIndex;
    mWriterManager = theIndex.getWriterManager();
    mSearcherManager = theIndex.getSearcherManager();

    mInTransaction = false;
  }

  @Override
  public long size() throws GeoException {
    try {
      return _size();
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  private long _size() throws IOException {
    IndexSearcher aSearcher = mSearcherManager.acquire();
    try {
      // numDocs counts only live documents, so deletions already visible to this searcher are
      // excluded.
      return aSearcher.getIndexReader().numDocs();
    } finally {
      mSearcherManager.release(aSearcher);
    }
  }

  @Override
  public double distance(Point thePoint, Point theOther) {
    return mIndex.getSpatialContext().getDistCalc().distance(thePoint, theOther);
  }

  @Override
  public Optional<Feature> get(long theId) throws GeoException {
    try {
      return _get(theId);
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  private Optional<Feature> _get(long theId)
      throws IOException {
    IndexSearcher aSearcher = mSearcherManager.acquire();
    try {
      // Looks up the feature by its id term and fetches at most one hit.
      TopDocs aResults = aSearcher.search(new TermQuery(LuceneUtils.term(theId)), 1);
      if (aResults.totalHits == 0) {
        return Optional.empty();
      }

      return Optional.of(toShapeRef(aSearcher.doc(aResults.scoreDocs[0].doc)));
    } finally {
      mSearcherManager.release(aSearcher);
    }
  }

  @Override
  public CloseableIterator<Feature> within(Shape theBox) throws GeoException {

    try {
      return _within(theBox);
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  private CloseableIterator<Feature> search(IndexSearcher theSearcher, Query theQuery, Sort theSort) throws IOException {
	// Page size comes from database metadata and is clamped to at least 1, so a configured 0 or
	// negative value becomes 1.
	int aPageSize = Math.max(1, mIndex.getDBMetadata().get(GeospatialOptions.SPATIAL_RESULT_PAGE_SIZE));

	// The searcher is handed over together with its manager; it is not released here.
	CloseableIterator<ScoreDoc> aIter = LuceneUtils.search(mSearcherManager, theSearcher, theQuery, theSort, aPageSize);

	// Documents are loaded lazily as the caller advances, and each is decoded back into a Feature
	// from its stored shape bytes.
	return CloseableIterator.transform(aIter, doc -> {
	  try {
        return toShapeRef(theSearcher.doc(doc.doc));
	  }
	  catch (IOException e) {
        LOGGER.error("There was an error converting a document to a shape", e);
		// A load failure closes the underlying iterator and yields null for that element.
		aIter.close();
	  	return null;
	  }
	});
  }

  private CloseableIterator<Feature> _within(Shape theBox) throws IOException {
	// This searcher is released here only if the search fails. Otherwise the iterator returned by search releases it.
	IndexSearcher aSearcher = mSearcherManager.acquire();

    LOGGER.debug("Searching for all shapes within {}", theBox);

    try {
      // IsWithin matches only shapes that lie entirely inside theBox.
      Query aQuery = mIndex.getSpatialStrategy().makeQuery(new SpatialArgs(SpatialOperation.IsWithin, theBox));
      ValueSource aValueSource = mIndex.getSpatialStrategy().makeDistanceValueSource(theBox.getCenter());
      // Orders results by ascending distance from the box centre; the sort field is rewritten
      // against this searcher before use.
      Sort aDistanceSort = new Sort(aValueSource.getSortField(false).rewrite(aSearcher));

      return search(aSearcher, aQuery, aDistanceSort);
    } catch (IOException | RuntimeException e) {
      mSearcherManager.release(aSearcher);
      throw e;
    }
  }

  private Feature toShapeRef(Document theDoc) throws IOException {
    // Decodes the binary copy of the shape that LuceneSpatialIndexes.document stored under the
    // strategy's field name, not the indexed grid terms.
    Shape aShape = Shapes.read(mIndex.getSpatialContext().getBinaryCodec(), theDoc.getField(mIndex.getSpatialStrategy().getFieldName()).binaryValue().bytes);

    return Feature.create(LuceneUtils.id(theDoc), aShape);
  }

  @Override
  public Iterator<Feature> iterator() throws GeoException {
    try {
      return _iterator();
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  private Iterator<Feature> _iterator() throws IOException {
	IndexSearcher aSearcher = mSearcherManager.acquire();

	// With no live documents the search is skipped, the searcher is released at once and an empty
	// iterator is returned.
	int aTotalDocs = aSearcher.getIndexReader().numDocs();
	if (aTotalDocs > 0) {
      try {
        // Results come in document-id order, with no scoring and no distance computation.
        return search(aSearcher, new MatchAllDocsQuery(), Sort.INDEXORDER);
      } catch (IOException | RuntimeException e) {
        mSearcherManager.release(aSearcher);
        throw e;
      }
	}
    mSearcherManager.release(aSearcher);
    return Collections.emptyIterator();
  }

  @Override
  public CloseableIterator<Feature> nearby(Point theLocation, double theRadius) throws GeoException {
    try {
      return _nearby(theLocation, theRadius);
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  private CloseableIterator<Feature> _nearby(Point theLocation, double theRadius) throws IOException {
	IndexSearcher aSearcher = mSearcherManager.acquire();

    LOGGER.debug("Search for locations within {} of {}", theRadius, theLocation);

    try {
      // Intersects matches any shape that touches the circle around theLocation, not only shapes
      // lying inside it.
      Query aQuery = mIndex.getSpatialStrategy().makeQuery(
          new SpatialArgs(SpatialOperation.Intersects,
              mIndex.getSpatialContext().makeCircle(theLocation, theRadius)));

      ValueSource aValueSource = mIndex.getSpatialStrategy().makeDistanceValueSource(theLocation);
      // Results come nearest first, by distance from theLocation.
      Sort aDistanceSort = new Sort(aValueSource.getSortField(false).rewrite(aSearcher));

      return search(aSearcher, aQuery, aDistanceSort);
    } catch (IOException | RuntimeException e) {
      mSearcherManager.release(aSearcher);
      throw e;
    }
  }

  @Override
  public long withinSize(Shape theShape) throws GeoException {
    // Returns an estimate, not a count: the live document total scaled by the shape's share of the
    // whole world's area. For example, a shape covering a quarter of the world's area in an index
    // of 1000 documents gives 250. A shape's area is capped at the world's area, so any larger
    // shape gives the full count.
    Rectangle theWorld = mIndex.getSpatialContext().makeRectangle(-180, 180, -90, 90);
    double aArea = theWorld.getArea(mIndex.getSpatialContext());
    double aIntersection = min(theShape.getArea(mIndex.getSpatialContext()), aArea);
    // The cast truncates, so an estimate of 2.9 becomes 2.
    return (long) ((aIntersection / aArea) * size());
  }

  @Override
  public long nearbySize(Point thePoint, double theRadius) throws GeoException {
    // Applies the same area estimate to a circle of theRadius around thePoint.
    return withinSize(mIndex.getSpatialContext().makeCircle(thePoint, theRadius));
  }

  @Override
  public void close() throws GeoException {
    try {
      // Releases any held writer without committing or rolling back, and clears the transaction
      // flag.
      releaseIndexWriter();
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  @Override
  public void clear() throws GeoException {
    LOGGER.debug("Clearing all features from the index");

    try {
      // Removes every document in the index; the removal becomes visible to reads only after
      // commit.
      acquireIndexWriter().deleteAll();
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  @Override
  public void remove(Feature theShape) throws GeoException {
    checkNotNull(theShape);

    LOGGER.debug("Removing a feature from the index: {}", theShape);

    try {
      // Deletes by id term, so every document with that id is removed; an unknown id has no
      // effect.
      acquireIndexWriter().deleteDocuments(LuceneUtils.term(theShape.getId()));
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  @Override
  public void remove(Iterable<Feature> theShapes) throws GeoException {
    checkNotNull(theShapes);

    LOGGER.debug("Removing features from the index: {}", theShapes);

    try {
      // The writer is acquired on the first pass and reused for the rest; an empty iterable
      // acquires none and so never runs the transaction check.
      for(Feature aFeature : theShapes) {
        acquireIndexWriter().deleteDocuments(LuceneUtils.term(aFeature.getId()));
      }
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  @Override
  public void add(Feature theShape) throws GeoException {
    checkNotNull(theShape);

    LOGGER.debug("Adding a shape to the spatial index: {}", theShape);

    try {
      acquireIndexWriter().addDocument(LuceneSpatialIndexes.document(mIndex.getSpatialStrategy(), theShape));
    } catch (Throwable e) {
      // Throwable is caught because building the document wraps IOException in RuntimeException
      // and acquiring the writer wraps InterruptedException. A GeoException is rethrown as it is,
      // and anything else, including the IllegalStateException raised when no transaction is open,
      // becomes a GeoException.
      propagateIfInstanceOf(e, GeoException.class);
      throw new GeoException(e);
    }
  }

  @Override
  public void update(Feature theShape) throws GeoException {
    checkNotNull(theShape);

    LOGGER.debug("Updating a shape in the spatial index: {}", theShape);

    try {
      // updateDocument deletes any document with this id and adds the new one, so an absent id
      // behaves like add.
      acquireIndexWriter().updateDocument(LuceneUtils.term(theShape.getId()),
              LuceneSpatialIndexes.document(mIndex.getSpatialStrategy(), theShape));
    } catch (Throwable e) {
      propagateIfInstanceOf(e, GeoException.class);
      throw new GeoException(e);
    }
  }

  @Override
  public void add(Iterable<Feature> theShapes) throws GeoException {
    checkNotNull(theShapes);

    LOGGER.debug("Adding a collection of shapes to the spatial index");

    try {
      // transform is lazy, so documents are built as addDocuments consumes them; a failure while
      // building one surfaces as a RuntimeException, because only IOException is caught.
      Iterable<Document> docs = Iterables.transform(theShapes,
              aFeature -> LuceneSpatialIndexes.document(mIndex.getSpatialStrategy(), aFeature));

      acquireIndexWriter().addDocuments(docs);
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  @Override
  public void begin() throws GeoException {
    LOGGER.debug("Starting transaction");

    assertNotInTx();

    // No writer is taken yet; one is acquired on the first write.
    mInTransaction = true;
  }

  @Override
  public void prepare() throws GeoException {
    LOGGER.debug("Preparing transaction");

    assertInTx();

    // A transaction with no writes has nothing to prepare.
    if (mIndexWriter == null) {
      return;
    }

    try {
      // Runs the first phase of Lucene's two-phase commit; commit completes it.
      mIndexWriter.prepareCommit();
    } catch (IOException e) {
      throw new GeoException(e);
    }
  }

  @Override
  public void commit() throws GeoException {
    LOGGER.debug("Committing transaction");

    assertInTx();

    try {
      // With no writes there is nothing to commit, but the finally block still ends the
      // transaction.
      if (mIndexWriter == null) {
        return;
      }
      mIndexWriter.commit();
      releaseIndexWriter();
      // Reopens the shared searcher so later reads see the committed changes.
      mSearcherManager.maybeRefresh();
    } catch (IOException e) {
      throw new GeoException(e);
    } finally {
      // The transaction ends even when the commit fails.
      mInTransaction = false;
    }
  }

  @Override
  public void rollback() throws GeoException {
    LOGGER.debug("Rolling back transaction");

    assertInTx();

    try {
      if (mIndexWriter == null) {
        return;
      }
      // Discards the changes made since the last commit.
      mIndexWriter.rollback();
      releaseIndexWriter();
    } catch (IOException e) {
      throw new GeoException(e);
    } finally {
      mInTransaction = false;
    }
  }

  private void assertNotInTx() throws IllegalStateException {
    checkState(!mInTransaction, "You cannot be in a transaction in order to complete this operation.");
  }

  private void assertInTx() throws IllegalStateException {
    checkState(mInTransaction, "You *must* be in a transaction to complete this operation.");
  }

  private IndexWriter acquireIndexWriter() throws RuntimeException {
    assertInTx();

    try {
      // Borrowed lazily, so a transaction without writes never takes the shared writer.
      if (mIndexWriter == null) {
        mIndexWriter = mWriterManager.acquire();
      }
    } catch (InterruptedException e) {
      // An interrupt while waiting for the writer surfaces as an unchecked exception.
      throw new RuntimeException(e);
    }

    return mIndexWriter;
  }

  private void releaseIndexWriter() throws IOException {
    try {
      if (mIndexWriter != null) {
        mWriterManager.release(mIndexWriter);
      }
    }
    finally {
      // Cleared even if release throws, so the connection keeps no reference to a writer it has
      // handed back.
      mIndexWriter = null;
      // Releasing the writer also ends any transaction.
      mInTransaction = false;
    }
  }
}
