/*
 * Base for value files. It opens the backing file for reading and writing and holds the entry
 * count that subclasses update. It also builds the ValueIO encoder from the options: namespace
 * compression and the literal threshold come from the supplied metadata, and literal-type
 * compression comes from a system property.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;

import io.netty.util.internal.chmv8.LongAdder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base defining the internal file format for the backing value files</p>
 *
 */
public abstract class AbstractValueFile implements ValueFile {
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractValueFile.class);

	/**
	 * Read once when the class loads and defaults to true, so changing the property afterwards
	 * affects no value file.
	 */
	public static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.dht.dictionary.compress.literal", true);

	/**
	 * The backing file
	 */
	protected FileChannel channel;

	/**
	 * The mapping dictionary backed by this file
	 */
	protected final MappingDictionary mDictionary;

	/**
	 * The number of entries in the dictionary
	 */
	protected final LongAdder size = new LongAdder();

	protected ValueIO mValueIO;

	public AbstractValueFile(final MappingDictionary theDictionary, final File theFile, final Metadata theOpts) throws FileNotFoundException {
		mDictionary = theDictionary;
		// Mode "rw" creates the file when it is absent and keeps any existing contents.
		channel = new RandomAccessFile(theFile, "rw").getChannel();
		boolean aCompressURIs = theOpts.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
		boolean aCompressLiteralTypes = COMPRESS_LITERAL_TYPES;
		int aCompressLiteralThreshold = theOpts.get(DiskOptions.DICT_COMPRESS_LITERAL);
		mValueIO = new ValueIO(aCompressURIs, aCompressLiteralTypes, aCompressLiteralThreshold);
	}

	@Override
	public ValueIO io() {
		return mValueIO;
	}

	/**
	 * @see com.selrobex.drasator.dht.dictionary.ValueFile#size()
	 */
	@Override
	public long size() {
		return size.longValue();
	}

	/**
	 * @see com.selrobex.drasator.dht.dictionary.ValueFile#close()
	 */
	@Override
	public void close() throws IOException {
		channel.close();
		// Clearing the field makes later use of the channel fail instead of reaching a closed
		// channel.
		channel = null;
	}
}
