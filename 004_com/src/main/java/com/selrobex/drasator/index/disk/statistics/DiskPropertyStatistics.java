/*
 * Stores per-property statistics, an object-object cardinality and a quasi-functional flag, as
 * PropertyStatisticsBean entries in a B+ tree. Reads probe the tree with a bean built from the
 * property ID. Writes insert a single bean through the tree's insert updater. The nested
 * compressor writes every bean in full, so no entry depends on its neighbour when decoded.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * ObjectProperty statistics that are backed by a BTree
 * 
 * </p>
 * 
 */
public class DiskPropertyStatistics extends PropertyStatistics {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

    private final BPlusTree<PropertyStatisticsBean> mTree;

    DiskPropertyStatistics(BPlusTree<PropertyStatisticsBean> theTree) {
        mTree = theTree;
    }

    @Override
    protected PropertyStatisticsBean getPropertyStatistics(long theProp) {
        // Besides the property ID, the probe carries the placeholder values false and -1. If tree
        // access fails, the probe itself is returned, so the caller sees cardinality -1 and a
        // non-functional property instead of an exception.
        PropertyStatisticsBean aBean = new PropertyStatisticsBean(theProp, false, -1);
        try {
            return mTree.get(aBean);

        }
        catch (IndexException e) {
            LOGGER.error("Error getting property statistics from disk", e);
            return aBean;
        }
    }

    @Override
    protected void addPropertyStatistics(long theProp, double theOOCard, boolean theIsFunc) {
        try {
            // Failures are logged and rethrown unchecked, so callers can tell that a write was lost.
            IndexUpdaters.update(mTree.insert(), new PropertyStatisticsBean(theProp, theIsFunc, theOOCard));
        }
        catch (Exception e) {
            LOGGER.error("Error storing property statistics to disk", e);
            throw new RuntimeException("Error storing property statistics to disk", e);
        }
    }

    /**
     * Layout per bean: the property as a variable-length long, the cardinality as an 8-byte
     * double, then one flag byte that is 1 for quasi-functional and 0 otherwise.
     */
    static class DiskPropertyStatisticsCompressor extends AbstractDataCompressor<PropertyStatisticsBean> implements
            SortedDataCompressor<PropertyStatisticsBean> {

        @Override
        protected void compressTo(ByteWriter theWriter, PropertyStatisticsBean theCurrent) throws IOException {
            theWriter.writeVLong(theCurrent.getProperty());
            theWriter.writeDouble(theCurrent.getObjectObjectCardinality());
            theWriter.writeByte((byte) (theCurrent.isQuasiFunctional() ? 1 : 0));
        }

        @Override
        protected void compressTo(ByteWriter theWriter, PropertyStatisticsBean thePrevious, PropertyStatisticsBean theCurrent) throws IOException {
            // The previous bean is ignored, and each entry is written in full, so any entry
            // decodes without its predecessor.
            compressTo(theWriter, theCurrent);
        }

        @Override
        protected PropertyStatisticsBean decompressFrom(ByteReader theReader) throws IOException {
            long aProp = theReader.readVLong();
            double aOOCard = theReader.readDouble();
            byte aIsFunc = theReader.readByte();
            // Only a flag byte of exactly 1 reads back as true; any other value reads as false.
            return new PropertyStatisticsBean(aProp, aIsFunc == 1 ? true : false, aOOCard);
        }

        @Override
        protected PropertyStatisticsBean decompressFrom(ByteReader theReader, PropertyStatisticsBean thePrevious) throws IOException {
            return decompressFrom(theReader);
        }

        @Override
        protected PropertyStatisticsBean[] array(int theSize) {
            return new PropertyStatisticsBean[theSize];
        }

        @Override
        public int uncompressedSize() throws UnsupportedOperationException {
            return 20;
        }

    }

}
