/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the quad indexes of a
 * database. It covers NativeTernaryIndex, NativeBinaryIndex, NativeUnaryIndex, NativeContextIndex,
 * NativeAggregateIndex, DirectCountVacuumer, the readers (DirectTernaryReader, DirectBinaryReader,
 * DirectUnaryReader, DirectContextReader, NativeReader.dispose, the dump reader), NativeReaderOptions,
 * NativeWriterOptions, the shared versioned-entry helpers sr_version_put / sr_version_present, and the
 * vacuum of the indexes that NativeDatabaseVacuum drives. The write paths (pipelines, SST index writers)
 * are in index_write.c.
 *
 * What an index stores
 * --------------------
 * Quads reach the indexes as the Java side holds them: x = subject, y = predicate, z = object, then the
 * context (TernaryOrder.comparator reads the getters in the order's permutation, NativeOrders does not
 * permute, the pipeline and the SST writers send x, y, z, context). A ternary index keeps versioned
 * entries in its column family (sr_index.cf):
 *     key   = the quad's four longs in the index's order (e.g. POSC: y, z, x, context; CSPO: context, x, y, z),
 *             each coded with sr_put_long, then the writer's begin timestamp (sr_put_long): 40 bytes
 *     value = 1 byte, SR_OP_INSERT or SR_OP_DELETE
 * The versions of one quad are adjacent, oldest writer first. A reader at timestamp T sees a quad when the
 * version that it resolves to is an insert: its own write (writer == T) if any, else among the versions
 * whose writer sr_visible says T sees, the one with the greatest commit timestamp (sr_txn_get; a writer
 * with no record counts as committed at its begin timestamp; a visible uncommitted writer, for read
 * uncommitted, counts as the newest). Readers return quads in the index's order, x, y, z, context each as
 * a long in the platform's byte order (DirectPointer reads the direct buffer in native order). Range
 * readers take the start included and the end excluded (SkippingIterators.iterateRange).
 *
 * The count indexes (binary, unary, context) store nothing of their own: they are computed at read time
 * from the visible quads of a ternary index of the database, so they are exact at every timestamp. Their
 * elements, as IndexCounters counts them when the bulk loader builds them:
 *   - binary (x, y, context, count): the pair of the order (PairSelector: SP and PS read x = S, y = P; SO
 *     and OS read x = O, y = S; PO and OP read x = P, y = O), count = the quads with that pair in that
 *     context; sorted by the letters of the order (e.g. CPS: context, P, S; OPC: O, P, context);
 *   - unary (x, context, count): x = the value at the order's position; context (count) = the number of
 *     quads of the context.
 * The context of an element is an exact context (the default graph is -1). In count/contains only, the
 * wildcards ID.ANY_CONTEXT (-2: every context) and ID.ANY (0: every named graph) sum over the contexts.
 * size() of the context index is the sum of its counts, i.e. the number of visible quads (NativeContextIndex.sum
 * and the database's size rely on this); size() of a binary or unary index is its number of elements, as for
 * any collection (RocksIndexCollection.size, ExactStatistics). A count index reads the ternary index of the database whose order shares the longest
 * prefix with its own (its group's ternary index, sr_index.source, is the natural one: CPS from CPSO, SC
 * from SPOC); within a run of that prefix, contexts sorted after it are gathered and sorted in memory.
 * Their "SST writers" accept the counts the bulk loader computes but store none (the counts follow from
 * the ternary index loaded alongside); see index_write.c.
 *
 * Vacuum: a version is removed when its writer rolled back, or when a newer version of the same quad was
 * committed before the oldest active transaction began (sr_oldest_active); such a newest settled version
 * is removed as well when it is a delete. compact() vacuums then compacts the column family; the count
 * vacuumers (DirectCountVacuumer) vacuum the ternary index their counts are read from, step by step.
 */
#define _GNU_SOURCE
#include "starrocks.h"
#include "index_internal.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---- orders ---- */

/* the quad field (0 = x/S, 1 = y/P, 2 = z/O, 3 = context) at each key position of a TernaryOrder */
const int SR_TERNARY_PERM[SR_TERNARY_ORDERS][4] = {
    {0, 1, 2, 3}, {0, 2, 1, 3}, {1, 0, 2, 3}, {1, 2, 0, 3}, {2, 0, 1, 3}, {2, 1, 0, 3},
    {3, 0, 1, 2}, {3, 0, 2, 1}, {3, 1, 0, 2}, {3, 1, 2, 0}, {3, 2, 0, 1}, {3, 2, 1, 0}
};

/* BinaryOrder: SPC SOC PSC POC OSC OPC CSP CSO CPS CPO COS COP */
static const int BINARY_FIELDS[12][3] = {
    {0, 1, 3}, {0, 2, 3}, {1, 0, 3}, {1, 2, 3}, {2, 0, 3}, {2, 1, 3},
    {3, 0, 1}, {3, 0, 2}, {3, 1, 0}, {3, 1, 2}, {3, 2, 0}, {3, 2, 1}
};
/* UnaryOrder: SC PC OC CS CP CO */
static const int UNARY_FIELDS[6][2] = { {0, 3}, {1, 3}, {2, 3}, {3, 0}, {3, 1}, {3, 2} };

void sr_perm_key(int order, const int64_t q[4], unsigned char out[SR_QKEY]) {
    for (int i = 0; i < 4; i++) {
        sr_put_long(out + 8 * i, q[SR_TERNARY_PERM[order][i]]);
    }
}

void sr_unperm_key(int order, const unsigned char *key, int64_t q[4]) {
    for (int i = 0; i < 4; i++) {
        q[SR_TERNARY_PERM[order][i]] = sr_get_long(key + 8 * i);
    }
}

/* The fields of the binary element (x, y) of a pair: SP -> S, P; OS -> O, S; PO -> P, O. */
static void binary_pair(int order, int *fx, int *fy) {
    int a = BINARY_FIELDS[order][0] == 3 ? BINARY_FIELDS[order][1] : BINARY_FIELDS[order][0];
    int b = BINARY_FIELDS[order][0] == 3 ? BINARY_FIELDS[order][2] : BINARY_FIELDS[order][1];
    int hasS = a == 0 || b == 0, hasP = a == 1 || b == 1;
    if (hasS && hasP) { *fx = 0; *fy = 1; }
    else if (hasS) { *fx = 2; *fy = 0; }
    else { *fx = 1; *fy = 2; }
}

int sr_count_spec(const sr_index *idx, sr_cspec *s) {
    memset(s, 0, sizeof *s);
    s->kind = idx->kind;
    switch (idx->kind) {
        case SR_IDX_BINARY:
            if (idx->order < 0 || idx->order >= 12) return 0;
            s->nf = 3;
            memcpy(s->f, BINARY_FIELDS[idx->order], sizeof(int) * 3);
            binary_pair(idx->order, &s->fx, &s->fy);
            break;
        case SR_IDX_UNARY:
            if (idx->order < 0 || idx->order >= 6) return 0;
            s->nf = 2;
            memcpy(s->f, UNARY_FIELDS[idx->order], sizeof(int) * 2);
            s->fx = s->f[0] == 3 ? s->f[1] : s->f[0];
            break;
        case SR_IDX_CONTEXT:
            s->nf = 1;
            s->f[0] = 3;
            break;
        default:
            return 0;
    }
    s->ctx_last = s->nf > 1 && s->f[s->nf - 1] == 3;
    return 1;
}

/* ---- handles ---- */

sr_index *sr_index_of(JNIEnv *env, jlong addr, int kind) {
    sr_index *idx = SR_PTR(sr_index, addr);
    if (idx == NULL || idx->db == NULL || idx->kind != kind) {
        sr_throw(env, "java/lang/IllegalStateException", "not a valid index handle");
        return NULL;
    }
    if (kind == SR_IDX_TERNARY && idx->cf == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "ternary index without a column family");
        return NULL;
    }
    return idx;
}

rocksdb_t *sr_rdb(const sr_index *idx) {
    return idx->db->kernel->db;
}

/* The ternary index a count index reads: the one whose order shares the longest prefix with the
 * count index's letters (before a trailing context). Sets *g to that prefix length. */
sr_index *sr_count_source(const sr_index *idx, const sr_cspec *s, int *g) {
    sr_database *db = idx->db;
    int want = s->ctx_last ? s->nf - 1 : s->nf;
    sr_index *best = NULL;
    int bestg = -1;
    for (int pass = 0; pass < 2; pass++) {
        for (int t = 0; t < SR_TERNARY_ORDERS; t++) {
            sr_index *c = pass == 0 ? (t == 0 ? idx->source : NULL) : db->ternary[t];
            if (c == NULL || c->cf == NULL || c->kind != SR_IDX_TERNARY || c->order < 0 || c->order >= SR_TERNARY_ORDERS) {
                continue;
            }
            int n = 0;
            while (n < want && SR_TERNARY_PERM[c->order][n] == s->f[n]) {
                n++;
            }
            if (n > bestg) {
                bestg = n;
                best = c;
            }
        }
    }
    *g = bestg < 0 ? 0 : bestg;
    return best;
}

/* Any ternary index of the database (the source idx's if it has one). */
sr_index *sr_any_ternary(sr_database *db) {
    for (int t = 0; t < SR_TERNARY_ORDERS; t++) {
        if (db->ternary[t] != NULL && db->ternary[t]->cf != NULL) {
            return db->ternary[t];
        }
    }
    return NULL;
}

/* ---- versions ---- */

void sr_version_put(rocksdb_writebatch_t *batch, sr_cf *cf, const int64_t *elem, int n, int64_t writer, int op) {
    unsigned char key[8 * 9];
    for (int i = 0; i < n; i++) {
        sr_put_long(key + 8 * i, elem[i]);
    }
    sr_put_long(key + 8 * n, writer);
    char v = (char) op;
    rocksdb_writebatch_put_cf(batch, cf->handle, (const char *) key, 8 * (size_t) n + 8, &v, 1);
}

/* The commit order of a writer's versions as a reader that sees them ranks them. */
static int64_t commit_rank(sr_kernel *k, int64_t writer) {
    sr_txn t;
    if (!sr_txn_get(k, writer, &t)) {
        return writer;
    }
    return t.state == SR_TXN_COMMITTED ? t.commit : INT64_MAX;
}

int sr_resolve_here(sr_kernel *k, rocksdb_iterator_t *it, const unsigned char *prefix, size_t plen, int64_t reader,
                    int *conflict) {
    int own = -1, best = -1;
    int64_t best_rank = INT64_MIN;
    while (rocksdb_iter_valid(it)) {
        size_t klen;
        const unsigned char *key = (const unsigned char *) rocksdb_iter_key(it, &klen);
        if (klen != plen + 8 || memcmp(key, prefix, plen) != 0) {
            break;
        }
        size_t vlen;
        const char *v = rocksdb_iter_value(it, &vlen);
        int op = vlen > 0 && v[0] == SR_OP_INSERT ? SR_OP_INSERT : SR_OP_DELETE;
        int64_t writer = sr_get_long(key + plen);
        if (writer == reader) {
            own = op;
        } else if (sr_visible(k, reader, writer)) {
            int64_t r = commit_rank(k, writer);
            if (r >= best_rank) {
                best_rank = r;
                best = op;
            }
        }
        if (conflict != NULL && writer != reader) {
            sr_txn w;
            if (sr_txn_get(k, writer, &w)) {
                if (w.state == SR_TXN_ACTIVE || (w.state == SR_TXN_COMMITTED && w.commit > reader)) {
                    *conflict = 1;
                }
            } else if (writer > reader) {
                *conflict = 1;
            }
        }
        rocksdb_iter_next(it);
    }
    if (own >= 0) {
        return own == SR_OP_INSERT;
    }
    return best == SR_OP_INSERT;
}

int sr_version_present(sr_kernel *k, rocksdb_iterator_t *it, const int64_t *elem, int n, int64_t reader) {
    unsigned char prefix[8 * 8];
    for (int i = 0; i < n; i++) {
        sr_put_long(prefix + 8 * i, elem[i]);
    }
    rocksdb_iter_seek(it, (const char *) prefix, 8 * (size_t) n);
    return sr_resolve_here(k, it, prefix, 8 * (size_t) n, reader, NULL);
}

/* Skips keys that are no quad version (other lengths). */
static void skip_foreign(rocksdb_iterator_t *it) {
    while (rocksdb_iter_valid(it)) {
        size_t klen;
        rocksdb_iter_key(it, &klen);
        if (klen == SR_QKEY + 8) {
            return;
        }
        rocksdb_iter_next(it);
    }
}

int sr_next_visible(sr_kernel *k, rocksdb_iterator_t *it, int64_t reader, unsigned char out[SR_QKEY]) {
    for (;;) {
        skip_foreign(it);
        if (!rocksdb_iter_valid(it)) {
            return 0;
        }
        size_t klen;
        const unsigned char *key = (const unsigned char *) rocksdb_iter_key(it, &klen);
        memcpy(out, key, SR_QKEY);
        if (sr_resolve_here(k, it, out, SR_QKEY, reader, NULL)) {
            return 1;
        }
    }
}

rocksdb_iterator_t *sr_index_iter(const sr_index *t, int fill_cache, rocksdb_readoptions_t **ro) {
    *ro = rocksdb_readoptions_create();
    rocksdb_readoptions_set_fill_cache(*ro, (unsigned char) (fill_cache ? 1 : 0));
    return rocksdb_create_iterator_cf(sr_rdb(t), *ro, t->cf->handle);
}

/* ---- counting with fixed fields ---- */

/* Counts the visible quads of the database whose fixed fields (mask bit i for quad field i) equal vals;
 * a context of -2 or 0 in ctx_mode widens the context (every context / every named graph). */
static int64_t sr_count_matching(sr_database *db, int64_t reader, int mask, const int64_t vals[4], int ctx_wild) {
    /* the ternary index with the longest prefix of fixed fields */
    sr_index *best = NULL;
    int bestp = -1;
    for (int t = 0; t < SR_TERNARY_ORDERS; t++) {
        sr_index *c = db->ternary[t];
        if (c == NULL || c->cf == NULL) continue;
        int p = 0;
        while (p < 4 && (mask & (1 << SR_TERNARY_PERM[c->order][p]))) p++;
        if (p > bestp) { bestp = p; best = c; }
    }
    if (best == NULL) {
        return 0;
    }
    unsigned char prefix[SR_QKEY];
    for (int i = 0; i < bestp; i++) {
        sr_put_long(prefix + 8 * i, vals[SR_TERNARY_PERM[best->order][i]]);
    }
    size_t plen = 8 * (size_t) bestp;
    rocksdb_readoptions_t *ro;
    rocksdb_iterator_t *it = sr_index_iter(best, 1, &ro);
    if (plen > 0) rocksdb_iter_seek(it, (const char *) prefix, plen);
    else rocksdb_iter_seek_to_first(it);
    sr_kernel *k = db->kernel;
    int64_t n = 0;
    unsigned char key[SR_QKEY];
    while (sr_next_visible(k, it, reader, key)) {
        if (memcmp(key, prefix, plen) != 0) {
            break;
        }
        int64_t q[4];
        sr_unperm_key(best->order, key, q);
        int ok = 1;
        for (int f = 0; f < 4 && ok; f++) {
            if ((mask & (1 << f)) && q[f] != vals[f]) ok = 0;
        }
        if (ok && ctx_wild == 0 && q[3] == -1) ok = 0;  /* ANY: named graphs only */
        if (ok) n++;
    }
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    return n;
}

/* The count of a count index's element given as quad fields (the context possibly a wildcard). */
static int64_t count_element(sr_index *idx, int64_t reader, const int64_t q[4]) {
    sr_cspec s;
    if (!sr_count_spec(idx, &s)) return 0;
    int mask = 0;
    for (int i = 0; i < s.nf; i++) mask |= 1 << s.f[i];
    int ctx_wild = -1;
    if (q[3] == -2 || q[3] == 0) {
        ctx_wild = (int) q[3];
        mask &= ~(1 << 3);
    }
    return sr_count_matching(idx->db, reader, mask, q, ctx_wild);
}

static int64_t sr_ternary_size(sr_index *t, int64_t reader) {
    rocksdb_readoptions_t *ro;
    rocksdb_iterator_t *it = sr_index_iter(t, 0, &ro);
    rocksdb_iter_seek_to_first(it);
    unsigned char key[SR_QKEY];
    int64_t n = 0;
    while (sr_next_visible(t->db->kernel, it, reader, key)) n++;
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    return n;
}

static int64_t estimate_keys(sr_index *t) {
    uint64_t v = 0;
    if (rocksdb_property_int_cf(sr_rdb(t), t->cf->handle, "rocksdb.estimate-num-keys", &v) != 0) {
        return 0;
    }
    return (int64_t) v;
}

/* ---- options ---- */

typedef struct sr_reader_options {
    int fill_cache;
} sr_reader_options;

static int fill_cache_of(jlong ro) {
    sr_reader_options *o = SR_PTR(sr_reader_options, ro);
    return o == NULL ? 1 : o->fill_cache;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeReaderOptions_newReaderOptions(JNIEnv *env, jclass c) {
    sr_reader_options *o = calloc(1, sizeof *o);
    o->fill_cache = 1;
    return SR_ADDR(o);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeReaderOptions_setUseCacheInternal(JNIEnv *env, jclass c, jlong a, jboolean v) {
    sr_reader_options *o = SR_PTR(sr_reader_options, a);
    if (o != NULL) o->fill_cache = v ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeReaderOptions_disposeReaderOptions(JNIEnv *env, jclass c, jlong a) {
    free(SR_PTR(sr_reader_options, a));
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeWriterOptions_newWriterOptions(JNIEnv *env, jclass c) {
    sr_writer_options *o = calloc(1, sizeof *o);
    o->use_wal = 1;
    o->block_size = 1 << 20;
    return SR_ADDR(o);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeWriterOptions_setExpectedSizeInternal(JNIEnv *env, jclass c, jlong a, jlong v) {
    sr_writer_options *o = SR_PTR(sr_writer_options, a);
    if (o != NULL) o->expected_size = v;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeWriterOptions_setTrackUpdateCountInternal(JNIEnv *env, jclass c, jlong a, jboolean v) {
    sr_writer_options *o = SR_PTR(sr_writer_options, a);
    if (o != NULL) o->track_updates = v ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeWriterOptions_setUseWalInternal(JNIEnv *env, jclass c, jlong a, jboolean v) {
    sr_writer_options *o = SR_PTR(sr_writer_options, a);
    if (o != NULL) o->use_wal = v ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeWriterOptions_setBufferBlockSizeInternal(JNIEnv *env, jclass c, jlong a, jlong v) {
    sr_writer_options *o = SR_PTR(sr_writer_options, a);
    if (o != NULL) o->block_size = v;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeWriterOptions_disposeWriterOptions(JNIEnv *env, jclass c, jlong a) {
    free(SR_PTR(sr_writer_options, a));
}

/* ---- readers ---- */

enum { RD_TERNARY, RD_DUMP, RD_SAMPLE, RD_COUNT };

typedef struct sr_reader {
    int kind;
    sr_index *idx;          /* the index read */
    sr_index *src;          /* the ternary index the entries come from */
    int64_t ts;
    rocksdb_readoptions_t *ro;
    rocksdb_iterator_t *it;
    /* ternary and dump readers: bounds as keys in the index's order */
    int has_lo, has_hi;
    unsigned char lo[SR_QKEY], hi[SR_QKEY];
    /* sample reader: the sampled quads as keys in the index's order */
    unsigned char *samples;
    size_t nsamples, spos;
    /* count readers */
    sr_cspec spec;
    int g;                  /* the count key's fields that are a prefix of the source's keys */
    int64_t clo[3], chi[3], cfloor[3];
    int has_clo, has_chi, has_floor;
    int64_t *pending;       /* elements of the current run: nf key fields then the count */
    size_t npending, ppos, cap;
    int done;
} sr_reader;

static sr_reader *new_reader(int kind, sr_index *idx, sr_index *src, int64_t ts, jlong ro) {
    sr_reader *r = calloc(1, sizeof *r);
    r->kind = kind;
    r->idx = idx;
    r->src = src;
    r->ts = ts;
    if (src != NULL) {
        r->it = sr_index_iter(src, fill_cache_of(ro), &r->ro);
    }
    return r;
}

static void free_reader(sr_reader *r) {
    if (r == NULL) return;
    if (r->it != NULL) rocksdb_iter_destroy(r->it);
    if (r->ro != NULL) rocksdb_readoptions_destroy(r->ro);
    free(r->samples);
    free(r->pending);
    free(r);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeReader_dispose(JNIEnv *env, jobject o, jlong a) {
    free_reader(SR_PTR(sr_reader, a));
}

/* Positions a ternary / dump reader at the first key not below the target (and the start bound). */
static void ternary_seek(sr_reader *r, const unsigned char *target) {
    const unsigned char *k = target;
    if (r->has_lo && (k == NULL || memcmp(r->lo, k, SR_QKEY) > 0)) {
        k = r->lo;
    }
    if (k == NULL) rocksdb_iter_seek_to_first(r->it);
    else rocksdb_iter_seek(r->it, (const char *) k, SR_QKEY);
}

static int sample_cmp(const void *a, const void *b) {
    return memcmp(a, b, SR_QKEY);
}

static void sample_seek(sr_reader *r, const unsigned char *target) {
    r->spos = 0;
    if (target == NULL) return;
    size_t lo = 0, hi = r->nsamples;
    while (lo < hi) {
        size_t mid = (lo + hi) / 2;
        if (memcmp(r->samples + mid * SR_QKEY, target, SR_QKEY) < 0) lo = mid + 1;
        else hi = mid;
    }
    r->spos = lo;
}

static void put_native(unsigned char *p, int64_t v) {
    memcpy(p, &v, 8);
}

static jint ternary_read(JNIEnv *env, sr_reader *r, jint n, jobject buf) {
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (out == NULL || cap < 0) {
        sr_throw(env, "java/lang/IllegalArgumentException", "the read buffer is no direct buffer");
        return 0;
    }
    jlong max = cap / 32;
    if (n < max) max = n;
    jint count = 0;
    unsigned char key[SR_QKEY];
    while (count < max && !r->done) {
        if (r->kind == RD_SAMPLE) {
            if (r->spos >= r->nsamples) break;
            memcpy(key, r->samples + r->spos * SR_QKEY, SR_QKEY);
            r->spos++;
        } else if (r->kind == RD_DUMP) {
            skip_foreign(r->it);
            if (!rocksdb_iter_valid(r->it)) break;
            size_t klen;
            memcpy(key, rocksdb_iter_key(r->it, &klen), SR_QKEY);
            rocksdb_iter_next(r->it);
        } else {
            if (!sr_next_visible(r->idx->db->kernel, r->it, r->ts, key)) break;
        }
        if (r->has_hi && memcmp(key, r->hi, SR_QKEY) >= 0) {
            /* past the end: stay there until a seek */
            if (r->kind == RD_SAMPLE) r->spos = r->nsamples;
            r->done = 1;
            break;
        }
        int64_t q[4];
        sr_unperm_key(r->idx->order, key, q);
        for (int i = 0; i < 4; i++) put_native(out + 32 * (size_t) count + 8 * i, q[i]);
        count++;
    }
    return count * 32;
}

static sr_reader *reader_of(JNIEnv *env, jlong a) {
    sr_reader *r = SR_PTR(sr_reader, a);
    if (r == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "the reader is disposed");
    }
    return r;
}

static void ternary_position(sr_reader *r, const unsigned char *target) {
    r->done = 0;
    if (r->kind == RD_SAMPLE) {
        if (target != NULL && r->has_lo && memcmp(target, r->lo, SR_QKEY) < 0) target = NULL;
        sample_seek(r, target);
    } else {
        ternary_seek(r, target);
    }
}

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_index_DirectTernaryReader_readBlock(JNIEnv *env, jobject o, jlong a, jint n, jobject buf) {
    sr_reader *r = reader_of(env, a);
    return r == NULL ? 0 : ternary_read(env, r, n, buf);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectTernaryReader_resetTo(JNIEnv *env, jobject o, jlong a, jlong x, jlong y, jlong z, jlong c) {
    sr_reader *r = reader_of(env, a);
    if (r == NULL) return;
    int64_t q[4] = {x, y, z, c};
    unsigned char key[SR_QKEY];
    sr_perm_key(r->idx->order, q, key);
    ternary_position(r, key);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectTernaryReader_resetToFirst(JNIEnv *env, jobject o, jlong a) {
    sr_reader *r = reader_of(env, a);
    if (r != NULL) ternary_position(r, NULL);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectTernaryReader_seekTo(JNIEnv *env, jobject o, jlong a, jlong x, jlong y, jlong z, jlong c) {
    Java_com_drasator_starrocks_index_DirectTernaryReader_resetTo(env, o, a, x, y, z, c);
}

/* ---- NativeTernaryIndex ---- */

static jlong ternary_reader(JNIEnv *env, jlong addr, jlong ts, jlong ro, const int64_t *lo, const int64_t *hi) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx == NULL) return 0;
    sr_reader *r = new_reader(RD_TERNARY, idx, idx, ts, ro);
    if (lo != NULL) { r->has_lo = 1; sr_perm_key(idx->order, lo, r->lo); }
    if (hi != NULL) { r->has_hi = 1; sr_perm_key(idx->order, hi, r->hi); }
    ternary_seek(r, NULL);
    return SR_ADDR(r);
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_contains(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong x, jlong y, jlong z, jlong c) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx == NULL) return JNI_FALSE;
    int64_t q[4] = {x, y, z, c}, e[4];
    for (int i = 0; i < 4; i++) e[i] = q[SR_TERNARY_PERM[idx->order][i]];
    rocksdb_readoptions_t *ro;
    rocksdb_iterator_t *it = sr_index_iter(idx, 1, &ro);
    int present = sr_version_present(idx->db->kernel, it, e, 4, ts);
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    return present ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_newReaderInternal(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro) {
    return ternary_reader(env, addr, ts, ro, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_newHeadReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong x, jlong y, jlong z, jlong c) {
    int64_t hi[4] = {x, y, z, c};
    return ternary_reader(env, addr, ts, ro, NULL, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_newTailReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong x, jlong y, jlong z, jlong c) {
    int64_t lo[4] = {x, y, z, c};
    return ternary_reader(env, addr, ts, ro, lo, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_newRangeReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro,
        jlong sx, jlong sy, jlong sz, jlong sc, jlong ex, jlong ey, jlong ez, jlong ec) {
    int64_t lo[4] = {sx, sy, sz, sc}, hi[4] = {ex, ey, ez, ec};
    return ternary_reader(env, addr, ts, ro, lo, hi);
}

static uint64_t rng_next(uint64_t *s) {
    uint64_t x = *s;
    x ^= x << 13;
    x ^= x >> 7;
    x ^= x << 17;
    *s = x;
    return x;
}

static double rng_unit(uint64_t *s) {
    return (double) (rng_next(s) >> 11) / 9007199254740992.0;
}

/* A uniform random sample (reservoir) of at most maxSamples visible quads of [start, end). The stored
 * entries are taken in blocks of 4096, each kept with probability pIncludeSSTFile (as the native library
 * keeps whole SST files); a probability outside (0, 1) keeps every block. */
JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_newSampleReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro,
        jlong sx, jlong sy, jlong sz, jlong sc, jlong ex, jlong ey, jlong ez, jlong ec,
        jint mode, jlong maxSamples, jlong totalEstimate, jdouble pInclude) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx == NULL) return 0;
    if (mode != 0) {
        sr_throw(env, "java/lang/IllegalArgumentException", "unknown sample mode %d", (int) mode);
        return 0;
    }
    int64_t lo[4] = {sx, sy, sz, sc}, hi[4] = {ex, ey, ez, ec};
    sr_reader *r = new_reader(RD_SAMPLE, idx, idx, ts, ro);
    r->has_lo = r->has_hi = 1;
    sr_perm_key(idx->order, lo, r->lo);
    sr_perm_key(idx->order, hi, r->hi);
    size_t want = maxSamples > 0 ? (size_t) maxSamples : 0;
    size_t cap = want;
    if (totalEstimate > 0 && (size_t) totalEstimate < cap) cap = (size_t) totalEstimate;
    if (cap > 65536) cap = 65536;   /* grows as samples come */
    if (cap < 16) cap = 16;
    r->samples = malloc(cap * SR_QKEY);
    uint64_t seed = (uint64_t) time(NULL) ^ (uint64_t) (intptr_t) r ^ 0x9E3779B97F4A7C15ULL;
    if (seed == 0) seed = 1;
    int block_sampling = pInclude > 0 && pInclude < 1;
    uint64_t seen = 0, stored = 0;
    int keep_block = 1;
    sr_kernel *k = idx->db->kernel;
    rocksdb_iter_seek(r->it, (const char *) r->lo, SR_QKEY);
    unsigned char key[SR_QKEY];
    while (want > 0) {
        skip_foreign(r->it);
        if (!rocksdb_iter_valid(r->it)) break;
        size_t klen;
        memcpy(key, rocksdb_iter_key(r->it, &klen), SR_QKEY);
        if (memcmp(key, r->hi, SR_QKEY) >= 0) break;
        if (block_sampling && stored % 4096 == 0) {
            keep_block = rng_unit(&seed) < pInclude;
        }
        stored++;
        if (!sr_resolve_here(k, r->it, key, SR_QKEY, ts, NULL) || !keep_block) {
            continue;
        }
        seen++;
        if (r->nsamples < want) {
            if (r->nsamples == cap) {
                cap = cap * 2 < want ? cap * 2 : want;
                r->samples = realloc(r->samples, cap * SR_QKEY);
            }
            memcpy(r->samples + r->nsamples * SR_QKEY, key, SR_QKEY);
            r->nsamples++;
        } else {
            uint64_t j = rng_next(&seed) % seen;
            if (j < want) memcpy(r->samples + j * SR_QKEY, key, SR_QKEY);
        }
    }
    qsort(r->samples, r->nsamples, SR_QKEY, sample_cmp);
    r->spos = 0;
    return SR_ADDR(r);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_estimateSize(JNIEnv *env, jobject o, jlong addr) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    return idx == NULL ? 0 : estimate_keys(idx);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_size(JNIEnv *env, jobject o, jlong addr, jlong ts) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    return idx == NULL ? 0 : sr_ternary_size(idx, ts);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_newDumpInternal(JNIEnv *env, jobject o, jlong addr, jlong ro) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx == NULL) return 0;
    sr_reader *r = new_reader(RD_DUMP, idx, idx, 0, ro);
    rocksdb_iter_seek_to_first(r->it);
    return SR_ADDR(r);
}

/* ---- vacuum ---- */

typedef struct vversion {
    unsigned char key[SR_QKEY + 8];
    int op;
    int settled;            /* committed before the horizon */
    int64_t rank;
} vversion;

typedef struct sr_vacuum {
    sr_index *t;            /* the ternary index vacuumed */
    rocksdb_readoptions_t *ro;
    rocksdb_iterator_t *it;
    rocksdb_writeoptions_t *wo;
    int started;
    int done;
    int64_t removed;
} sr_vacuum;

static sr_vacuum *sr_vacuum_open(sr_index *t, int fill_cache, int use_wal) {
    sr_vacuum *v = calloc(1, sizeof *v);
    v->t = t;
    if (t == NULL) {
        v->done = 1;
        return v;
    }
    v->it = sr_index_iter(t, fill_cache, &v->ro);
    v->wo = rocksdb_writeoptions_create();
    rocksdb_writeoptions_disable_WAL(v->wo, use_wal && t->db->wal_enabled ? 0 : 1);
    return v;
}

static void sr_vacuum_close(sr_vacuum *v) {
    if (v == NULL) return;
    if (v->it != NULL) rocksdb_iter_destroy(v->it);
    if (v->ro != NULL) rocksdb_readoptions_destroy(v->ro);
    if (v->wo != NULL) rocksdb_writeoptions_destroy(v->wo);
    free(v);
}

/* Vacuums up to max stored entries (max < 0: all); returns the entries looked at, -1 on a RocksDB error
 * (err set). */
static int64_t sr_vacuum_step(sr_vacuum *v, int64_t max, char **err) {
    if (v->done) return 0;
    sr_kernel *k = v->t->db->kernel;
    if (!v->started) {
        rocksdb_iter_seek_to_first(v->it);
        v->started = 1;
    }
    int64_t horizon = sr_oldest_active(k);
    rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
    vversion *vs = NULL;
    size_t cap = 0;
    int64_t seen = 0;
    while (max < 0 || seen < max) {
        skip_foreign(v->it);
        if (!rocksdb_iter_valid(v->it)) {
            v->done = 1;
            break;
        }
        size_t klen;
        unsigned char elem[SR_QKEY];
        memcpy(elem, rocksdb_iter_key(v->it, &klen), SR_QKEY);
        size_t n = 0;
        while (rocksdb_iter_valid(v->it)) {
            const unsigned char *key = (const unsigned char *) rocksdb_iter_key(v->it, &klen);
            if (klen != SR_QKEY + 8 || memcmp(key, elem, SR_QKEY) != 0) break;
            if (n == cap) {
                cap = cap ? cap * 2 : 8;
                vs = realloc(vs, cap * sizeof *vs);
            }
            size_t vlen;
            const char *val = rocksdb_iter_value(v->it, &vlen);
            memcpy(vs[n].key, key, SR_QKEY + 8);
            vs[n].op = vlen > 0 && val[0] == SR_OP_INSERT ? SR_OP_INSERT : SR_OP_DELETE;
            int64_t writer = sr_get_long(key + SR_QKEY);
            sr_txn t;
            int known = sr_txn_get(k, writer, &t);
            if (known && t.state == SR_TXN_ROLLED_BACK) {
                vs[n].settled = -1;   /* never visible */
            } else {
                int64_t commit = known ? (t.state == SR_TXN_COMMITTED ? t.commit : INT64_MAX) : writer;
                vs[n].settled = (!known || t.state == SR_TXN_COMMITTED) && commit < horizon;
                vs[n].rank = commit;
            }
            n++;
            seen++;
            rocksdb_iter_next(v->it);
        }
        /* the newest settled version is what every reader sees, unless a newer unsettled one hides it */
        ssize_t keep = -1;
        for (size_t i = 0; i < n; i++) {
            if (vs[i].settled == 1 && (keep < 0 || vs[i].rank >= vs[keep].rank)) keep = (ssize_t) i;
        }
        for (size_t i = 0; i < n; i++) {
            int drop = vs[i].settled == -1 || (vs[i].settled == 1 && (ssize_t) i != keep)
                       || ((ssize_t) i == keep && vs[i].op == SR_OP_DELETE);
            if (drop) {
                rocksdb_writebatch_delete_cf(batch, v->t->cf->handle, (const char *) vs[i].key, SR_QKEY + 8);
                v->removed++;
            }
        }
        if (rocksdb_writebatch_count(batch) >= 4096) {
            rocksdb_write(k->db, v->wo, batch, err);
            rocksdb_writebatch_clear(batch);
            if (*err != NULL) break;
        }
    }
    if (*err == NULL && rocksdb_writebatch_count(batch) > 0) {
        rocksdb_write(k->db, v->wo, batch, err);
    }
    rocksdb_writebatch_destroy(batch);
    free(vs);
    return *err != NULL ? -1 : seen;
}

int sr_index_vacuum(sr_index *t, char **err) {
    if (t == NULL || t->cf == NULL) return 1;
    sr_vacuum *v = sr_vacuum_open(t, 0, 1);
    int64_t n = sr_vacuum_step(v, -1, err);
    sr_vacuum_close(v);
    return n >= 0;
}

/* Vacuums the whole index, reporting progress to the listener (may be NULL) and stopping with a
 * ProgressException when it is cancelled; then compacts the column family if asked. */
static void sr_vacuum_all(JNIEnv *env, sr_index *t, jobject listener, int fill_cache, int use_wal, int compact) {
    jmethodID on_progress = NULL, is_cancelled = NULL;
    if (listener != NULL) {
        jclass lc = (*env)->GetObjectClass(env, listener);
        on_progress = (*env)->GetMethodID(env, lc, "onProgress", "(J)V");
        is_cancelled = (*env)->GetMethodID(env, lc, "isCancelled", "()Z");
        if (on_progress == NULL || is_cancelled == NULL) return;
    }
    sr_vacuum *v = sr_vacuum_open(t, fill_cache, use_wal);
    char *err = NULL;
    while (!v->done) {
        if (listener != NULL) {
            jboolean c = (*env)->CallBooleanMethod(env, listener, is_cancelled);
            if ((*env)->ExceptionCheck(env)) break;
            if (c) {
                sr_throw(env, "com/drasator/starrocks/ProgressException", "The vacuum of %s was cancelled", t->cf->name);
                break;
            }
        }
        int64_t n = sr_vacuum_step(v, 1024, &err);
        if (n < 0) {
            sr_check(env, err);
            break;
        }
        if (listener != NULL && n > 0) {
            (*env)->CallVoidMethod(env, listener, on_progress, (jlong) n);
            if ((*env)->ExceptionCheck(env)) break;
        }
    }
    int ok = v->done && !(*env)->ExceptionCheck(env);
    sr_vacuum_close(v);
    if (ok && compact) {
        rocksdb_compact_range_cf(sr_rdb(t), t->cf->handle, NULL, 0, NULL, 0);
    }
}

static void sr_flush_index(JNIEnv *env, sr_index *t) {
    rocksdb_flushoptions_t *fo = rocksdb_flushoptions_create();
    rocksdb_flushoptions_set_wait(fo, 1);
    char *err = NULL;
    rocksdb_flush_cf(sr_rdb(t), fo, t->cf->handle, &err);
    rocksdb_flushoptions_destroy(fo);
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_compactInternal(JNIEnv *env, jobject o, jlong addr, jobject listener) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx != NULL) sr_vacuum_all(env, idx, listener, 0, 1, 1);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_flushInternal(JNIEnv *env, jobject o, jlong addr) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx != NULL) sr_flush_index(env, idx);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeTernaryIndex_directVacuumInternal(JNIEnv *env, jobject o, jlong addr, jlong ro, jlong wo) {
    sr_index *idx = sr_index_of(env, addr, SR_IDX_TERNARY);
    if (idx == NULL) return;
    sr_writer_options *w = SR_PTR(sr_writer_options, wo);
    sr_vacuum_all(env, idx, NULL, fill_cache_of(ro), w == NULL ? 1 : w->use_wal, 0);
}

/* ---- count indexes ---- */

static sr_index *count_index_of(JNIEnv *env, jlong addr) {
    sr_index *idx = SR_PTR(sr_index, addr);
    if (idx == NULL || idx->db == NULL || (idx->kind != SR_IDX_BINARY && idx->kind != SR_IDX_UNARY && idx->kind != SR_IDX_CONTEXT)) {
        sr_throw(env, "java/lang/IllegalStateException", "not a valid count index handle");
        return NULL;
    }
    return idx;
}

/* the ternary index a count index is computed from (throws if the database has none) */
static sr_index *count_source(JNIEnv *env, sr_index *idx, sr_cspec *s, int *g) {
    if (!sr_count_spec(idx, s)) {
        sr_throw(env, "java/lang/IllegalStateException", "unknown count index order %d", idx->order);
        return NULL;
    }
    sr_index *src = sr_count_source(idx, s, g);
    if (src == NULL) {
        sr_throw(env, "java/io/IOException", "database %s has no ternary index to count from", idx->db->name ? idx->db->name : "?");
    }
    return src;
}

static int cmp_key(const int64_t *a, const int64_t *b, int n) {
    for (int i = 0; i < n; i++) {
        if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    }
    return 0;
}

static int cmp_tuple(const void *a, const void *b, void *nf) {
    return cmp_key(a, b, *(const int *) nf);
}

static void pending_add(sr_reader *r, const int64_t *key, int64_t count) {
    int w = r->spec.nf + 1;
    if (r->npending == r->cap) {
        r->cap = r->cap ? r->cap * 2 : 64;
        r->pending = realloc(r->pending, r->cap * w * sizeof(int64_t));
    }
    memcpy(r->pending + r->npending * w, key, r->spec.nf * sizeof(int64_t));
    r->pending[r->npending * w + r->spec.nf] = count;
    r->npending++;
}

/* Reads the next run of source entries sharing the first g count-key fields and fills pending with
 * its elements (sorted, within the bounds). Returns 0 when the source is exhausted. */
static int count_next_run(sr_reader *r) {
    sr_kernel *k = r->idx->db->kernel;
    int nf = r->spec.nf, g = r->g;
    r->npending = r->ppos = 0;
    unsigned char key[SR_QKEY], prefix[SR_QKEY];
    if (!sr_next_visible(k, r->it, r->ts, key)) {
        r->done = 1;
        return 0;
    }
    size_t plen = 8 * (size_t) g;
    memcpy(prefix, key, plen);
    if (r->has_chi && g > 0) {
        int64_t pv[3];
        for (int i = 0; i < g; i++) pv[i] = sr_get_long(prefix + 8 * i);
        if (cmp_key(pv, r->chi, g) > 0) {
            r->done = 1;
            return 0;
        }
    }
    int64_t *tuples = NULL;
    size_t nt = 0, tcap = 0;
    int64_t run_count = 0;
    int64_t first[3];
    int full = g == nf;
    for (;;) {
        int64_t q[4];
        sr_unperm_key(r->src->order, key, q);
        if (full) {
            if (run_count == 0) for (int i = 0; i < nf; i++) first[i] = q[r->spec.f[i]];
            run_count++;
        } else {
            if (nt == tcap) {
                tcap = tcap ? tcap * 2 : 256;
                tuples = realloc(tuples, tcap * nf * sizeof(int64_t));
            }
            for (int i = 0; i < nf; i++) tuples[nt * nf + i] = q[r->spec.f[i]];
            nt++;
        }
        if (!sr_next_visible(k, r->it, r->ts, key)) break;
        if (memcmp(key, prefix, plen) != 0) {
            /* the next run: step back onto it by seeking its first version */
            rocksdb_iter_seek(r->it, (const char *) key, SR_QKEY);
            break;
        }
    }
    if (full) {
        pending_add(r, first, run_count);
    } else {
        qsort_r(tuples, nt, nf * sizeof(int64_t), cmp_tuple, &nf);
        for (size_t i = 0; i < nt;) {
            size_t j = i + 1;
            while (j < nt && cmp_key(tuples + j * nf, tuples + i * nf, nf) == 0) j++;
            pending_add(r, tuples + i * nf, (int64_t) (j - i));
            i = j;
        }
        free(tuples);
    }
    return 1;
}

/* Positions a count reader at the first element not below the target (and the start bound). */
static void count_seek(sr_reader *r, const int64_t *target) {
    int nf = r->spec.nf;
    r->npending = r->ppos = 0;
    r->done = 0;
    r->has_floor = 0;
    if (target != NULL) {
        memcpy(r->cfloor, target, nf * sizeof(int64_t));
        r->has_floor = 1;
    }
    if (r->has_clo && (!r->has_floor || cmp_key(r->clo, r->cfloor, nf) > 0)) {
        memcpy(r->cfloor, r->clo, nf * sizeof(int64_t));
        r->has_floor = 1;
    }
    if (r->has_floor && r->g > 0) {
        unsigned char prefix[SR_QKEY];
        for (int i = 0; i < r->g; i++) sr_put_long(prefix + 8 * i, r->cfloor[i]);
        rocksdb_iter_seek(r->it, (const char *) prefix, 8 * (size_t) r->g);
    } else {
        rocksdb_iter_seek_to_first(r->it);
    }
}

static jint count_read(JNIEnv *env, sr_reader *r, jint n, jobject buf) {
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (out == NULL || cap < 0) {
        sr_throw(env, "java/lang/IllegalArgumentException", "the read buffer is no direct buffer");
        return 0;
    }
    int nf = r->spec.nf, w = nf + 1;
    int esize = r->spec.kind == SR_IDX_BINARY ? 32 : r->spec.kind == SR_IDX_UNARY ? 24 : 16;
    jlong max = cap / esize;
    if (n < max) max = n;
    jint count = 0;
    while (count < max) {
        if (r->ppos >= r->npending) {
            if (r->done || !count_next_run(r)) break;
            continue;
        }
        const int64_t *e = r->pending + r->ppos * w;
        if (r->has_floor && cmp_key(e, r->cfloor, nf) < 0) {
            r->ppos++;
            continue;
        }
        if (r->has_chi && cmp_key(e, r->chi, nf) >= 0) {
            r->done = 1;
            r->npending = r->ppos = 0;
            break;
        }
        int64_t q[4] = {0, 0, 0, 0};
        for (int i = 0; i < nf; i++) q[r->spec.f[i]] = e[i];
        unsigned char *p = out + (size_t) count * esize;
        switch (r->spec.kind) {
            case SR_IDX_BINARY:
                put_native(p, q[r->spec.fx]);
                put_native(p + 8, q[r->spec.fy]);
                put_native(p + 16, q[3]);
                put_native(p + 24, e[nf]);
                break;
            case SR_IDX_UNARY:
                put_native(p, q[r->spec.fx]);
                put_native(p + 8, q[3]);
                put_native(p + 16, e[nf]);
                break;
            default:
                put_native(p, q[3]);
                put_native(p + 8, e[nf]);
        }
        r->ppos++;
        count++;
    }
    return count * esize;
}

/* The count key (fields in the index's order) of an element given by its quad fields. */
static void count_key(const sr_cspec *s, const int64_t q[4], int64_t *key) {
    for (int i = 0; i < s->nf; i++) key[i] = q[s->f[i]];
}

/* quad fields of an element: binary (x, y, c), unary (x, c), context (c) */
static void element_fields(const sr_cspec *s, int64_t x, int64_t y, int64_t c, int64_t q[4]) {
    q[0] = q[1] = q[2] = 0;
    if (s->kind == SR_IDX_BINARY) {
        q[s->fx] = x;
        q[s->fy] = y;
    } else if (s->kind == SR_IDX_UNARY) {
        q[s->fx] = x;
    }
    q[3] = c;
}

static jlong count_reader(JNIEnv *env, jlong addr, jlong ts, jlong ro, const int64_t *lo, const int64_t *hi) {
    sr_index *idx = count_index_of(env, addr);
    if (idx == NULL) return 0;
    sr_cspec s;
    int g;
    sr_index *src = count_source(env, idx, &s, &g);
    if (src == NULL) return 0;
    sr_reader *r = new_reader(RD_COUNT, idx, src, ts, ro);
    r->spec = s;
    r->g = g;
    if (lo != NULL) { r->has_clo = 1; count_key(&s, lo, r->clo); }
    if (hi != NULL) { r->has_chi = 1; count_key(&s, hi, r->chi); }
    count_seek(r, NULL);
    return SR_ADDR(r);
}

static void count_reset_to(JNIEnv *env, jlong a, int64_t x, int64_t y, int64_t c) {
    sr_reader *r = reader_of(env, a);
    if (r == NULL) return;
    int64_t q[4], key[3];
    element_fields(&r->spec, x, y, c, q);
    count_key(&r->spec, q, key);
    count_seek(r, key);
}

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_index_DirectBinaryReader_readBlock(JNIEnv *env, jobject o, jlong a, jint n, jobject buf) {
    sr_reader *r = reader_of(env, a);
    return r == NULL ? 0 : count_read(env, r, n, buf);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectBinaryReader_resetTo(JNIEnv *env, jobject o, jlong a, jlong x, jlong y, jlong c) {
    count_reset_to(env, a, x, y, c);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectBinaryReader_resetToFirst(JNIEnv *env, jobject o, jlong a) {
    sr_reader *r = reader_of(env, a);
    if (r != NULL) count_seek(r, NULL);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectBinaryReader_seekTo(JNIEnv *env, jobject o, jlong a, jlong x, jlong y, jlong c) {
    count_reset_to(env, a, x, y, c);
}

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_index_DirectUnaryReader_readBlock(JNIEnv *env, jobject o, jlong a, jint n, jobject buf) {
    sr_reader *r = reader_of(env, a);
    return r == NULL ? 0 : count_read(env, r, n, buf);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectUnaryReader_resetTo(JNIEnv *env, jobject o, jlong a, jlong x, jlong c) {
    count_reset_to(env, a, x, 0, c);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectUnaryReader_resetToFirst(JNIEnv *env, jobject o, jlong a) {
    sr_reader *r = reader_of(env, a);
    if (r != NULL) count_seek(r, NULL);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectUnaryReader_seekTo(JNIEnv *env, jobject o, jlong a, jlong x, jlong c) {
    count_reset_to(env, a, x, 0, c);
}

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_index_DirectContextReader_readBlock(JNIEnv *env, jobject o, jlong a, jint n, jobject buf) {
    sr_reader *r = reader_of(env, a);
    return r == NULL ? 0 : count_read(env, r, n, buf);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectContextReader_resetTo(JNIEnv *env, jobject o, jlong a, jlong c) {
    count_reset_to(env, a, 0, 0, c);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectContextReader_resetToFirst(JNIEnv *env, jobject o, jlong a) {
    sr_reader *r = reader_of(env, a);
    if (r != NULL) count_seek(r, NULL);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectContextReader_seekTo(JNIEnv *env, jobject o, jlong a, jlong c) {
    count_reset_to(env, a, 0, 0, c);
}

static jlong count_of(JNIEnv *env, jlong addr, jlong ts, int64_t x, int64_t y, int64_t c) {
    sr_index *idx = count_index_of(env, addr);
    if (idx == NULL) return 0;
    sr_cspec s;
    if (!sr_count_spec(idx, &s)) return 0;
    int64_t q[4];
    element_fields(&s, x, y, c, q);
    return count_element(idx, ts, q);
}

/* The size of a count index: for the context index the sum of its counts, i.e. the number of visible quads
 * (NativeContextIndex.sum and the database's size read it so); for binary and unary indexes the number of
 * their elements, as for any collection (RocksIndexCollection.size). */
static jlong count_size(JNIEnv *env, jlong addr, jlong ts) {
    sr_index *idx = count_index_of(env, addr);
    if (idx == NULL) return 0;
    sr_cspec s;
    int g;
    sr_index *src = count_source(env, idx, &s, &g);
    if (src == NULL) return 0;
    if (idx->kind == SR_IDX_CONTEXT) return sr_ternary_size(src, ts);
    sr_reader *r = new_reader(RD_COUNT, idx, src, ts, 0);
    r->spec = s;
    r->g = g;
    count_seek(r, NULL);
    int64_t n = 0;
    while (!r->done && count_next_run(r)) n += (int64_t) r->npending;
    free_reader(r);
    return n;
}

/* NativeBinaryIndex */

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_contains(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong x, jlong y, jlong c) {
    return count_of(env, addr, ts, x, y, c) > 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_count(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong x, jlong y, jlong c) {
    return count_of(env, addr, ts, x, y, c);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_newReaderInternal__JJJ(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro) {
    return count_reader(env, addr, ts, ro, NULL, NULL);
}

static int binary_bound(JNIEnv *env, jlong addr, int64_t x, int64_t y, int64_t c, int64_t q[4]) {
    sr_index *idx = count_index_of(env, addr);
    sr_cspec s;
    if (idx == NULL || !sr_count_spec(idx, &s)) return 0;
    element_fields(&s, x, y, c, q);
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_newHeadReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong x, jlong y, jlong c) {
    int64_t hi[4];
    if (!binary_bound(env, addr, x, y, c, hi)) return 0;
    return count_reader(env, addr, ts, ro, NULL, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_newTailReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong x, jlong y, jlong c) {
    int64_t lo[4];
    if (!binary_bound(env, addr, x, y, c, lo)) return 0;
    return count_reader(env, addr, ts, ro, lo, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_newReaderInternal__JJJJJJJJJ(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro,
        jlong sx, jlong sy, jlong sc, jlong ex, jlong ey, jlong ec) {
    int64_t lo[4], hi[4];
    if (!binary_bound(env, addr, sx, sy, sc, lo) || !binary_bound(env, addr, ex, ey, ec, hi)) return 0;
    return count_reader(env, addr, ts, ro, lo, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeBinaryIndex_size(JNIEnv *env, jobject o, jlong addr, jlong ts) {
    return count_size(env, addr, ts);
}

/* NativeUnaryIndex */

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_contains(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong x, jlong c) {
    return count_of(env, addr, ts, x, 0, c) > 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_count(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong x, jlong c) {
    return count_of(env, addr, ts, x, 0, c);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_newReaderInternal__JJJ(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro) {
    return count_reader(env, addr, ts, ro, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_newHeadReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong x, jlong c) {
    int64_t hi[4];
    if (!binary_bound(env, addr, x, 0, c, hi)) return 0;
    return count_reader(env, addr, ts, ro, NULL, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_newTailReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong x, jlong c) {
    int64_t lo[4];
    if (!binary_bound(env, addr, x, 0, c, lo)) return 0;
    return count_reader(env, addr, ts, ro, lo, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_newReaderInternal__JJJJJJJ(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro,
        jlong sx, jlong sc, jlong ex, jlong ec) {
    int64_t lo[4], hi[4];
    if (!binary_bound(env, addr, sx, 0, sc, lo) || !binary_bound(env, addr, ex, 0, ec, hi)) return 0;
    return count_reader(env, addr, ts, ro, lo, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeUnaryIndex_size(JNIEnv *env, jobject o, jlong addr, jlong ts) {
    return count_size(env, addr, ts);
}

/* NativeContextIndex */

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_contains(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong c) {
    return count_of(env, addr, ts, 0, 0, c) > 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_count(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong c) {
    return count_of(env, addr, ts, 0, 0, c);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_newReaderInternal__JJJ(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro) {
    return count_reader(env, addr, ts, ro, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_newHeadReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong c) {
    int64_t hi[4] = {0, 0, 0, c};
    return count_reader(env, addr, ts, ro, NULL, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_newTailReader(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong c) {
    int64_t lo[4] = {0, 0, 0, c};
    return count_reader(env, addr, ts, ro, lo, NULL);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_newReaderInternal__JJJJJ(JNIEnv *env, jobject o, jlong addr, jlong ts, jlong ro, jlong sc, jlong ec) {
    int64_t lo[4] = {0, 0, 0, sc}, hi[4] = {0, 0, 0, ec};
    return count_reader(env, addr, ts, ro, lo, hi);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeContextIndex_size(JNIEnv *env, jobject o, jlong addr, jlong ts) {
    return count_size(env, addr, ts);
}

/* NativeAggregateIndex: estimates, compaction, flushing and vacuuming act on the ternary index the
 * counts are read from */

static sr_index *aggregate_source(JNIEnv *env, jlong addr) {
    sr_index *idx = count_index_of(env, addr);
    if (idx == NULL) return NULL;
    sr_cspec s;
    int g;
    return count_source(env, idx, &s, &g);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeAggregateIndex_estimateSizeInternal(JNIEnv *env, jclass c, jlong addr) {
    sr_index *src = aggregate_source(env, addr);
    return src == NULL ? 0 : estimate_keys(src);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeAggregateIndex_compactInternal(JNIEnv *env, jclass c, jlong addr, jobject listener) {
    sr_index *src = aggregate_source(env, addr);
    if (src != NULL) sr_vacuum_all(env, src, listener, 0, 1, 1);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeAggregateIndex_flushInternal(JNIEnv *env, jclass c, jlong addr) {
    sr_index *src = aggregate_source(env, addr);
    if (src != NULL) sr_flush_index(env, src);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeAggregateIndex_openVacuumInternal(JNIEnv *env, jclass c, jlong addr) {
    sr_index *src = aggregate_source(env, addr);
    if (src == NULL) return 0;
    return SR_ADDR(sr_vacuum_open(src, 0, 1));
}

/* DirectCountVacuumer */

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectCountVacuumer_vacuumInternal__J(JNIEnv *env, jobject o, jlong a) {
    sr_vacuum *v = SR_PTR(sr_vacuum, a);
    if (v == NULL) return;
    char *err = NULL;
    if (sr_vacuum_step(v, -1, &err) < 0) sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectCountVacuumer_vacuumInternal__JJ(JNIEnv *env, jobject o, jlong a, jlong rows) {
    sr_vacuum *v = SR_PTR(sr_vacuum, a);
    if (v == NULL) return;
    char *err = NULL;
    if (sr_vacuum_step(v, rows, &err) < 0) sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectCountVacuumer_disposeInternal(JNIEnv *env, jobject o, jlong a) {
    sr_vacuum_close(SR_PTR(sr_vacuum, a));
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_index_DirectCountVacuumer_hasMoreRows(JNIEnv *env, jobject o, jlong a) {
    sr_vacuum *v = SR_PTR(sr_vacuum, a);
    return v != NULL && !v->done ? JNI_TRUE : JNI_FALSE;
}
