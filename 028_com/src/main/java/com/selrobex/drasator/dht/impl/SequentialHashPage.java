/*
 * Stores entries as a sequence scanned linearly by key, with new entries placed in the first page
 * of the overflow chain that has room. Subclasses decide whether an entry fits and how it is
 * written.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.util.Iterator;

abstract class SequentialHashPage extends AbstractHashPage {

    SequentialHashPage(PagedDiskHashTable dht) {
        super(dht);
    }

    /**
     * Linear scan over this page's iterator; when removing, the result is rebuilt from the
     * caller's key and the current value before the iterator removes the entry, so it does not
     * rely on the removed cursor.
     */
    EntryCursor find(byte[] key, boolean remove) {
        Iterator<EntryCursor> entries = iterator();
        EntryCursor entry = null;
        while (entries.hasNext()) {
            entry = entries.next();
            if (entry.keyEquals(key)) {
                if (remove) {
                    entry = new ArrayEntry(key, entry.value());
                    entries.remove();
                }
                return entry;
            }
        }
        return null;
    }

    @Override
    public EntryCursor get(byte[] key) {
        return find(key, false);
    }

    @Override
    public EntryCursor remove(byte[] key) {
        return find(key, true);
    }

    @Override
    public EntryCursor put(EntryCursor entry, HashPage.PutType putType) throws IOException {
        if (!entryValid(entry)) {
            throw new IllegalArgumentException("Entry not valid: " + debugString(entry));
        }
        EntryCursor result = putType == HashPage.PutType.INSERT ?
                             null :
                             find(entry.key(), putType == HashPage.PutType.REPLACE);

        if (result == null || putType == HashPage.PutType.REPLACE) {
            put(entry);
        }

        return result;
    }

    boolean entryValid(EntryCursor entry) {
        return true;
    }

    /**
     * Moves along the overflow chain to the first page where the entry fits, or to the last page
     * when none does.
     */
    void put(EntryCursor entry) throws IOException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Put Page: {} Entry: {}", address, debugString(entry));
        SequentialHashPage page = this;
        while (!page.entryFits(entry) && page.overflow != null) {
            page = (SequentialHashPage) page.overflow();
        }
        page.putMaybeFits(entry);
    }

    /**
     * When the entry does not fit here, the table adds an overflow page; an entry that does not
     * fit even an empty page is refused with an exception.
     */
    HashPage putMaybeFits(EntryCursor entry) throws IOException {
        SequentialHashPage page = this;
        if (page.entryFits(entry)) {
            page.putDefinitelyFits(entry);
        }
        else {
            page = (SequentialHashPage) dht.addOverflowPage(page);
            if (!page.entryFits(entry)) {
                throw new RuntimeException("not implemented: put large key/value pair " + entry.entryLength());
            }
            page.putDefinitelyFits(entry);
        }
        return page;
    }

    protected abstract boolean entryFits(EntryCursor entry);

    protected abstract void putDefinitelyFits(EntryCursor entry) throws IOException;
}
