package com.drasator.starrocks;

import com.selrobex.common.base.Option;

/**
 * Configuration keys and defaults for the index storage. Thread counts default to the number of
 * processors seen when the class loads.
 */
public class StarrocksOptions {

    /**
     * Keys under which the options below are read. OPTION_COMPRESSION has no matching Option in
     * this class.
     */
    public static final String OPTION_PIPELINE_EXECUTOR_THREADS = "index.write_pipeline.threads";
    public static final String OPTION_ROCKS_PARALLELISM = "index.parallelism";
    public static final String OPTION_BLOOM_BITS_PER_KEY = "index.bloom_filter.bits_per_key";
    public static final String OPTION_NUM_CF_LEVELS = "index.num_cf_levels";
    public static final String OPTION_WRITE_BUFFER_SIZE = "index.write_buffer_size";
    public static final String OPTION_COMPRESSION = "index.option_compression";

    /**
     * The bloom filter bits per key default to 10.
     */
    public static final Option<Integer> BLOOM_BITS_PER_KEY = Option.create(OPTION_BLOOM_BITS_PER_KEY, 10);
    //how many background threads will be used to upload data from memory buffers into files
    public static final Option<Integer> PIPELINE_EXECUTOR_THREADS = Option.create(OPTION_PIPELINE_EXECUTOR_THREADS, Runtime.getRuntime().availableProcessors());
    //defines how many levels we have in column family structure
    public static final Option<Integer> NUM_CF_LEVELS = Option.create(OPTION_NUM_CF_LEVELS, 2);
    //starRocksDB - how many threads we used for compaction and flush
    public static final Option<Integer> ROCKS_PARALLELISM = Option.create(OPTION_ROCKS_PARALLELISM, Runtime.getRuntime().availableProcessors());
    //starRocksDB - memtable size in bytes
    public static final Option<Long> WRITE_BUFFER_SIZE = Option.create(OPTION_WRITE_BUFFER_SIZE, 128L * 1024 * 1024);  //128MB

}
