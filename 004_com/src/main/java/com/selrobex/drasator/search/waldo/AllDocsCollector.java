/*
 * Lucene collector that gathers index-wide ids of matching documents, up to a fixed cap and
 * without scoring.
 */
package com.selrobex.drasator.search.waldo;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.SimpleCollector;

public class AllDocsCollector extends SimpleCollector {

  private int mDocBase;
  private final IntArrayList mDocs = new IntArrayList();
  private final int mMaxSize;
  
  public AllDocsCollector(int theMaxSize) {
    super();
    mMaxSize = theMaxSize;
  }

  @Override
  protected void doSetNextReader(final LeafReaderContext context) throws IOException {
    super.doSetNextReader(context);
    // The base turns segment-local ids into index-wide ids. For example, base 1000 and doc 5 give
    // 1005.
    mDocBase = context.docBase;
  }

  public void collect(int doc) throws IOException {
    // Hits past the cap are dropped, so size never exceeds mMaxSize, and a cap of zero or less
    // collects nothing.
    if(mDocs.size() < mMaxSize)
      mDocs.add(mDocBase + doc);
  }

  public boolean needsScores() {
    return false;
  }

  public int size() {
    return mDocs.size();
  }

  public IntArrayList getDocs() {
    return mDocs;
  }
}
