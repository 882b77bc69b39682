package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageNotFoundException;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * Static helpers only; not instantiable.
 */
public final class DiskIndexUtils {

    private DiskIndexUtils() {

    }

    /**
     * Convenience method for generating a <code>KeysIO</code> instance for the specified pages.
     *
     * @param theKeysPage   the page containing the key data
     * @param thePositionsPage  the page containing the position index data
     * @param theCompressor the compression strategy used by the collection
     *
     * @param <T> the type of data the collection contains
     *
     * @return  the keys IO
     */
    public static final <T> KeysIO<T> getKeysIO(final Page theKeysPage,
                                                      final Page thePositionsPage,
                                                      final SortedDataCompressor<T> theCompressor) {
        return new PagedKeysIO<T>(theKeysPage, thePositionsPage, theCompressor);
    }

    /**
     * Resolves the key and positions pages named by the spec from the same manager. If either page
     * is missing, PageNotFoundException is thrown before any KeysIO is built.
     * BPlusForest.createCollection performs the same lookup.
     */
    public static final <T> KeysIO<T> getKeysIO(final PageManager theKeys,
                                                      final IndexedCollectionSpec<T> theSpec) throws PageNotFoundException, IOException {
        Page aKeyPage = theKeys.getPage(theSpec.getKeyPage(), true);
        Page aPosPage = theKeys.getPage(theSpec.getPositionsPage(), true);
        SortedDataCompressor<T> aCompressor = theSpec.getCompressor();

        return getKeysIO(aKeyPage, aPosPage, aCompressor);
    }

}
