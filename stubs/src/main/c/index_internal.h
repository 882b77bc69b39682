/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): what index.c and
 * index_write.c share (the quad indexes).
 */
#ifndef STARROCKS_INDEX_INTERNAL_H
#define STARROCKS_INDEX_INTERNAL_H

#include "starrocks.h"

/* the bytes of a quad in a ternary index key, before the writer's timestamp */
#define SR_QKEY 32

/* NativeWriterOptions */
typedef struct sr_writer_options {
    int64_t expected_size;
    int track_updates;
    int use_wal;
    int64_t block_size;
} sr_writer_options;

/* the sort key of a count index: its fields (quad field numbers, 3 = context) in its order */
typedef struct sr_cspec {
    int kind;
    int nf;
    int f[3];
    int ctx_last;
    int fx, fy;     /* the quad fields of the element's x and y (binary), x (unary) */
} sr_cspec;

extern const int SR_TERNARY_PERM[SR_TERNARY_ORDERS][4];

void sr_perm_key(int order, const int64_t q[4], unsigned char out[SR_QKEY]);
void sr_unperm_key(int order, const unsigned char *key, int64_t q[4]);
int sr_count_spec(const sr_index *idx, sr_cspec *s);
sr_index *sr_count_source(const sr_index *idx, const sr_cspec *s, int *g);
sr_index *sr_index_of(JNIEnv *env, jlong addr, int kind);
sr_index *sr_any_ternary(sr_database *db);
rocksdb_t *sr_rdb(const sr_index *idx);
rocksdb_iterator_t *sr_index_iter(const sr_index *t, int fill_cache, rocksdb_readoptions_t **ro);

/* Resolves the versions of the element (prefix, plen bytes) at the iterator's position for the reader and
 * leaves the iterator after them; sets *conflict (if not NULL) when a version is by another transaction
 * that is active or committed after the reader began. */
int sr_resolve_here(sr_kernel *k, rocksdb_iterator_t *it, const unsigned char *prefix, size_t plen, int64_t reader,
                    int *conflict);
/* The next quad key (32 bytes) visible to the reader from the iterator's position; 0 at the end. */
int sr_next_visible(sr_kernel *k, rocksdb_iterator_t *it, int64_t reader, unsigned char out[SR_QKEY]);

#endif
