package com.selrobex.drasator.index.disk;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

/**
 * <p>
 * Options for persisting indexes on disk
 * </p>
 *
 */
@Singleton
public final class DiskOptions implements MetaPropertyProvider {

	/**
	 * Configurable property which names the number of records to buffer before they are written to disk
	 */
	private static final String OPTION_BUCKET_SIZE = "load.bucket.size";

	private static final String OPTION_UPDATE_BUFFER_SIZE = "update.bucket.size";
	
	/** Configurable property which indicates the maximum size for an individual index file */
	private static final String OPTION_FILESIZE = "index.disk.file.size";
	
	private static final String OPTION_PAGESIZE = "index.disk.page.size";

	private static final String OPTION_STATS_TYPE = "index.stats.type";
	
	private static final String OPTION_FILE_FACTORY = "index.disk.file.factory";
	
	private static final String OPTION_DICTIONARY_TYPE = "index.dictionary.type";

	/**
	 * The default dictionary type
	 */
	public static final byte DEFAULT_DICTIONARY = 1;
	
	/** Option for configuring the size of index pages on disk */
	public static final ConfigProperty<Integer> PAGESIZE = MetaProperty.config(OPTION_PAGESIZE, 8192).diskIndex().build();

	/** Option for configuring the size of index files on disk */
	public static final ConfigProperty<Long> FILESIZE = MetaProperty.config(OPTION_FILESIZE, 2147483647L).diskIndex().build();

	/**
	 * Option for configuring the number of items in a chunk when bulk loading records into Drasator
	 */
	public static final ConfigProperty<Integer> BULK_LOADING_BUCKET_SIZE = MetaProperty.config(OPTION_BUCKET_SIZE, 1000 * 1000).index().build();

	public static final ConfigProperty<Integer> UPDATE_BUFFER_SIZE = MetaProperty.config(OPTION_UPDATE_BUFFER_SIZE, 1000 * 1000).index().build();

	public static final ConfigProperty<Byte> STATS_TYPE = MetaProperty.config(OPTION_STATS_TYPE, (byte) 0).diskIndex().build();
	
	public static final ConfigProperty<Byte> FILE_FACTORY = MetaProperty.config(OPTION_FILE_FACTORY, (byte) 0).diskIndex().build();

	public static final ConfigProperty<Byte> DICTIONARY_TYPE = MetaProperty.config(OPTION_DICTIONARY_TYPE, DEFAULT_DICTIONARY).diskIndex().build();
	

	/**
	 * Default filename for the index pages in an index' home directory
	 */
	public static final ConfigProperty<String> PAGES_FILENAME =  MetaProperty.config("index.file.name.pages", "pages").diskIndex().build();

	/**
	 * Default filename for the page keys in an index' home directory
	 */
	public static final ConfigProperty<String> KEYS_FILENAME =  MetaProperty.config("index.file.name.keys", "keys").diskIndex().build();

	/**
	 * Default filename for the statistics in an index' home directory
	 */
	public static final ConfigProperty<String> STATS_FILENAME =  MetaProperty.config("index.file.name.stats", "stats").diskIndex().build();

	/**
	 * Default filename for an dictionary's home directory
	 */
	public static final ConfigProperty<String> DICT_FILENAME =  MetaProperty.config("index.file.name.dict", "dict").diskIndex().build();
	
	/**
	 * Default filename for a dictionary'd diff home
	 */
	public static final ConfigProperty<String> DIFF_FILENAME =  MetaProperty.config("index.file.name.diff", "diff").diskIndex().build();

	/**
	 * Configurable property that indicates if pages should be memory mapped if possible
	 */
	public static final ConfigProperty<Boolean> MMAP_PAGES = MetaProperty.config("index.mmap.pages", false).diskIndex().build();

	/**
	 * Whether the dictionary stores IRIs as a namespace id plus local name. Fixed when the dictionary is created.
	 */
	public static final ConfigProperty<Boolean> DICT_COMPRESS_NAMESPACE = MetaProperty.config("index.dictionary.compress.namespaces", true).diskIndex().creatable().build();

	/**
	 * Literal labels of at least this many characters are stored deflated in the dictionary. Fixed when the
	 * dictionary is created.
	 */
	public static final ConfigProperty<Integer> DICT_COMPRESS_LITERAL = MetaProperty.config("index.dictionary.compress.literal.threshold", 500).diskIndex().creatable().build();

	/**
	 * Whether the dictionary hashes values with the shorter MurmurHash instead of SHA-1. Fixed when the dictionary is
	 * created.
	 */
	public static final ConfigProperty<Boolean> DICT_MINIMIZE = MetaProperty.config("index.dictionary.minimize", false).diskIndex().creatable().build();

	/**
	 * Size in bytes of the pages of the dictionary's hash table.
	 */
	public static final ConfigProperty<Integer> DICT_PAGE_SIZE = MetaProperty.config("index.dictionary.page.size", 8192).diskIndex().creatable().build();

	/**
	 * Number of concurrent write batches the dictionary uses.
	 */
	public static final ConfigProperty<Integer> DICTIONARY_PARALLELISM = MetaProperty.config("index.dictionary.parallelism", 64).diskIndex().build();

	@Inject
	DiskOptions() {
	}
		
	/**
	 * Return the name of the keys file
	 * 
	 * @param theOptions
	 * @return
	 */
	public static String keysFilename(final Metadata theOptions) {
		return theOptions.get(KEYS_FILENAME);
	}

	/**
	 * Return the name of the pages file
	 * 
	 * @param theOptions
	 * @return
	 */
	public static String pagesFilename(final Metadata theOptions) {
		return theOptions.get(PAGES_FILENAME);
	}

	/**
	 * Return the name of the stats file
	 * 
	 * @param theOptions
	 * @return
	 */
	public static String statsFilename(final Metadata theOptions) {
		return theOptions.get(STATS_FILENAME);
	}

	/**
	 * Return the name of the dictionary file
	 * 
	 * @param theOptions
	 * @return
	 */
	public static String dictFilename(final Metadata theOptions) {
		return theOptions.get(DICT_FILENAME);
	}

	/**
	 * Returns the configured diff file name
	 * @param theOptions
	 * @return
	 */
	public static String diffFilename(final Metadata theOptions) {
		return theOptions.get(DIFF_FILENAME);
	}

	public static int pageSize(final Metadata theOptions) {
		return theOptions.get(PAGESIZE).intValue();
	}

	public static long fileSize(final Metadata theOptions) {
		return theOptions.get(FILESIZE).longValue();
	}

	/**
	 * Returns the configured bucket size
	 * @param theOptions the options
	 * @return the size
	 */
	public static int bulkLoadingBucketSize(final Metadata theOptions) {
		return theOptions.get(BULK_LOADING_BUCKET_SIZE);
	}

	public static boolean mmapPages(final Metadata theOptions) {
		return theOptions.is(MMAP_PAGES);
	}


	/**
	 * Returns the default configuration options:
	 * <ul>
	 *     <li>Index type is {@code disk}</li>
	 *     <li>Index is persisted</li>
	 * </ul>
	 *
	 * @return the default configuration for the disk index
	 */
	public static Metadata diskDefault(final String theName) {
		return diskDefault(theName, new File(DrasatorConfiguration.getHome(), theName));
	}

	/**
	 * Returns the default configuration options:
	 * <ul>
	 *     <li>Index type is {@code disk}</li>
	 *     <li>Index is persisted</li>
	 * </ul>
	 *
	 * @param theHome  the home directory to use
	 *
	 * @return the default configuration for the disk index
	 */
	public static Metadata diskDefault(final File theHome) {
		return diskDefault(theHome.getName(), theHome);
	}

	/**
	 * Returns the default configuration options:
	 * <ul>
	 *     <li>Index type is {@code disk}</li>
	 *     <li>Index is persisted</li>
	 * </ul>
	 *
	 * @param theName  name of the index
	 * @param theHome  the home directory to use
	 *
	 * @return the default configuration for the disk index
	 */
	public static Metadata diskDefault(final String theName, final File theHome) {
		return defaults()
				.set(DatabaseOptions.NAME, theName)
				.set(IndexOptions.HOME, theHome);
	}

	/**
	 * Returns the default configuration options:
	 * <ul>
	 *     <li>Index type is {@code disk}</li>
	 *     <li>Index is persisted</li>
	 * </ul>
	 *
	 * @return the default configuration for the disk index
	 */
	public static Metadata defaults() {
		return MetaProperties.defaults(MetaProperties.diskProperties())
				.set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk)
				.set(IndexOptions.PERSIST, true);
	}
}
