/*
 * Stand-in for the native storage library Starrocks (libStarrocks.so), which no part holds and no
 * registry serves. It implements the JNI functions that the classes of com.drasator.starrocks
 * declare, on top of Debian's RocksDB C API (librocksdb-dev). This header holds what the files
 * share: the handles handed to Java as jlong addresses, the storage layout and the shared helpers.
 *
 * Storage layout: one RocksDB per kernel, opened at the kernel's data directory.
 *  - column family "default": the kernel's catalogue (see kernel.c).
 *  - column family "txns": one entry per transaction, key = begin timestamp (8 bytes, big endian),
 *    value = the 32-byte record DirectTransactionStore parses (begin, commit, isolation, state, writable).
 *  - each database version (one per creating transaction) has column families named
 *    "d<vid>.<kind>_<create txn>" (VersionedDatabaseManager reads the creating transaction back from
 *    the dictionary's name): kinds dictionary, values, charset, propset, objset, stattx, equality,
 *    equalitytx, and one per index ("t<ternary ordinal>", "ctx", ...: index.c).
 *
 * Versioned entries (the indexes): key = the element's longs, each 8 bytes big endian with the sign
 * bit flipped (so that byte order is signed order), then the writer's begin timestamp (8 bytes, same
 * coding); value = 1 byte, SR_OP_INSERT or SR_OP_DELETE. sr_resolve picks the state a reader sees.
 */
#ifndef STARROCKS_H
#define STARROCKS_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>
#include <pthread.h>
#include <rocksdb/c.h>

#define SR_LIB_VERSION_ENV "SR_LIB_VERSION"

#define SR_OP_DELETE 0
#define SR_OP_INSERT 1

/* Txn.State native ordinals */
#define SR_TXN_ACTIVE (-1)
#define SR_TXN_ROLLED_BACK (-2)
#define SR_TXN_COMMITTED 0

/* IsolationLevel native ordinals */
#define SR_READ_UNCOMMITTED 0
#define SR_READ_COMMITTED 1
#define SR_SNAPSHOT_ISOLATION 2

/* The database column families other than indexes, in NativeDatabase.ColumnFamily's order. */
enum sr_db_cf { SR_CF_DICTIONARY, SR_CF_VALUES, SR_CF_CHARSET, SR_CF_PROPSET, SR_CF_OBJSET, SR_CF_STATTX,
                SR_CF_EQUALITY, SR_CF_EQUALITYTX, SR_CF_COUNT };

#define SR_TERNARY_ORDERS 12
#define SR_BINARY_ORDERS 16
#define SR_UNARY_ORDERS 8

typedef struct sr_kernel sr_kernel;
typedef struct sr_database sr_database;

/* A column family: the address of a NativeKVStore / NativeColumnFamily. */
typedef struct sr_cf {
    sr_kernel *kernel;
    rocksdb_column_family_handle_t *handle;
    char *name;
} sr_cf;

/* The transaction record, as DirectTransactionStore.getIfPresent reads it (native order). */
typedef struct sr_txn {
    int64_t begin;
    int64_t commit;
    int32_t isolation;
    int32_t state;
    int64_t writable;
} sr_txn;

/* The kinds of index handles (index.c) */
enum sr_index_kind { SR_IDX_TERNARY, SR_IDX_BINARY, SR_IDX_UNARY, SR_IDX_CONTEXT };

typedef struct sr_index {
    int kind;               /* enum sr_index_kind */
    int order;              /* ordinal of TernaryOrder / BinaryOrder / UnaryOrder; 0 for the context index */
    sr_database *db;
    sr_cf *cf;              /* where its versioned entries live (NULL if it is computed from another index) */
    struct sr_index *source; /* the ternary index a count index is computed from, if any */
} sr_index;

/* One version of a database: the address of a NativeDatabase. */
struct sr_database {
    sr_kernel *kernel;
    int64_t vid;            /* the version's number in the catalogue */
    int64_t create_txn;     /* begin timestamp of the creating transaction */
    char *name;
    int valid;
    int compression;
    int force_write_conflicts;
    int wal_enabled;
    sr_cf *cfs[SR_CF_COUNT];
    sr_index *ternary[SR_TERNARY_ORDERS];
    sr_index *binary[SR_BINARY_ORDERS];
    sr_index *unary[SR_UNARY_ORDERS];
    sr_index *context;
    pthread_mutex_t lock;
};

/* The kernel (NativeStorageKernel's address; also the "RocksDB address" handed to the stores). */
struct sr_kernel {
    rocksdb_t *db;
    rocksdb_options_t *options;
    rocksdb_readoptions_t *read_options;
    rocksdb_writeoptions_t *write_options;
    char *data_dir;
    sr_cf *catalogue;       /* "default" */
    sr_cf *txns;            /* "txns" */
    pthread_mutex_t lock;   /* guards the catalogue, the column family creation and the txn cache */
    int64_t next_vid;
    /* every open database version */
    sr_database **databases;
    int num_databases;
    int cap_databases;
    /* the kernel options kept as set (kernel.c) */
    void *settings;
    /* the transaction records (common.c) */
    void *txn_cache;
};

/* ---- shared helpers (kernel.c) ---- */

/* Throws a Java exception of the given class (e.g. "java/io/IOException") with the message. */
void sr_throw(JNIEnv *env, const char *cls, const char *fmt, ...);
/* Throws java/io/IOException with RocksDB's error message and frees it; returns 1 if err was set. */
int sr_check(JNIEnv *env, char *err);

/* Creates (or opens, if it exists) a column family of the kernel's RocksDB. */
sr_cf *sr_cf_create(sr_kernel *k, const char *name, char **err);
/* Drops the column family from RocksDB and frees the handle. */
void sr_cf_drop(sr_cf *cf);
void sr_cf_free(sr_cf *cf);

/* Records or updates a transaction (cache and txns column family). */
int sr_txn_put(sr_kernel *k, const sr_txn *txn, char **err);
/* Loads the txns column family into the cache when the kernel opens. */
void sr_txn_load(sr_kernel *k);
/* Looks a transaction up (the txns column family, cached); returns 0 if it is unknown. */
int sr_txn_get(sr_kernel *k, int64_t begin, sr_txn *out);
/* Whether the writes of the transaction begun at writer are visible to the reader begun at reader
 * (TxnImpl.canSee: own writes, never rolled back ones, then by the reader's isolation level; a reader
 * timestamp no transaction has is taken as a snapshot at that timestamp). */
int sr_visible(sr_kernel *k, int64_t reader, int64_t writer);
/* The smallest begin timestamp of an active transaction, or INT64_MAX if none is active. */
int64_t sr_oldest_active(sr_kernel *k);

/* ---- key coding ---- */
static inline void sr_put_long(unsigned char *p, int64_t v) {
    uint64_t u = (uint64_t) v ^ 0x8000000000000000ULL;
    for (int i = 7; i >= 0; i--) { p[i] = (unsigned char) (u & 0xff); u >>= 8; }
}
static inline int64_t sr_get_long(const unsigned char *p) {
    uint64_t u = 0;
    for (int i = 0; i < 8; i++) u = (u << 8) | p[i];
    return (int64_t) (u ^ 0x8000000000000000ULL);
}
/* Plain big-endian (no sign flip), as Utils.toBigEndian keys of the stores are sent. */
static inline void sr_put_be(unsigned char *p, uint64_t u) {
    for (int i = 7; i >= 0; i--) { p[i] = (unsigned char) (u & 0xff); u >>= 8; }
}
static inline uint64_t sr_get_be(const unsigned char *p) {
    uint64_t u = 0;
    for (int i = 0; i < 8; i++) u = (u << 8) | p[i];
    return u;
}

/* ---- versioned entries ---- */

/* Writes the version of an element (n longs, n <= 8) by the writer transaction. */
void sr_version_put(rocksdb_writebatch_t *batch, sr_cf *cf, const int64_t *elem, int n, int64_t writer, int op);
/* Resolves the state of the element (n longs, n <= 8) that the reader sees: 1 present, 0 absent. Seeks the
 * given iterator (of cf) to the element's first version and reads its versions, leaving it positioned
 * after them. */
int sr_version_present(sr_kernel *k, rocksdb_iterator_t *it, const int64_t *elem, int n, int64_t reader);

/* ---- logging (kernel.c): where NativeStorageKernel.setupLogging says, else stderr ---- */

/* level: 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal */
void sr_log(int level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

/* ---- indexes (index.c) ---- */

/* Removes the obsolete versions of a ternary index (rolled back ones, and those hidden by a version committed
 * before the oldest active transaction began); returns 0 and sets *err on a RocksDB error. compactAll
 * should run it on each ternary index before compacting, as NativeIndex.optimize skips the vacuum of the
 * ternary indexes when a full compaction follows. */
int sr_index_vacuum(sr_index *t, char **err);

#define SR_ADDR(p) ((jlong) (intptr_t) (p))
#define SR_PTR(type, a) ((type *) (intptr_t) (a))

#endif
