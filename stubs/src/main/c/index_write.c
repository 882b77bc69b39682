/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the write paths of the
 * quad indexes (their storage is described at the top of index.c). It covers
 * NativeDatabase.newPipelineInternal, NativePipelineWriter, NativePipelineBuffer, the SST index writers
 * (BaseSstIndexWriter, NativeSstTernaryIndexWriter / Binary / Unary / Context) and DirectSSTMemoryBuffer.
 *
 * Pipelines: a pipeline belongs to one transaction (its begin timestamp) and either inserts or deletes.
 * Each buffer the Java side fills holds 32-byte quads (x, y, z, context, native byte order); a submit
 * writes, in one RocksDB write batch, a version by the transaction to every ternary index of the
 * database for each quad whose state as the transaction sees it changes (an insert of an absent quad, a
 * delete of a present one); terminate() returns how many such quads the pipeline wrote. When the
 * database forces write conflict checking (NativeDatabaseOptions.setForceWriteConflictChecking), a quad
 * that has a version by a transaction the writer can't see (still active, or committed after the writer
 * began) fails the submit with com.selrobex.mvcc.api.WriteConflictException, and nothing of it is written.
 * The count indexes are computed from the ternary indexes, so nothing else is written.
 *
 * SST index writers: the ternary writer writes, for each quad handed over, the version key of the index
 * (index.c) with the writer's transaction and insert or delete into an SST file of the index's column
 * family, which the Java side imports (NativeKVStore.importFiles). The quads must come in the index's
 * order, as the bulk loader sorts them; repeats are written once. A transactional writer checks write
 * conflicts like a pipeline when the database asks for it. The count index writers (binary, unary,
 * context) check the counts they are handed but write none, since the counts are read from the ternary
 * indexes; their file (of the column family the index reads from) then holds only a deletion of a key no
 * index uses, so that it can be imported like any other.
 */
#include "starrocks.h"
#include "index_internal.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WRITE_CONFLICT "com/selrobex/mvcc/api/WriteConflictException"

static int64_t get_native(const unsigned char *p) {
    int64_t v;
    memcpy(&v, p, 8);
    return v;
}

/* ---- pipelines ---- */

typedef struct sr_pipeline {
    sr_database *db;
    int64_t ts;
    int is_delete;
    int use_wal;
    size_t buffer_size;
    int64_t unique;
    pthread_mutex_t lock;
} sr_pipeline;

typedef struct sr_pipe_buffer {
    sr_pipeline *p;
    unsigned char *mem;
    size_t size;
} sr_pipe_buffer;

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_newPipelineInternal(JNIEnv *env, jclass c, jlong dba, jlong ts, jboolean del, jlong wo) {
    sr_database *db = SR_PTR(sr_database, dba);
    if (db == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "not a valid database handle");
        return 0;
    }
    sr_writer_options *o = SR_PTR(sr_writer_options, wo);
    sr_pipeline *p = calloc(1, sizeof *p);
    p->db = db;
    p->ts = ts;
    p->is_delete = del ? 1 : 0;
    p->use_wal = (o == NULL || o->use_wal) && db->wal_enabled;
    int64_t bs = o == NULL ? (1 << 20) : o->block_size;
    if (bs < 32) bs = 32;
    if (bs > (1 << 30)) bs = 1 << 30;
    p->buffer_size = (size_t) bs / 32 * 32;
    pthread_mutex_init(&p->lock, NULL);
    return SR_ADDR(p);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativePipelineWriter_disposeInternal(JNIEnv *env, jobject o, jlong a) {
    sr_pipeline *p = SR_PTR(sr_pipeline, a);
    if (p == NULL) return;
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativePipelineWriter_terminate(JNIEnv *env, jobject o, jlong a) {
    sr_pipeline *p = SR_PTR(sr_pipeline, a);
    if (p == NULL) {
        sr_throw(env, "java/io/IOException", "the pipeline is disposed");
        return 0;
    }
    pthread_mutex_lock(&p->lock);
    int64_t n = p->unique;
    pthread_mutex_unlock(&p->lock);
    return n;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativePipelineWriter_openPipeBuffer(JNIEnv *env, jobject o, jlong a) {
    sr_pipeline *p = SR_PTR(sr_pipeline, a);
    if (p == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "the pipeline is disposed");
        return 0;
    }
    sr_pipe_buffer *b = calloc(1, sizeof *b);
    b->p = p;
    b->size = p->buffer_size;
    b->mem = aligned_alloc(64, b->size);
    if (b->mem == NULL) {
        free(b);
        sr_throw(env, "java/lang/OutOfMemoryError", "no memory for a pipeline buffer of %zu bytes", p->buffer_size);
        return 0;
    }
    return SR_ADDR(b);
}

JNIEXPORT jobject JNICALL Java_com_drasator_starrocks_index_NativePipelineWriter_getQuadBuffer(JNIEnv *env, jclass c, jlong a) {
    sr_pipe_buffer *b = SR_PTR(sr_pipe_buffer, a);
    if (b == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "the pipeline buffer is disposed");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, b->mem, (jlong) b->size);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativePipelineBuffer_disposeInternal(JNIEnv *env, jobject o, jlong a) {
    sr_pipe_buffer *b = SR_PTR(sr_pipe_buffer, a);
    if (b == NULL) return;
    free(b->mem);
    free(b);
}

static int cmp_quad(const void *a, const void *b) {
    const int64_t *x = a, *y = b;
    for (int i = 0; i < 4; i++) {
        if (x[i] != y[i]) return x[i] < y[i] ? -1 : 1;
    }
    return 0;
}

/* Writes the quads (4 longs each, sorted, no repeats) as versions of the writer to every ternary index
 * of the database, for those whose state as the writer sees it changes; returns how many, or -1 after
 * throwing. */
static int64_t write_quads(JNIEnv *env, sr_database *db, int64_t writer, int is_delete, int use_wal,
                           const int64_t *quads, size_t n) {
    sr_index *primary = sr_any_ternary(db);
    if (primary == NULL) {
        sr_throw(env, "java/io/IOException", "database %s has no ternary index", db->name ? db->name : "?");
        return -1;
    }
    sr_kernel *k = db->kernel;
    rocksdb_readoptions_t *ro;
    rocksdb_iterator_t *it = sr_index_iter(primary, 1, &ro);
    rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
    int64_t changed = 0;
    int failed = 0;
    for (size_t i = 0; i < n; i++) {
        const int64_t *q = quads + 4 * i;
        unsigned char key[SR_QKEY];
        sr_perm_key(primary->order, q, key);
        rocksdb_iter_seek(it, (const char *) key, SR_QKEY);
        int conflict = 0;
        int present = sr_resolve_here(k, it, key, SR_QKEY, writer, db->force_write_conflicts ? &conflict : NULL);
        if (conflict) {
            sr_throw(env, WRITE_CONFLICT, "Write conflict on (%lld, %lld, %lld, %lld): another transaction wrote it since transaction %lld began",
                     (long long) q[0], (long long) q[1], (long long) q[2], (long long) q[3], (long long) writer);
            failed = 1;
            break;
        }
        if (is_delete ? !present : present) {
            continue;
        }
        for (int t = 0; t < SR_TERNARY_ORDERS; t++) {
            sr_index *idx = db->ternary[t];
            if (idx == NULL || idx->cf == NULL) continue;
            int64_t e[4];
            for (int f = 0; f < 4; f++) e[f] = q[SR_TERNARY_PERM[idx->order][f]];
            sr_version_put(batch, idx->cf, e, 4, writer, is_delete ? SR_OP_DELETE : SR_OP_INSERT);
        }
        changed++;
    }
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    if (!failed && rocksdb_writebatch_count(batch) > 0) {
        rocksdb_writeoptions_t *wo = rocksdb_writeoptions_create();
        rocksdb_writeoptions_disable_WAL(wo, use_wal ? 0 : 1);
        char *err = NULL;
        rocksdb_write(k->db, wo, batch, &err);
        rocksdb_writeoptions_destroy(wo);
        if (sr_check(env, err)) failed = 1;
    }
    rocksdb_writebatch_destroy(batch);
    return failed ? -1 : changed;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativePipelineBuffer_submitInternal(JNIEnv *env, jobject o, jlong a, jint n) {
    sr_pipe_buffer *b = SR_PTR(sr_pipe_buffer, a);
    if (b == NULL) {
        sr_throw(env, "java/io/IOException", "the pipeline buffer is disposed");
        return;
    }
    if (n < 0 || (size_t) n * 32 > b->size) {
        sr_throw(env, "java/lang/IllegalArgumentException", "%d quads don't fit a buffer of %zu bytes", (int) n, b->size);
        return;
    }
    if (n == 0) return;
    int64_t *quads = malloc((size_t) n * 32);
    for (jint i = 0; i < n; i++) {
        for (int f = 0; f < 4; f++) quads[4 * i + f] = get_native(b->mem + 32 * (size_t) i + 8 * f);
    }
    qsort(quads, (size_t) n, 32, cmp_quad);
    size_t m = 0;
    for (size_t i = 0; i < (size_t) n; i++) {
        if (m == 0 || cmp_quad(quads + 4 * (m - 1), quads + 4 * i) != 0) {
            memmove(quads + 4 * m, quads + 4 * i, 32);
            m++;
        }
    }
    sr_pipeline *p = b->p;
    int64_t changed = write_quads(env, p->db, p->ts, p->is_delete, p->use_wal, quads, m);
    free(quads);
    if (changed > 0) {
        pthread_mutex_lock(&p->lock);
        p->unique += changed;
        pthread_mutex_unlock(&p->lock);
    }
}

/* ---- SST index writers ---- */

typedef struct sr_sst_writer {
    rocksdb_sstfilewriter_t *w;
    rocksdb_envoptions_t *env;
    rocksdb_options_t *opts;
    char *path;
    sr_cf *cf;
    int64_t entries;        /* versions written */
    int64_t counts;         /* count records checked (count indexes) */
    unsigned char last[SR_QKEY + 8];
    int has_last;
    int finished;
} sr_sst_writer;

/* a key no index uses (index keys are 40 bytes): what an SST file of a count index holds */
static const char MARKER_KEY[1] = {0};

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_BaseSstIndexWriter_createSstFileWriter(JNIEnv *env, jobject o, jstring file, jlong cfa, jbyte compression) {
    sr_cf *cf = SR_PTR(sr_cf, cfa);
    if (cf == NULL || file == NULL) {
        sr_throw(env, "java/lang/IllegalArgumentException", "no column family or file for the SST writer");
        return 0;
    }
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    if (path == NULL) return 0;
    sr_sst_writer *s = calloc(1, sizeof *s);
    s->path = strdup(path);
    (*env)->ReleaseStringUTFChars(env, file, path);
    s->cf = cf;
    s->env = rocksdb_envoptions_create();
    s->opts = rocksdb_options_create();
    rocksdb_options_set_compression(s->opts, compression >= 0 && compression <= 7 ? compression : 0);
    s->w = rocksdb_sstfilewriter_create(s->env, s->opts);
    char *err = NULL;
    rocksdb_sstfilewriter_open(s->w, s->path, &err);
    if (err != NULL) {
        rocksdb_sstfilewriter_destroy(s->w);
        rocksdb_options_destroy(s->opts);
        rocksdb_envoptions_destroy(s->env);
        free(s->path);
        free(s);
        sr_throw(env, "java/io/IOException", "%s", err);
        free(err);
        return 0;
    }
    return SR_ADDR(s);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_BaseSstIndexWriter_disposeSstFileWriterHandle(JNIEnv *env, jobject o, jlong a) {
    sr_sst_writer *s = SR_PTR(sr_sst_writer, a);
    if (s == NULL) return;
    rocksdb_sstfilewriter_destroy(s->w);
    rocksdb_options_destroy(s->opts);
    rocksdb_envoptions_destroy(s->env);
    free(s->path);
    free(s);
}

static sr_sst_writer *sst_of(JNIEnv *env, jlong a) {
    sr_sst_writer *s = SR_PTR(sr_sst_writer, a);
    if (s == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "the SST file writer is disposed");
    } else if (s->finished) {
        sr_throw(env, "java/lang/IllegalStateException", "the SST file %s is finished", s->path);
        return NULL;
    }
    return s;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_BaseSstIndexWriter_finish0(JNIEnv *env, jobject o, jlong a) {
    sr_sst_writer *s = sst_of(env, a);
    if (s == NULL) return;
    char *err = NULL;
    if (s->entries == 0) {
        rocksdb_sstfilewriter_delete(s->w, MARKER_KEY, sizeof MARKER_KEY, &err);
        if (sr_check(env, err)) return;
    }
    rocksdb_sstfilewriter_finish(s->w, &err);
    s->finished = 1;
    sr_check(env, err);
}

/* The records reach the SST file as each flush hands them over, so nothing waits in native memory: this
 * only checks that the writer can still take records. */
JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_BaseSstIndexWriter_flush(JNIEnv *env, jobject o, jlong buffer, jlong a) {
    sst_of(env, a);
}

static jlong cf_for_count_index(JNIEnv *env, jlong ia, int kind) {
    sr_index *idx = SR_PTR(sr_index, ia);
    if (idx == NULL || idx->db == NULL || idx->kind != kind) {
        sr_throw(env, "java/lang/IllegalStateException", "not a valid index handle");
        return 0;
    }
    if (idx->cf != NULL) return SR_ADDR(idx->cf);
    sr_cspec s;
    int g;
    sr_index *src = sr_count_spec(idx, &s) ? sr_count_source(idx, &s, &g) : NULL;
    if (src == NULL) {
        sr_throw(env, "java/io/IOException", "database %s has no ternary index", idx->db->name ? idx->db->name : "?");
        return 0;
    }
    return SR_ADDR(src->cf);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeSstTernaryIndexWriter_getTernaryIndexCfHandler(JNIEnv *env, jobject o, jlong ia) {
    sr_index *idx = sr_index_of(env, ia, SR_IDX_TERNARY);
    return idx == NULL ? 0 : SR_ADDR(idx->cf);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeSstBinaryIndexWriter_getBinaryIndexCfHandler(JNIEnv *env, jobject o, jlong ia) {
    return cf_for_count_index(env, ia, SR_IDX_BINARY);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeSstUnaryIndexWriter_getUnaryIndexCfHandler(JNIEnv *env, jobject o, jlong ia) {
    return cf_for_count_index(env, ia, SR_IDX_UNARY);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeSstContextIndexWriter_getContextIndexCfHandler(JNIEnv *env, jobject o, jlong ia) {
    return cf_for_count_index(env, ia, SR_IDX_CONTEXT);
}

static const unsigned char *records(JNIEnv *env, jobject buf, jint count, int size) {
    const unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (p == NULL || count < 0 || (jlong) count * size > cap) {
        sr_throw(env, "java/lang/IllegalArgumentException", "%d records of %d bytes are not in the buffer", (int) count, size);
        return NULL;
    }
    return p;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectSSTMemoryBuffer_flushTernary(JNIEnv *env, jobject o, jobject buf, jlong wa, jlong txid,
        jint count, jlong ia, jboolean transactional, jboolean del) {
    sr_sst_writer *s = sst_of(env, wa);
    sr_index *idx = sr_index_of(env, ia, SR_IDX_TERNARY);
    if (s == NULL || idx == NULL) return;
    const unsigned char *p = records(env, buf, count, 32);
    if (p == NULL) return;
    sr_database *db = idx->db;
    rocksdb_readoptions_t *ro = NULL;
    rocksdb_iterator_t *it = NULL;
    if (transactional && db->force_write_conflicts) {
        it = sr_index_iter(idx, 1, &ro);
    }
    char op = del ? SR_OP_DELETE : SR_OP_INSERT;
    for (jint i = 0; i < count; i++) {
        int64_t q[4];
        for (int f = 0; f < 4; f++) q[f] = get_native(p + 32 * (size_t) i + 8 * f);
        unsigned char key[SR_QKEY + 8];
        sr_perm_key(idx->order, q, key);
        sr_put_long(key + SR_QKEY, txid);
        if (s->has_last) {
            int c = memcmp(key, s->last, sizeof key);
            if (c == 0) continue;
            if (c < 0) {
                sr_throw(env, "java/lang/IllegalStateException", "quads for the SST file %s are not in the index's order", s->path);
                break;
            }
        }
        if (it != NULL) {
            int conflict = 0;
            rocksdb_iter_seek(it, (const char *) key, SR_QKEY);
            sr_resolve_here(db->kernel, it, key, SR_QKEY, txid, &conflict);
            if (conflict) {
                sr_throw(env, WRITE_CONFLICT, "Write conflict on (%lld, %lld, %lld, %lld): another transaction wrote it since transaction %lld began",
                         (long long) q[0], (long long) q[1], (long long) q[2], (long long) q[3], (long long) txid);
                break;
            }
        }
        char *err = NULL;
        rocksdb_sstfilewriter_put(s->w, (const char *) key, sizeof key, &op, 1, &err);
        if (sr_check(env, err)) break;
        memcpy(s->last, key, sizeof key);
        s->has_last = 1;
        s->entries++;
    }
    if (it != NULL) {
        rocksdb_iter_destroy(it);
        rocksdb_readoptions_destroy(ro);
    }
}

/* The counts of a count index: each record's last long is its count, which the bulk loader only emits
 * when it is not 0; they are checked and counted, not stored (index.c computes them). */
static void check_counts(JNIEnv *env, jobject buf, jlong wa, jint count, jlong ia, int kind, int size) {
    sr_sst_writer *s = sst_of(env, wa);
    sr_index *idx = SR_PTR(sr_index, ia);
    if (s == NULL) return;
    if (idx == NULL || idx->kind != kind) {
        sr_throw(env, "java/lang/IllegalStateException", "not a valid index handle");
        return;
    }
    const unsigned char *p = records(env, buf, count, size);
    if (p == NULL) return;
    for (jint i = 0; i < count; i++) {
        int64_t n = get_native(p + (size_t) size * i + size - 8);
        if (n == 0) {
            sr_throw(env, "java/lang/IllegalArgumentException", "a count index record with a count of 0");
            return;
        }
    }
    s->counts += count;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectSSTMemoryBuffer_flushUnary(JNIEnv *env, jobject o, jobject buf, jlong wa, jlong txid, jint count, jlong ia) {
    check_counts(env, buf, wa, count, ia, SR_IDX_UNARY, 24);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectSSTMemoryBuffer_flushBinary(JNIEnv *env, jobject o, jobject buf, jlong wa, jlong txid, jint count, jlong ia) {
    check_counts(env, buf, wa, count, ia, SR_IDX_BINARY, 32);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_DirectSSTMemoryBuffer_flushContext(JNIEnv *env, jobject o, jobject buf, jlong wa, jlong txid, jint count, jlong ia) {
    check_counts(env, buf, wa, count, ia, SR_IDX_CONTEXT, 16);
}
