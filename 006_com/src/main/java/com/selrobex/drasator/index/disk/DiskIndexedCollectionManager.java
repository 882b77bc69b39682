/*
 * Creates sorted or unsorted B+ tree builders, and read-side collections, over one forest opened
 * in a given directory. For each spec, the key page and positions page it names are fetched from
 * the forest's keys pages and wrapped in a KeysIO together with the spec's compressor. The
 * comparator and compressor also come from the spec, and values go to the forest's shared pages.
 * Flushing and closing act on the whole forest, so they affect every builder and collection made
 * here.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionBuilder;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DiskIndexedCollectionManager<T> implements IndexedCollectionManager<T> {
	
	private final BPlusForest mForest;
	
	/**
	 * With theClear false the directory must already exist, otherwise a FileNotFoundException
	 * carrying the directory name is thrown. With theClear true a missing directory is allowed and
	 * the forest is created clear.
	 */
	public DiskIndexedCollectionManager(File theDir, boolean theClear) throws IOException {
		Preconditions.checkNotNull(theDir, "No home directory provided");
		
		if (!theDir.exists() && !theClear) {
			throw new FileNotFoundException(theDir.getName());
		}
		
		DiskDirectory aDiffDirectory = new DiskDirectory(theDir, new ChannelFile.Factory());
		mForest = theClear ? BPlusForest.createClearForest(aDiffDirectory) : BPlusForest.createForest(aDiffDirectory);
	}
	
	@Override
	public IndexedCollectionBuilder<T> createBuilder(IndexedCollectionSpec<T> theType, boolean isSorted) throws IndexException {
		try {
			Page aKeyPage = mForest.getKeys().getPage(theType.getKeyPage(), true);
			Page aPosPage = mForest.getKeys().getPage(theType.getPositionsPage(), true);

			KeysIO<T> aKeysIO = DiskIndexUtils.getKeysIO(aKeyPage, aPosPage, theType.getCompressor());
	
			// Unlike createCollection, builders also get empty options and the forest's directory.
			BPlusTreeBuilderFactory<T> aFactory = BPlusTreeBuilderFactory.<T>factory()
                                                                      .options(Metadata.create())
                                                                      .directory(mForest.getDirectory())
            	                                                          .comparator(theType.getComparator())
                                                                      .compressor(theType.getCompressor())
                                                                      .keys(aKeysIO)
                                                                      .pages(mForest.getPages());
			
			return isSorted ? aFactory.createSorted() : aFactory.createUnsorted();
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public ExternalSorter<T> createSorter(IndexedCollectionSpec<T> theType) throws IndexException {
		// Relies on the unsorted builder also being an ExternalSorter; the cast fails at runtime
		// if it is not.
		return (ExternalSorter<T>) createBuilder(theType, false);
	}

	@Override
	public IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theType) throws IndexException {
		try {
			Page aKeyPage = mForest.getKeys().getPage(theType.getKeyPage(), true);
			Page aPosPage = mForest.getKeys().getPage(theType.getPositionsPage(), true);

			KeysIO<T> aKeysIO = DiskIndexUtils.getKeysIO(aKeyPage, aPosPage, theType.getCompressor());

			return BPlusTreeFactory.<T>factory().comparator(theType.getComparator())
					   						    .compressor(theType.getCompressor())
			   						            .keys(aKeysIO)
			   						            .pages(mForest.getPages())
			   						            .build();
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public void flush() throws IOException {
		mForest.flush();
	}
	
	@Override
	public void close() throws IOException {
		mForest.close();
	}
}
