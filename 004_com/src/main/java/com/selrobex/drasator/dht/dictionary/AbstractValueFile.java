/*
 * Shared base for dictionary value files. It opens the backing file channel, builds the ValueIO
 * codec from database metadata, and keeps an entry count that subclasses raise as values are
 * added. Read-only dictionary mode opens the file for reading only, and any other mode opens it
 * read-write and creates it if it is absent.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.io.LanguageHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractValueFile implements ValueFile {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractValueFile.class);

    /**
     * Are literal datatypes compressed?
     */
    public static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.dht.dictionary.compress.literal", true);

    protected FileChannel channel;

    protected final MappingDictionary mDictionary;

    /**
     * Entry count behind estimatedSize; subclasses add to it, and LongAdder keeps concurrent
     * increments cheap.
     */
    protected final LongAdder size = new LongAdder();

    /**
     * Not final so that a subclass can replace the codec, for example with settings read from an
     * existing file header.
     */
    protected ValueIO mValueIO;

    /**
     * Create an empty value file
     *  @param file the file
     *
     * @throws IOException in case of an IO error
     * @param theDictionary the dictionary instance.
     * @param options the options
     */
    public AbstractValueFile(MappingDictionary theDictionary, Path file, Metadata options) throws IOException {
        mDictionary = theDictionary;
        DictionaryMode mode = (DictionaryMode) options.get(DictionaryMode.DICT_MODE);
        // read-only mode opens the data files read-only
        if (mode == DictionaryMode.READ_ONLY) {
            channel = FileChannel.open(file, StandardOpenOption.READ);
        } else {
            channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        }
        // The casts require each option to hold a value of the given type, and a missing boolean
        // or integer option fails when it is unboxed.
        final boolean aCompressURIs = (Boolean) options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
        // Literal type compression comes from a system property that defaults to true, not from
        // the metadata.
        final boolean aCompressLiteralTypes = COMPRESS_LITERAL_TYPES;
        final int aCompressLiteralThreshold = (Integer) options.get(DiskOptions.DICT_COMPRESS_LITERAL);
        final LanguageHandler aLanguageHandler = ((DatabaseOptions.LanguageNormalization)options.get(DatabaseOptions.LANGUAGE_NORMALIZATION)).handler();
        mValueIO = new ValueIO(aCompressURIs, aCompressLiteralTypes, aCompressLiteralThreshold, aLanguageHandler);
    }

    @Override
    public ValueIO io() {
        return mValueIO;
    }

    @Override
    public long estimatedSize() {
        // LongAdder sums its cells without locking, so the result can lag increments that are
        // still in progress.
        return size.longValue();
    }

    @Override
    public void close() throws IOException {
        channel.close();
        channel = null;
    }
}
