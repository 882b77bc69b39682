/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the key-value side on a
 * column family (sr_cf). It covers NativeKVStore (reads, writes, counts, flush, block cache), the iterators
 * (BaseIterator, DefaultIterator, LongKeyIterator) and the write batches (BaseRocksBatch,
 * EndiannessMemoryBuffer.writeBatch). The SST file writers and importFiles are in sst.c, the dictionary and
 * statistics vacuums in vacuum.c.
 *
 * Keys as the Java side sends them:
 *  - a long key (getLong, existsLong, appendRecord(long ...), LongKeyIterator.fetchKey) crosses JNI already
 *    converted by Utils.toBigEndian / fromBigEndian, so the 8 bytes of the jlong in memory are the key's
 *    bytes (big endian): they are copied as they lie;
 *  - getBB: the key is the direct buffer's first `offset` bytes (the Java side passes the buffer's position,
 *    which its writers leave at the end of the key, e.g. RocksTrie.getKeyBuffer);
 *  - byte arrays: their first keyLen bytes.
 *
 * Write batches: BaseRocksBatch lays out RocksDB's own write batch format (8-byte sequence, 4-byte little
 * endian count, then records: tag 5 = a value in a column family, varint column family id as getCFId gives
 * it, varint key length, key, varint value length, value), so the buffer is handed to RocksDB as it is.
 */
#include "starrocks.h"
#include "core.h"

#include <stdlib.h>
#include <string.h>

static sr_kernel *kernel_of(jlong db, sr_cf *cf) {
    if (db != 0) {
        return SR_PTR(sr_kernel, db);
    }
    return cf != NULL ? cf->kernel : NULL;
}

static int check_cf(JNIEnv *env, sr_cf *cf) {
    if (cf == NULL || cf->handle == NULL || cf->kernel == NULL || cf->kernel->db == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The column family is not open");
        return 0;
    }
    return 1;
}

static jbyteArray to_array(JNIEnv *env, const char *v, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    if (a != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) v);
    }
    return a;
}

/* Reads the key from the store; returns the value (NULL if absent, or with an exception pending). */
static jbyteArray get_value(JNIEnv *env, jlong db, sr_cf *cf, const char *key, size_t klen) {
    if (!check_cf(env, cf)) {
        return NULL;
    }
    sr_kernel *k = kernel_of(db, cf);
    char *err = NULL;
    size_t vlen = 0;
    pthread_rwlock_rdlock(&core_of(k)->cache_lock);
    char *v = rocksdb_get_cf(k->db, k->read_options, cf->handle, key, klen, &vlen, &err);
    pthread_rwlock_unlock(&core_of(k)->cache_lock);
    if (sr_check(env, err)) {
        return NULL;
    }
    if (v == NULL) {
        return NULL;
    }
    jbyteArray a = to_array(env, v, vlen);
    rocksdb_free(v);
    return a;
}

/* Copies the first len bytes of a Java array (malloc'd; NULL with an exception pending on error). */
static char *array_bytes(JNIEnv *env, jbyteArray a, jint len) {
    if (a == NULL) {
        sr_throw(env, "java/lang/NullPointerException", "null key or value");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    if (len < 0 || len > n) {
        sr_throw(env, "java/lang/IndexOutOfBoundsException", "length %d out of an array of %d", (int) len, (int) n);
        return NULL;
    }
    char *p = malloc(len > 0 ? (size_t) len : 1);
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) p);
    }
    return p;
}

/* ---------------------------------------------------------------- NativeKVStore */

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_NativeKVStore_getLong(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                              jlong key) {
    char k[8];
    memcpy(k, &key, 8);
    return get_value(env, db, SR_PTR(sr_cf, cf), k, 8);
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_NativeKVStore_getBB(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                            jobject buffer, jint offset) {
    const char *p = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (p == NULL) {
        sr_throw(env, "java/lang/IllegalArgumentException", "The key must be in a direct buffer");
        return NULL;
    }
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (offset < 0 || offset > cap) {
        sr_throw(env, "java/lang/IndexOutOfBoundsException", "key length %d out of a buffer of %ld", (int) offset, (long) cap);
        return NULL;
    }
    return get_value(env, db, SR_PTR(sr_cf, cf), p, (size_t) offset);
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_NativeKVStore_getBA(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                            jbyteArray key, jint klen) {
    char *k = array_bytes(env, key, klen);
    if (k == NULL) {
        return NULL;
    }
    jbyteArray v = get_value(env, db, SR_PTR(sr_cf, cf), k, (size_t) klen);
    free(k);
    return v;
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_NativeKVStore_existsLong(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                               jlong key) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return JNI_FALSE;
    }
    sr_kernel *k = kernel_of(db, c);
    char kb[8];
    memcpy(kb, &key, 8);
    char *err = NULL;
    rocksdb_pinnableslice_t *s = rocksdb_get_pinned_cf(k->db, k->read_options, c->handle, kb, 8, &err);
    if (sr_check(env, err)) {
        return JNI_FALSE;
    }
    if (s == NULL) {
        return JNI_FALSE;
    }
    rocksdb_pinnableslice_destroy(s);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeKVStore_put(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                    jbyteArray key, jint klen, jbyteArray value, jint vlen) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return;
    }
    char *kb = array_bytes(env, key, klen);
    if (kb == NULL) {
        return;
    }
    char *vb = array_bytes(env, value, vlen);
    if (vb == NULL) {
        free(kb);
        return;
    }
    sr_kernel *k = kernel_of(db, c);
    char *err = NULL;
    rocksdb_put_cf(k->db, k->write_options, c->handle, kb, (size_t) klen, vb, (size_t) vlen, &err);
    free(kb);
    free(vb);
    sr_check(env, err);
}

/* putIfAbsent's read and write are one step for a key: stripes of locks by the key's hash. */
#define KV_STRIPES 64
static pthread_mutex_t g_stripes[KV_STRIPES] = {
#define M PTHREAD_MUTEX_INITIALIZER
    M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M,
    M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M, M
#undef M
};

static pthread_mutex_t *stripe(const char *key, size_t len) {
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < len; i++) {
        h = (h ^ (unsigned char) key[i]) * 16777619u;
    }
    return &g_stripes[h % KV_STRIPES];
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_NativeKVStore_putIfAbsent(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                                  jbyteArray key, jint klen, jbyteArray value,
                                                                                  jint vlen) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return NULL;
    }
    char *kb = array_bytes(env, key, klen);
    if (kb == NULL) {
        return NULL;
    }
    char *vb = array_bytes(env, value, vlen);
    if (vb == NULL) {
        free(kb);
        return NULL;
    }
    sr_kernel *k = kernel_of(db, c);
    pthread_mutex_t *m = stripe(kb, (size_t) klen);
    pthread_mutex_lock(m);
    char *err = NULL;
    size_t olen = 0;
    char *old = rocksdb_get_cf(k->db, k->read_options, c->handle, kb, (size_t) klen, &olen, &err);
    if (err == NULL && old == NULL) {
        rocksdb_put_cf(k->db, k->write_options, c->handle, kb, (size_t) klen, vb, (size_t) vlen, &err);
    }
    pthread_mutex_unlock(m);
    free(kb);
    free(vb);
    if (sr_check(env, err)) {
        if (old != NULL) {
            rocksdb_free(old);
        }
        return NULL;
    }
    if (old == NULL) {
        return NULL;
    }
    jbyteArray a = to_array(env, old, olen);
    rocksdb_free(old);
    return a;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeKVStore_remove(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                       jbyteArray key, jint klen) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return;
    }
    char *kb = array_bytes(env, key, klen);
    if (kb == NULL) {
        return;
    }
    sr_kernel *k = kernel_of(db, c);
    char *err = NULL;
    rocksdb_delete_cf(k->db, k->write_options, c->handle, kb, (size_t) klen, &err);
    free(kb);
    sr_check(env, err);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeKVStore_size(JNIEnv *env, jobject self, jlong db, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return 0;
    }
    sr_kernel *k = kernel_of(db, c);
    rocksdb_readoptions_t *ro = rocksdb_readoptions_create();
    rocksdb_readoptions_set_fill_cache(ro, 0);
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, ro, c->handle);
    jlong n = 0;
    for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
        n++;
    }
    char *err = NULL;
    rocksdb_iter_get_error(it, &err);
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    sr_check(env, err);
    return n;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeKVStore_estimatedSize(JNIEnv *env, jobject self, jlong db, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return 0;
    }
    sr_kernel *k = kernel_of(db, c);
    uint64_t v = 0;
    if (rocksdb_property_int_cf(k->db, c->handle, "rocksdb.estimate-num-keys", &v) != 0) {
        return 0;
    }
    return (jlong) v;
}

/* Flushes the column family's memtable to an SST file and waits for it. */
static void flush_cf(JNIEnv *env, sr_kernel *k, sr_cf *c) {
    rocksdb_flushoptions_t *fo = rocksdb_flushoptions_create();
    rocksdb_flushoptions_set_wait(fo, 1);
    char *err = NULL;
    rocksdb_flush_cf(k->db, fo, c->handle, &err);
    rocksdb_flushoptions_destroy(fo);
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeKVStore_flush(JNIEnv *env, jobject self, jlong db, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return;
    }
    flush_cf(env, kernel_of(db, c), c);
}

/*
 * RocksDB's C API evicts no entries of one column family from a block cache, so the cache the column family
 * reads through (its class's, kernel.c) is emptied: its capacity goes to zero, which evicts every entry not
 * in use, and back to what it was. A strict cache refuses every block a read would add while its capacity is
 * zero (the read fails), so no read (get_value) runs meanwhile.
 */
JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeKVStore_cleanupBlockCache0(JNIEnv *env, jobject self, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return;
    }
    sr_core *core = core_of(c->kernel);
    if (core == NULL) {
        return;
    }
    rocksdb_cache_t *cache = core->caches[core_class_of(c->name)];
    if (cache == NULL) {
        return;
    }
    pthread_rwlock_wrlock(&core->cache_lock);
    size_t cap = rocksdb_cache_get_capacity(cache);
    rocksdb_cache_set_capacity(cache, 0);
    rocksdb_cache_set_capacity(cache, cap);
    pthread_rwlock_unlock(&core->cache_lock);
}

/* ---------------------------------------------------------------- iterators */

typedef struct kv_iter {
    rocksdb_iterator_t *it;
    rocksdb_readoptions_t *ro;
} kv_iter;

static kv_iter *iter_of(JNIEnv *env, jlong a) {
    kv_iter *i = SR_PTR(kv_iter, a);
    if (i == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The iterator is disposed");
    }
    return i;
}

/* Throws the iterator's error, if it has one; returns 1 then. */
static int iter_error(JNIEnv *env, kv_iter *i) {
    char *err = NULL;
    rocksdb_iter_get_error(i->it, &err);
    if (err != NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "Iterator failed: %s", err);
        free(err);
        return 1;
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_newIterator(JNIEnv *env, jclass cls, jlong db, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return 0;
    }
    sr_kernel *k = kernel_of(db, c);
    kv_iter *i = calloc(1, sizeof *i);
    i->ro = rocksdb_readoptions_create();
    i->it = rocksdb_create_iterator_cf(k->db, i->ro, c->handle);
    return SR_ADDR(i);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_seekToFirst(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = iter_of(env, a);
    if (i != NULL) {
        rocksdb_iter_seek_to_first(i->it);
        iter_error(env, i);
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_seekInternal(JNIEnv *env, jclass cls, jlong a,
                                                                                       jbyteArray key, jint klen) {
    kv_iter *i = iter_of(env, a);
    if (i == NULL) {
        return;
    }
    char *kb = array_bytes(env, key, klen);
    if (kb == NULL) {
        return;
    }
    rocksdb_iter_seek(i->it, kb, (size_t) klen);
    free(kb);
    iter_error(env, i);
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_isValid(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = iter_of(env, a);
    return i != NULL && rocksdb_iter_valid(i->it) ? JNI_TRUE : JNI_FALSE;
}

/*
 * Whether the iterator stands on an entry that next() can hand out: BaseIterator moves the iterator after
 * reading an entry (moveNext) and asks this before reading the next one, so it is the current entry's
 * validity, with the iterator's error (if reading failed) thrown rather than taken for the end.
 */
JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_hasNextInternal(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = iter_of(env, a);
    if (i == NULL || iter_error(env, i)) {
        return JNI_FALSE;
    }
    return rocksdb_iter_valid(i->it) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_moveNext(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = iter_of(env, a);
    if (i != NULL && rocksdb_iter_valid(i->it)) {
        rocksdb_iter_next(i->it);
        iter_error(env, i);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_fetchValue(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = iter_of(env, a);
    if (i == NULL || !rocksdb_iter_valid(i->it)) {
        return NULL;
    }
    size_t len;
    const char *v = rocksdb_iter_value(i->it, &len);
    return to_array(env, v, len);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_iterator_BaseIterator_disposeIterator(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = SR_PTR(kv_iter, a);
    if (i == NULL) {
        return;
    }
    rocksdb_iter_destroy(i->it);
    rocksdb_readoptions_destroy(i->ro);
    free(i);
}

JNIEXPORT jbyteArray JNICALL Java_com_drasator_starrocks_iterator_DefaultIterator_fetchKey(JNIEnv *env, jclass cls, jlong a) {
    kv_iter *i = iter_of(env, a);
    if (i == NULL || !rocksdb_iter_valid(i->it)) {
        return NULL;
    }
    size_t len;
    const char *key = rocksdb_iter_key(i->it, &len);
    return to_array(env, key, len);
}

/* The key's first 8 bytes as they lie (big endian); LongKeyIterator turns them with Utils.fromBigEndian. */
JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_iterator_LongKeyIterator_fetchKey(JNIEnv *env, jobject self, jlong a) {
    kv_iter *i = iter_of(env, a);
    if (i == NULL || !rocksdb_iter_valid(i->it)) {
        if (i != NULL) {
            sr_throw(env, "java/util/NoSuchElementException", "The iterator stands on no entry");
        }
        return 0;
    }
    size_t len;
    const char *key = rocksdb_iter_key(i->it, &len);
    unsigned char b[8] = {0};
    memcpy(b + (len < 8 ? 8 - len : 0), key, len < 8 ? len : 8);
    jlong v;
    memcpy(&v, b, 8);
    return v;
}

/* ---------------------------------------------------------------- write batches */

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_batches_impl_BaseRocksBatch_getCFId(JNIEnv *env, jobject self, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return 0;
    }
    return (jint) rocksdb_column_family_handle_get_id(c->handle);
}

/* Makes what was written to the column family durable: its memtable goes to disk. */
JNIEXPORT void JNICALL Java_com_drasator_starrocks_batches_impl_BaseRocksBatch_persist(JNIEnv *env, jobject self, jlong db, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return;
    }
    flush_cf(env, kernel_of(db, c), c);
}

/* A record too large for the batch buffer: written to the column family on its own. */
JNIEXPORT void JNICALL Java_com_drasator_starrocks_batches_impl_BaseRocksBatch_appendRecord__J_3BIJJ(JNIEnv *env, jobject self,
                                                                                                       jlong key, jbyteArray value,
                                                                                                       jint vlen, jlong db, jlong cf) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (!check_cf(env, c)) {
        return;
    }
    char *vb = array_bytes(env, value, vlen);
    if (vb == NULL) {
        return;
    }
    char kb[8];
    memcpy(kb, &key, 8);
    sr_kernel *k = kernel_of(db, c);
    char *err = NULL;
    rocksdb_put_cf(k->db, k->write_options, c->handle, kb, 8, vb, (size_t) vlen, &err);
    free(vb);
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_batches_impl_BaseRocksBatch_appendRecord___3BI_3BIJJ(JNIEnv *env, jobject self,
                                                                                                          jbyteArray key, jint klen,
                                                                                                          jbyteArray value, jint vlen,
                                                                                                          jlong db, jlong cf) {
    Java_com_drasator_starrocks_NativeKVStore_put(env, self, db, cf, key, klen, value, vlen);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_batches_buffer_endianness_EndiannessMemoryBuffer_writeBatch(
        JNIEnv *env, jclass cls, jlong kernel, jlong db, jobject buffer, jint length, jboolean bulk) {
    sr_kernel *k = db != 0 ? SR_PTR(sr_kernel, db) : SR_PTR(sr_kernel, kernel);
    if (k == NULL || k->db == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The store is not open");
        return;
    }
    const char *p = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (p == NULL) {
        sr_throw(env, "java/lang/IllegalArgumentException", "The batch must be in a direct buffer");
        return;
    }
    if (length < 12 || length > (*env)->GetDirectBufferCapacity(env, buffer)) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Invalid write batch length %d", (int) length);
        return;
    }
    rocksdb_writebatch_t *b = rocksdb_writebatch_create_from(p, (size_t) length);
    char *err = NULL;
    /* A bulk batch goes the same way: the log keeps it safe until its memtable is flushed (persist). */
    (void) bulk;
    rocksdb_write(k->db, k->write_options, b, &err);
    rocksdb_writebatch_destroy(b);
    sr_check(env, err);
}
