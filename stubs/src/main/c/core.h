/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): what kernel.c,
 * db.c and backup.c share, private to them: the kernel options, the kernel's own state (caches,
 * column family options, the catalogue of database versions, the native processes in flight).
 *
 * The catalogue lives in the column family "default":
 *  - "next_vid"             -> the next database version number (8 bytes, big endian)
 *  - "name/<name>"          -> empty: the database names registered (dropDatabaseName removes one;
 *                              versions of a name no longer registered are dropped when the kernel opens)
 *  - "db/<vid, 8 bytes BE>" -> a database version (sr_record), coded by core_record_encode.
 */
#ifndef SR_CORE_H
#define SR_CORE_H

#include "starrocks.h"

/* the memory components a memory mode weighs (KernelOptions.setMemoryMode) */
enum { SR_W_MEMTABLE, SR_W_BLOCK_CACHE, SR_W_DICT_CACHE, SR_W_TXN_CACHE, SR_W_BUFFER_POOL, SR_W_UNTRACKED, SR_WEIGHTS };
#define SR_MODES 5 /* modes 1..4 (DEFAULT, READ_OPTIMIZED, WRITE_OPTIMIZED, BULK_LOAD) */

/* the classes of column families, each with its block cache */
enum { SR_CLASS_DATA, SR_CLASS_DICT, SR_CLASS_TXN, SR_CLASSES };
#define SR_COMPRESSIONS 8 /* RocksDB's compression codes 0..7 */
#define SR_DEFAULT_COMPRESSION 4 /* LZ4, IndexOptions.COMPRESSION's default */

/* The kernel options (KernelOptions' native object), copied into the kernel when it opens. */
typedef struct sr_settings {
    char *data_dir;
    int64_t memory_budget;
    int memory_mode;
    float weights[SR_MODES][SR_WEIGHTS];
    int bloom_bits;
    int clean_duplicates;
    int encode_commit_in_lineage;
    int parallelism;
    int gather_statistics;
    int num_levels;
    int64_t block_size;
    int strict_capacity[SR_CLASSES];
    int cache_index_blocks[SR_CLASSES];
    int64_t dict_write_buffer;
    int64_t txn_write_buffer;
    int64_t max_wal_size;
    int wal_flush_seconds;
    int wal_skip_corrupted;
    int error_injection;
    int system_db_restore;
    char *server_key_file;
    char *server_pass_phrase;
    char **protected_names; /* pairs: property name, file name */
    int num_protected;
    int64_t initial_mat_ts;
    int info_log_level;
    int64_t info_log_max_size;
    int info_log_keep;
    int64_t info_log_stats_dump_sec;
    int enable_snmp;
    int mmap_reads, mmap_writes, direct_reads, direct_writes, hard_links;
    int cp_interval_minutes, cp_intervals_keep, cp_days_keep, cp_weeks_keep;
} sr_settings;

/* One index dependency group of NativeDatabaseOptions (-1 for none). */
typedef struct sr_dep {
    int ternary, binary, unary, context;
} sr_dep;

/* NativeDatabaseOptions' native object */
typedef struct sr_db_options {
    sr_dep *deps;
    int ndeps, cap;
    int compression;
    int force_write_conflicts;
    int wal_enabled;
} sr_db_options;

/* A catalogue entry: one version of a database. */
typedef struct sr_record {
    int64_t vid;
    int64_t create_txn;
    char *name;
    int valid, compression, force_write_conflicts, wal_enabled;
    sr_dep *deps;
    int ndeps;
    sr_database *open; /* the version's handle */
    int disposed;      /* whether Java disposed the handle (kept until the kernel closes) */
} sr_record;

/* A native process in flight (NativeProcessInfo). */
typedef struct sr_process {
    char id[48];
    char *db;
    char *description;
    int64_t start;      /* ms since the epoch */
    int64_t done, estimated;
    struct sr_process *next;
} sr_process;

/* The handles getTxnStorePointer and getDatabaseManager give: the kernel, while the handle is open. */
typedef struct sr_handle {
    sr_kernel *kernel;
    int open;
} sr_handle;

/* The kernel's own state (sr_kernel.settings). k->lock guards the records and k->databases; never hold
 * it while calling sr_txn_* (they take it too). */
typedef struct sr_core {
    sr_settings s;
    rocksdb_cache_t *caches[SR_CLASSES];
    rocksdb_block_based_table_options_t *tables[SR_CLASSES];
    rocksdb_options_t *cf_options[SR_CLASSES][SR_COMPRESSIONS];
    sr_record **records;
    int nrecords, cap_records;
    int64_t next_vid;
    sr_handle txn_store, db_manager;
    pthread_mutex_t proc_lock;
    /* the reads through the block caches (read side) against cleanupBlockCache0 emptying one (write side) */
    pthread_rwlock_t cache_lock;
    sr_process *procs;
    int64_t next_proc;
    /* background threads: WAL flushing, system checkpoints */
    pthread_mutex_t bg_lock;
    pthread_cond_t bg_cond;
    int bg_stop;
    int wal_thread_on, cp_thread_on;
    pthread_t wal_thread, cp_thread;
} sr_core;

static inline sr_core *core_of(sr_kernel *k) { return (sr_core *) k->settings; }

extern const char *const SR_CF_KINDS[SR_CF_COUNT];

/* kernel.c */
int64_t core_now_ms(void);
int core_class_of(const char *cf_name);
rocksdb_options_t *core_cf_options(sr_kernel *k, int cls, int compression);
sr_cf *core_cf_open(sr_kernel *k, const char *name, int compression, char **err);
sr_process *core_proc_begin(sr_kernel *k, const char *db, const char *description, int64_t estimated);
void core_proc_progress(sr_kernel *k, sr_process *p, int64_t done);
void core_proc_end(sr_kernel *k, sr_process *p);
char *core_jstring(JNIEnv *env, jstring s); /* malloc'd UTF-8 copy, NULL for null */
int core_mkdirs(const char *path);
/* the property of the column family as a number (0 if RocksDB has none) */
uint64_t core_property(sr_kernel *k, sr_cf *cf, const char *property);

/* db.c */
void core_record_encode(const sr_record *r, unsigned char **out, size_t *len);
sr_record *core_record_decode(const unsigned char *v, size_t len);
void core_record_free(sr_record *r);
/* builds the handle of a version (its column families from those opened, created if missing) */
sr_database *core_db_build(sr_kernel *k, sr_record *r, rocksdb_column_family_handle_t **handles, char **names, int n, char **err);
void core_db_free(sr_database *db);    /* detaches from the kernel, then destroys */
void core_db_destroy(sr_database *db); /* frees the handle (not the data) */
void core_records_free(sr_kernel *k);
/* every column family of the version (cfs, then the indexes' own), returns the count */
int core_db_cfs(sr_database *db, sr_cf **out, int max);
/* loads the catalogue, builds the versions of registered names and drops the rest */
int core_catalogue_open(sr_kernel *k, rocksdb_column_family_handle_t **handles, char **names, int n, char **err);
int core_name_registered(sr_kernel *k, const char *name);

/* backup.c */
/* creates a checkpoint of the kernel for the database, returns its name (malloc'd) or NULL and err */
char *core_checkpoint_create(sr_kernel *k, const char *db, const char *message, const char *txid, char **err);
void core_checkpoint_prune_system(sr_kernel *k);

#endif
