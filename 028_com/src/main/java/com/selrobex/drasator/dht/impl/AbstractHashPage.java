package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base page implementation. Nothing is thread safe here because
 * we have unsynchronized writes to the bucket buffer
 */
/* package */ abstract class AbstractHashPage implements HashPage {

    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractHashPage.class);

    protected int address;

    protected PagedDiskHashTable dht;

    protected HashPage overflow;

    protected short entryCount;

    private boolean modified;

    /**
     * Indicates that page is a cached page instance
     */
    private boolean cached;

    AbstractHashPage(PagedDiskHashTable dht) {
        this.dht = dht;
        // Every page registers with HashPageTracker on creation, so each instance must be paired
        // with a dispose() call that reports it gone.
        HashPageTracker.pageCreated(this);
    }

    /**
     * A reused page starts empty with no overflow link and counts as modified, so it is written
     * out even if nothing is put into it.
     */
    public void reset(int addr) throws IOException {
        address     = addr;
        modified    = true;
        cached      = false;
        entryCount  = 0;
        overflow    = null;
    }

    public void dispose() {
        HashPageTracker.pageDisposed(this);
    }

    public int address() {
        return address;
    }

    public int capacity() {
        return dht.pageSize;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean isCached) {
        cached = isCached;
    }
    /**
     * The cast assumes every overflow page is an AbstractHashPage.
     */
    public AbstractHashPage overflow() {
        return (AbstractHashPage)overflow;
    }

    public void setOverflow(HashPage overflowPage) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Set {}.overflow to {}", address, overflowPage.address());
        }
        // The overflow address is stored in the page header, so changing the link makes the page
        // dirty.
        setModified(true);
        this.overflow = overflowPage;
    }

    public boolean hasOverflow() {
        return overflow != null;
    }

    public boolean isOverflow() {
        //Negative addresses represent overflow pages
        return address < 0;
    }

    public boolean isModified() {
        return modified;
    }

    protected void setModified(boolean isModified) {
        modified = isModified;
    }
    /**
     * Get a count of how many element pairs are stored together in this page (not including overflow pages).
     *
     * @return a count of the number of elements in this page
     */
    public short entryCount() {
        return entryCount;
    }

    /**
     * Get a count of how many element pairs are stored together in this page's overflow pages.
     *
     * @return a count of the number of elements in the overflow pages
     */
    public short entryOverflowCount() {
        // The sum is kept in a short and wraps past 32767 entries across the chain.
        short entryOverflowCount = 0;
        for (HashPage p = overflow; p != null; p = p.overflow()) {
            entryOverflowCount += p.entryCount();
        }
        return entryOverflowCount;
    }

    /**
     * Returns the number of bytes this page's overflow pages take up.
     *
     * @return the number of bytes in the overflow pages
     */
    public int byteOverflowCount() {
        int byteOverflowCount = 0;
        for (HashPage p = overflow; p != null; p = p.overflow()) {
            byteOverflowCount += p.byteCount();
        }
        return byteOverflowCount;
    }

    String debugString(EntryCursor entry) {
        return entry.toString();
    }

    /**
     * Logs the entries in this page and its overflow pages
     */
    @Override
    public void logEntries() {
        // This relies on the iterator yielding this page's entries first and then each overflow
        // page's in chain order. It moves to the next page once i reaches that page's entryCount.
        LOGGER.debug(debugString());
        String pad = "";
        AbstractHashPage b = this;
        int i = 0;
        for (EntryCursor entry : this) {
            LOGGER.debug(pad + b.address + " " + debugString(entry));
            i++;
            if (i == b.entryCount()) {
                b = b.overflow();
                i = 0;
                pad = pad + "   ";
                if (b != null) {
                    LOGGER.debug(pad + b.debugString());
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Page[" + address + "]";
    }
}
