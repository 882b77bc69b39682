/*
 * Keeps each collection as a SortedArray backed by its own file in a subdirectory of the given
 * index directory, instead of in plain memory. The file name comes from the spec's key page, so
 * the same key page reopens the same file, and isEmpty discards what was stored before. The sorter
 * and flush behaviour come from the parent class, and close closes the subdirectory.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An implementation of an {@link com.selrobex.drasator.index.IndexedCollectionManager} which persists its differential index to a specific location on disk.
 *
 */
public final class MemPersistentIndexManager extends MemIndexedCollectionManager {

  private final DiskDirectory mDir;

  public MemPersistentIndexManager(final DiskDirectory theDir) throws IOException {
    Preconditions.checkNotNull(theDir, "Directory cannot be null");
    // The subdirectory name is the default value of DiskOptions.DIFF_FILENAME, resolved under the
    // given root.
    Path aDiffLocation = theDir.getRootDir().resolve(DiskOptions.DIFF_FILENAME.getDefaultValue());

    // Uses the same file factory as the parent directory.
    mDir = new DiskDirectory(aDiffLocation, theDir.getFileFactory());
  }

  @Override
  public <T> IndexedCollection<T> createCollection(final IndexedCollectionSpec<T> theType, final boolean isEmpty) throws IndexException {
    try {
      final int aKeyPage = theType.getKeyPage();

      // Splits the key page by the count of IndexOrder constants into a quotient and a remainder,
      // k = q * N + r, and both parts go into the file name.
      final int aIndexOrder = aKeyPage / IndexOrder.values().length;
      final int aDiffIndexOrder = (aKeyPage % IndexOrder.values().length);
      // A zero-padded two-digit quotient followed by the remainder. For example, quotient 3 and
      // remainder 0 give "index.030".
      final String aFileName = String.format("index.%02d%d", aIndexOrder, aDiffIndexOrder);

      final IOFile mFile = mDir.getFile(aFileName, IOFile.Mode.READ_WRITE);
      final SortedArray<T> array = SortedArray.build(mFile, theType.getCompressor(), theType.getComparator());
      // The existing file is opened first and then cleared, so an empty collection never shows
      // data left from earlier runs.
      if (isEmpty) {
        array.clear();
      }

      return array;
    } catch (IOException e) {
      // The interface only allows IndexException, so I/O failures are wrapped.
      throw new IndexException(e);
    }
  }

  @Override
  public void close() throws IOException {
    if (mDir != null)
      mDir.close();
  }

  @Override
  public String toString() {
    // Names the index by the parent of the diff subdirectory, which is the directory passed to the
    // constructor.
    String aIndexName = mDir == null ? "" : mDir.getRootDir().getParent().toString();

    return "MemDifferentialIndex(" + aIndexName + ")";
  }
}
