/*
 * Holds the shared state of a dictionary value store backed by a read-write file channel: the
 * mapping dictionary, an element counter and the ValueIO codec that encodes values. The
 * constructor builds the codec from the metadata options, and subclasses that read a stored header
 * may replace it later. Closing releases the channel.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;

import java.util.concurrent.atomic.LongAdder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractValueFile implements ValueFile {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractValueFile.class);

	/**
	 * Read once from a system property, defaulting to true; unlike the other compression settings
	 * it is not taken from the metadata options.
	 */
	public static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.dht.dictionary.compress.literal", true);

	protected FileChannel channel;
	protected final MappingDictionary mDictionary;

	protected final LongAdder size = new LongAdder();
	protected ValueIO mValueIO;

	public AbstractValueFile(MappingDictionary theDictionary, File file, Metadata options) throws FileNotFoundException {
		mDictionary = theDictionary;

		// Mode "rw" creates the file if it is absent; if the file cannot be opened or created, the
		// constructor throws FileNotFoundException.
		channel = new RandomAccessFile(file, "rw").getChannel();

		boolean compressURIs = (boolean) options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
		boolean compressLiteralTypes = COMPRESS_LITERAL_TYPES;
		int compressLiteralThreshold = (int) options.get(DiskOptions.DICT_COMPRESS_LITERAL);
		mValueIO = new ValueIO(compressURIs, compressLiteralTypes, compressLiteralThreshold,
		                       options.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler(), options.is(DatabaseOptions.EDGE_PROPERTIES));
	}

	@Override
	public ValueIO io() {
		return mValueIO;
	}

	public long size() {
		return size.longValue();
	}

	@Override
	public long estimatedSize() {
		return size();
	}

	@Override
	public void close() throws IOException {
		channel.close();
		// Once nulled, any later use of the channel by a subclass fails instead of reaching a
		// closed file.
		channel = null;
	}

}
