/*
 * Keeps per-property statistics in a B+ tree on disk. Lookups and inserts both go through
 * PropertyStatisticsBean values: a bean carrying only the property id serves as the search key,
 * and a full bean is inserted as the stored value. The nested compressor defines the byte layout
 * of each bean in the tree pages. Disk errors in lookups and inserts are logged and swallowed, so
 * callers never receive them as exceptions.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskPropertyStatistics extends PropertyStatistics {
    /**
     * Messages are logged under the AbstractCharacteristicSetStatistics logger name, not under
     * this class.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);
    /**
     * Tree holding property statistics
     */
    private final BPlusTree<PropertyStatisticsBean> mTree;

    DiskPropertyStatistics(BPlusTree<PropertyStatisticsBean> theTree) {
        mTree = theTree;
    }

    @Override
    protected PropertyStatisticsBean getPropertyStatistics(final long theProp) {
        // Only the property id of this probe bean is meant for the lookup; if the lookup throws,
        // the probe itself, with cardinality -1.0 and not quasi-functional, is returned as the
        // result.
        PropertyStatisticsBean aBean = new PropertyStatisticsBean(theProp, false, -1.0);
        try {
            return mTree.get(aBean);
        } catch (IndexException e) {
            LOGGER.error("Error getting property statistics from disk", e);
            return aBean;
        }
    }

    @Override
    protected void addPropertyStatistics(final long theProp, final double theOOCard, final boolean theIsFunc) {
        try {
            // The insert takes effect only once finish is called; a failure is only logged, so the
            // caller is not told that the statistics were not stored.
            mTree.insert().value(new PropertyStatisticsBean(theProp, theIsFunc, theOOCard)).finish();
        } catch (Exception e) {
            LOGGER.error("Error storing property statistics to disk", e);
        }
    }

    static class DiskPropertyStatisticsCompressor extends AbstractDataCompressor<PropertyStatisticsBean> implements SortedDataCompressor<PropertyStatisticsBean> {

        @Override
        protected void compressTo(ByteWriter theWriter, PropertyStatisticsBean theCurrent) throws IOException {
            // Each bean is written as the property id in variable-length form, then the
            // cardinality as a double, then one flag byte that is 1 for quasi-functional and 0
            // otherwise.
            theWriter.writeVLong(theCurrent.getProperty());
            theWriter.writeDouble(theCurrent.getObjectObjectCardinality());
            theWriter.writeByte((byte) (theCurrent.isQuasiFunctional() ? 1 : 0));
        }

        @Override
        protected void compressTo(ByteWriter theWriter, PropertyStatisticsBean thePrevious, PropertyStatisticsBean theCurrent) throws IOException {
            // The previous value is ignored, so each bean is encoded on its own with no delta
            // against its neighbour.
            compressTo(theWriter, theCurrent);
        }

        @Override
        protected PropertyStatisticsBean decompressFrom(ByteReader theReader) throws IOException {
            long aProp = theReader.readVLong();
            double aOOCard = theReader.readDouble();
            byte aIsFunc = theReader.readByte();
            // Any flag byte other than 1 decodes as not quasi-functional.
            return new PropertyStatisticsBean(aProp, aIsFunc == 1, aOOCard);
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
