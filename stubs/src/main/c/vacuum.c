/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the vacuums of the
 * key-value stores of a database. It covers DictionaryVacuum, NativeDatabase's dictionary natives
 * (firstDictionaryId, lastDictionaryId, vacuumDictionaryRange, compactDictionary), the NativeDictionaryListener
 * callbacks, and StatisticVacuumingManager.vacuumInternal.
 *
 * The dictionary of a database is two column families (RocksHashDictionaryNew, RocksHashTable):
 *  - values:     the id (8 bytes big endian) -> the value as ValueIO writes it; its first byte is the value
 *                type id (ValueIO.ValueType: 1 URI ... 7 NAMESPACE_COMPRESSED_URI, 11 LITERAL_DATATYPE_COMPRESSED,
 *                12 STATEMENT_REF); ids are a sequence from 256 (the type is no part of the id);
 *  - dictionary: the SHA-1 of those value bytes (Hasher.SHA1) -> the id, var-long coded (Serializers.VAR_LONG).
 * Dictionary ids run over the values column family: the first and last ids are its first and last keys.
 *
 * An entry is in use at a timestamp when a quad of the database's ternary index holds its id and the reader
 * at that timestamp sees the quad (sr_version_present), or a transaction the reader does not see, that has
 * not rolled back, wrote a version of the quad (it may yet commit); and, in turn, when a value in use refers
 * to it: a namespace-compressed URI (type 7) to its namespace's id, a datatype-compressed literal (type 11)
 * to its datatype's id, a statement reference (type 12) to its four ids. The vacuum removes the entries in
 * the range that are not in use: the value and the dictionary entry that maps the value's hash to the id,
 * tells the listener of each, and counts those it looked at and those it removed. The "preserved entries"
 * name value type ids whose encodings depend on other entries: types 7, 11 and 12 always have their
 * references followed as above, and an entry of any other type named there is kept whatever.
 *
 * Statistics: the charset, propset and objset column families hold statistics versions, each key starting with
 * the id (begin timestamp) of the transaction that built the version, 8 bytes big endian; stattx maps key 0 to
 * the id of the last version built and each version's id to itself (RocksCharacteristicSetsStatisticsBuilder).
 * vacuumInternal removes the versions older than the oldest one in use, except the last one built.
 */
#include "starrocks.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- SHA-1 (FIPS 180-4) */

static uint32_t rol(uint32_t x, int n) {
    return (x << n) | (x >> (32 - n));
}

static void sha1_block(uint32_t h[5], const unsigned char *p) {
    uint32_t w[80];
    for (int i = 0; i < 16; i++) {
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    }
    for (int i = 16; i < 80; i++) {
        w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    }
    uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int i = 0; i < 80; i++) {
        uint32_t f, k;
        if (i < 20) {
            f = (b & c) | (~b & d);
            k = 0x5A827999;
        } else if (i < 40) {
            f = b ^ c ^ d;
            k = 0x6ED9EBA1;
        } else if (i < 60) {
            f = (b & c) | (b & d) | (c & d);
            k = 0x8F1BBCDC;
        } else {
            f = b ^ c ^ d;
            k = 0xCA62C1D6;
        }
        uint32_t t = rol(a, 5) + f + e + k + w[i];
        e = d;
        d = c;
        c = rol(b, 30);
        b = a;
        a = t;
    }
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
    h[4] += e;
}

static void sha1(const unsigned char *data, size_t len, unsigned char out[20]) {
    uint32_t h[5] = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
    size_t i = 0;
    for (; i + 64 <= len; i += 64) {
        sha1_block(h, data + i);
    }
    unsigned char tail[128] = {0};
    size_t rest = len - i;
    memcpy(tail, data + i, rest);
    tail[rest] = 0x80;
    size_t tl = rest + 9 <= 64 ? 64 : 128;
    uint64_t bits = (uint64_t) len * 8;
    for (int j = 0; j < 8; j++) {
        tail[tl - 1 - j] = (unsigned char) (bits >> (8 * j));
    }
    sha1_block(h, tail);
    if (tl == 128) {
        sha1_block(h, tail + 64);
    }
    for (int j = 0; j < 5; j++) {
        out[4 * j] = (unsigned char) (h[j] >> 24);
        out[4 * j + 1] = (unsigned char) (h[j] >> 16);
        out[4 * j + 2] = (unsigned char) (h[j] >> 8);
        out[4 * j + 3] = (unsigned char) h[j];
    }
}

/* ---------------------------------------------------------------- a set of ids (0 is no id) */

typedef struct idset {
    int64_t *slots;
    size_t cap, used;
} idset;

static idset *idset_new(void) {
    idset *s = calloc(1, sizeof *s);
    s->cap = 1 << 16;
    s->slots = calloc(s->cap, sizeof *s->slots);
    return s;
}

static void idset_free(idset *s) {
    if (s != NULL) {
        free(s->slots);
        free(s);
    }
}

static size_t id_slot(int64_t id, size_t cap) {
    uint64_t h = (uint64_t) id * 0x9E3779B97F4A7C15ULL;
    return (size_t) (h >> 17) & (cap - 1);
}

static int idset_has(const idset *s, int64_t id) {
    if (id == 0) {
        return 0;
    }
    for (size_t i = id_slot(id, s->cap); s->slots[i] != 0; i = (i + 1) & (s->cap - 1)) {
        if (s->slots[i] == id) {
            return 1;
        }
    }
    return 0;
}

/* Returns 1 if the id was added. */
static int idset_add(idset *s, int64_t id) {
    if (id == 0) {
        return 0;
    }
    if ((s->used + 1) * 2 > s->cap) {
        int64_t *old = s->slots;
        size_t old_cap = s->cap;
        s->cap *= 2;
        s->slots = calloc(s->cap, sizeof *s->slots);
        for (size_t j = 0; j < old_cap; j++) {
            if (old[j] != 0) {
                size_t i = id_slot(old[j], s->cap);
                while (s->slots[i] != 0) {
                    i = (i + 1) & (s->cap - 1);
                }
                s->slots[i] = old[j];
            }
        }
        free(old);
    }
    size_t i = id_slot(id, s->cap);
    while (s->slots[i] != 0) {
        if (s->slots[i] == id) {
            return 0;
        }
        i = (i + 1) & (s->cap - 1);
    }
    s->slots[i] = id;
    s->used++;
    return 1;
}

/* ---------------------------------------------------------------- the ids in use */

#define VT_NAMESPACE_COMPRESSED_URI 7
#define VT_LITERAL_DATATYPE_COMPRESSED 11
#define VT_STATEMENT_REF 12

static int64_t be_long(const unsigned char *p) {
    return (int64_t) sr_get_be(p);
}

/* The ids the value refers to (at most 4); returns their number. */
static int value_refs(const unsigned char *v, size_t len, int64_t out[4]) {
    if (len < 1) {
        return 0;
    }
    switch (v[0]) {
        case VT_NAMESPACE_COMPRESSED_URI:
            if (len >= 9) {
                out[0] = be_long(v + 1);
                return 1;
            }
            return 0;
        case VT_LITERAL_DATATYPE_COMPRESSED: {
            if (len < 5) {
                return 0;
            }
            uint32_t n = (uint32_t) v[1] << 24 | (uint32_t) v[2] << 16 | (uint32_t) v[3] << 8 | v[4];
            if ((size_t) n + 13 > len) {
                return 0;
            }
            out[0] = be_long(v + 5 + n);
            return 1;
        }
        case VT_STATEMENT_REF:
            if (len >= 33) {
                for (int i = 0; i < 4; i++) {
                    out[i] = be_long(v + 1 + 8 * i);
                }
                return 4;
            }
            return 0;
        default:
            return 0;
    }
}

static sr_index *ternary_of(sr_database *db) {
    for (int i = 0; i < SR_TERNARY_ORDERS; i++) {
        if (db->ternary[i] != NULL && db->ternary[i]->cf != NULL) {
            return db->ternary[i];
        }
    }
    return NULL;
}

/* Whether the version by writer may still become visible: the reader does not see it and it did not roll back. */
static int pending_writer(sr_kernel *k, int64_t reader, int64_t writer) {
    if (writer == reader || sr_visible(k, reader, writer)) {
        return 0;
    }
    sr_txn t;
    if (sr_txn_get(k, writer, &t)) {
        return t.state != SR_TXN_ROLLED_BACK;
    }
    return writer > reader;
}

/* The ids in use at the timestamp; NULL if the database has no ternary index to tell (or reading failed: *err). */
static idset *refs_build(sr_database *db, int64_t ts, char **err) {
    sr_index *t = ternary_of(db);
    if (t == NULL) {
        return NULL;
    }
    sr_kernel *k = db->kernel;
    idset *s = idset_new();
    rocksdb_readoptions_t *ro = rocksdb_readoptions_create();
    rocksdb_readoptions_set_fill_cache(ro, 0);
    const rocksdb_snapshot_t *snap = rocksdb_create_snapshot(k->db);
    rocksdb_readoptions_set_snapshot(ro, snap);
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, ro, t->cf->handle);
    rocksdb_iterator_t *probe = rocksdb_create_iterator_cf(k->db, ro, t->cf->handle);
    unsigned char prefix[32];
    rocksdb_iter_seek_to_first(it);
    while (rocksdb_iter_valid(it)) {
        size_t klen;
        const unsigned char *key = (const unsigned char *) rocksdb_iter_key(it, &klen);
        if (klen != 40) {
            rocksdb_iter_next(it);
            continue;
        }
        memcpy(prefix, key, 32);
        int64_t q[4];
        for (int i = 0; i < 4; i++) {
            q[i] = sr_get_long(prefix + 8 * i);
        }
        int used = sr_version_present(k, probe, q, 4, ts);
        for (; rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
            key = (const unsigned char *) rocksdb_iter_key(it, &klen);
            if (klen != 40 || memcmp(key, prefix, 32) != 0) {
                break;
            }
            if (!used) {
                size_t vlen;
                const char *v = rocksdb_iter_value(it, &vlen);
                if (vlen > 0 && v[0] == SR_OP_INSERT && pending_writer(k, ts, sr_get_long(key + 32))) {
                    used = 1;
                }
            }
        }
        if (used) {
            for (int i = 0; i < 4; i++) {
                idset_add(s, q[i]);
            }
        }
    }
    rocksdb_iter_get_error(it, err);
    rocksdb_iter_destroy(probe);
    rocksdb_iter_destroy(it);

    /* the entries the values in use refer to, until no pass adds one it has already gone by */
    sr_cf *values = db->cfs[SR_CF_VALUES];
    if (*err == NULL && values != NULL) {
        int again = 1;
        while (again && *err == NULL) {
            again = 0;
            it = rocksdb_create_iterator_cf(k->db, ro, values->handle);
            for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
                size_t klen, vlen;
                const unsigned char *key = (const unsigned char *) rocksdb_iter_key(it, &klen);
                if (klen != 8) {
                    continue;
                }
                int64_t id = be_long(key);
                if (!idset_has(s, id)) {
                    continue;
                }
                const unsigned char *v = (const unsigned char *) rocksdb_iter_value(it, &vlen);
                int64_t r[4];
                int n = value_refs(v, vlen, r);
                for (int i = 0; i < n; i++) {
                    if (idset_add(s, r[i]) && (uint64_t) r[i] < (uint64_t) id) {
                        again = 1;
                    }
                }
            }
            rocksdb_iter_get_error(it, err);
            rocksdb_iter_destroy(it);
        }
    }
    rocksdb_readoptions_destroy(ro);
    rocksdb_release_snapshot(k->db, snap);
    if (*err != NULL) {
        idset_free(s);
        return NULL;
    }
    return s;
}

/*
 * The ids in use, kept for the (database, timestamp) last asked: the chunks of a multithreaded vacuum
 * (NativeDatabase.multiThreadedVacuumDictionary) share one scan of the index. A set asked while another
 * one is in use is made for the caller alone.
 */
static pthread_mutex_t g_refs_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    sr_database *db;
    int64_t ts;
    idset *set;
    int users;
} g_refs;

static idset *refs_get(sr_database *db, int64_t ts, int *shared, char **err) {
    pthread_mutex_lock(&g_refs_lock);
    if (g_refs.set != NULL && g_refs.db == db && g_refs.ts == ts) {
        g_refs.users++;
        *shared = 1;
        pthread_mutex_unlock(&g_refs_lock);
        return g_refs.set;
    }
    if (g_refs.users == 0) {
        /* built under the lock: the other chunks of the same vacuum wait for it rather than scan again */
        idset_free(g_refs.set);
        g_refs.set = NULL;
        idset *s = refs_build(db, ts, err);
        if (s != NULL) {
            g_refs.db = db;
            g_refs.ts = ts;
            g_refs.set = s;
            g_refs.users = 1;
            *shared = 1;
        }
        pthread_mutex_unlock(&g_refs_lock);
        return s;
    }
    pthread_mutex_unlock(&g_refs_lock);
    *shared = 0;
    return refs_build(db, ts, err);
}

static void refs_release(idset *s, int shared) {
    if (s == NULL) {
        return;
    }
    if (!shared) {
        idset_free(s);
        return;
    }
    pthread_mutex_lock(&g_refs_lock);
    g_refs.users--;
    pthread_mutex_unlock(&g_refs_lock);
}

/* Forgets the kept set of the database (its dictionary is compacted, or the database goes). */
static void refs_forget(sr_database *db) {
    pthread_mutex_lock(&g_refs_lock);
    if (g_refs.db == db && g_refs.users == 0) {
        idset_free(g_refs.set);
        g_refs.set = NULL;
        g_refs.db = NULL;
    }
    pthread_mutex_unlock(&g_refs_lock);
}

/* ---------------------------------------------------------------- the dictionary vacuum */

typedef struct vac_params {
    unsigned char keep_type[256];   /* value types kept whatever */
} vac_params;

static void parse_preserved(JNIEnv *env, jstring s, vac_params *p) {
    memset(p, 0, sizeof *p);
    if (s == NULL) {
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        return;
    }
    const char *q = c;
    while (*q != '\0') {
        char *end;
        long t = strtol(q, &end, 10);
        if (end == q) {
            q++;
            continue;
        }
        if (t > 0 && t < 256 && t != VT_NAMESPACE_COMPRESSED_URI && t != VT_LITERAL_DATATYPE_COMPRESSED && t != VT_STATEMENT_REF) {
            p->keep_type[t] = 1;
        }
        q = end;
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int64_t decode_varlong(const unsigned char *v, size_t len) {
    uint64_t u = 0;
    for (size_t i = 0; i < len && i < 8; i++) {
        u = (u << 8) | v[i];
    }
    return (int64_t) u;
}

static int check_db(JNIEnv *env, sr_database *db) {
    if (db == NULL || db->kernel == NULL || db->kernel->db == NULL || db->cfs[SR_CF_VALUES] == NULL
        || db->cfs[SR_CF_DICTIONARY] == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The database is not open");
        return 0;
    }
    return 1;
}

/* Tells the listener of a removed entry; returns 0 if it threw. */
static int tell_listener(JNIEnv *env, jobject listener, jmethodID m, int64_t id, const char *v, size_t vlen) {
    if (listener == NULL) {
        return 1;
    }
    void *copy = malloc(vlen > 0 ? vlen : 1);
    memcpy(copy, v, vlen);
    jobject buf = (*env)->NewDirectByteBuffer(env, copy, (jlong) vlen);
    if (buf != NULL) {
        (*env)->CallVoidMethod(env, listener, m, (jlong) id, buf);
        (*env)->DeleteLocalRef(env, buf);
    }
    free(copy);
    return !(*env)->ExceptionCheck(env);
}

/*
 * Vacuums the dictionary ids first..last (signed, both included) at the timestamp; counts[0] = the entries
 * looked at, counts[1] = those removed. Returns 0 with a Java exception pending on failure.
 */
static int vacuum_range(JNIEnv *env, sr_database *db, int64_t ts, const vac_params *p, int64_t first, int64_t last,
                        jobject listener, int64_t counts[2]) {
    counts[0] = counts[1] = 0;
    jmethodID m = NULL;
    if (listener != NULL) {
        jclass lc = (*env)->GetObjectClass(env, listener);
        m = (*env)->GetMethodID(env, lc, "onEntryRemoved", "(JLjava/nio/ByteBuffer;)V");
        (*env)->DeleteLocalRef(env, lc);
        if (m == NULL) {
            return 0;
        }
    }
    sr_kernel *k = db->kernel;
    char *err = NULL;
    int shared = 0;
    idset *used = refs_get(db, ts, &shared, &err);
    if (err != NULL) {
        sr_check(env, err);
        return 0;
    }
    sr_cf *values = db->cfs[SR_CF_VALUES], *dict = db->cfs[SR_CF_DICTIONARY];
    rocksdb_readoptions_t *ro = rocksdb_readoptions_create();
    rocksdb_readoptions_set_fill_cache(ro, 0);
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, ro, values->handle);
    rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
    if (first >= 0) {
        unsigned char start[8];
        sr_put_be(start, (uint64_t) first);
        rocksdb_iter_seek(it, (const char *) start, 8);
    } else {
        rocksdb_iter_seek_to_first(it);
    }
    int ok = 1;
    for (; rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
        size_t klen, vlen;
        const unsigned char *key = (const unsigned char *) rocksdb_iter_key(it, &klen);
        if (klen != 8) {
            continue;
        }
        int64_t id = be_long(key);
        if (id < first || id > last) {
            if (id >= 0 && last >= 0 && id > last) {
                break;      /* the ids that follow are larger still (the negative ones sort last) */
            }
            continue;
        }
        counts[0]++;
        const char *v = rocksdb_iter_value(it, &vlen);
        if (used == NULL || idset_has(used, id) || (vlen > 0 && p->keep_type[(unsigned char) v[0]])) {
            continue;
        }
        /* the dictionary entry of the value: its hash, if it maps to this id */
        unsigned char h[20];
        sha1((const unsigned char *) v, vlen, h);
        size_t dlen = 0;
        char *d = rocksdb_get_cf(k->db, ro, dict->handle, (const char *) h, 20, &dlen, &err);
        if (err != NULL) {
            break;
        }
        if (d != NULL) {
            if (decode_varlong((const unsigned char *) d, dlen) == id) {
                rocksdb_writebatch_delete_cf(batch, dict->handle, (const char *) h, 20);
            }
            rocksdb_free(d);
        }
        rocksdb_writebatch_delete_cf(batch, values->handle, (const char *) key, 8);
        counts[1]++;
        if (!tell_listener(env, listener, m, id, v, vlen)) {
            ok = 0;
            break;
        }
        if (rocksdb_writebatch_count(batch) >= 4096) {
            rocksdb_write(k->db, k->write_options, batch, &err);
            rocksdb_writebatch_clear(batch);
            if (err != NULL) {
                break;
            }
        }
    }
    if (err == NULL) {
        rocksdb_iter_get_error(it, &err);
    }
    if (err == NULL) {
        /* what was told removed is removed, also when the listener stopped the vacuum */
        rocksdb_write(k->db, k->write_options, batch, &err);
    }
    rocksdb_writebatch_destroy(batch);
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    refs_release(used, shared);
    if (!ok) {
        if (err != NULL) {
            free(err);
        }
        return 0;
    }
    return !sr_check(env, err);
}

/* The first (or last) id of the dictionary; with no entry, 1 (or 0), an empty range. */
static int64_t end_id(JNIEnv *env, sr_database *db, int last) {
    sr_kernel *k = db->kernel;
    rocksdb_readoptions_t *ro = rocksdb_readoptions_create();
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, ro, db->cfs[SR_CF_VALUES]->handle);
    int64_t id = last ? 0 : 1;
    if (last) {
        rocksdb_iter_seek_to_last(it);
    } else {
        rocksdb_iter_seek_to_first(it);
    }
    while (rocksdb_iter_valid(it)) {
        size_t klen;
        const unsigned char *key = (const unsigned char *) rocksdb_iter_key(it, &klen);
        if (klen == 8) {
            id = be_long(key);
            break;
        }
        if (last) {
            rocksdb_iter_prev(it);
        } else {
            rocksdb_iter_next(it);
        }
    }
    char *err = NULL;
    rocksdb_iter_get_error(it, &err);
    rocksdb_iter_destroy(it);
    rocksdb_readoptions_destroy(ro);
    sr_check(env, err);
    return id;
}

static void compact_dictionary(sr_database *db) {
    sr_kernel *k = db->kernel;
    rocksdb_compact_range_cf(k->db, db->cfs[SR_CF_DICTIONARY]->handle, NULL, 0, NULL, 0);
    rocksdb_compact_range_cf(k->db, db->cfs[SR_CF_VALUES]->handle, NULL, 0, NULL, 0);
    refs_forget(db);
}

/* ---------------------------------------------------------------- NativeDatabase */

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_firstDictionaryId(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = SR_PTR(sr_database, a);
    return check_db(env, db) ? end_id(env, db, 0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_lastDictionaryId(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = SR_PTR(sr_database, a);
    return check_db(env, db) ? end_id(env, db, 1) : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_vacuumDictionaryRange(JNIEnv *env, jclass cls, jlong a,
                                                                                             jlong ts, jstring preserved,
                                                                                             jlong first, jlong last,
                                                                                             jobject listener, jlongArray counts) {
    sr_database *db = SR_PTR(sr_database, a);
    if (!check_db(env, db)) {
        return;
    }
    vac_params p;
    parse_preserved(env, preserved, &p);
    int64_t c[2];
    if (!vacuum_range(env, db, ts, &p, first, last, listener, c)) {
        return;
    }
    if (counts != NULL && (*env)->GetArrayLength(env, counts) >= 2) {
        jlong jc[2] = { c[0], c[1] };
        (*env)->SetLongArrayRegion(env, counts, 0, 2, jc);
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_compactDictionary(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = SR_PTR(sr_database, a);
    if (check_db(env, db)) {
        compact_dictionary(db);
    }
}

/* ---------------------------------------------------------------- DictionaryVacuum */

typedef struct dict_vacuum {
    sr_database *db;
    int64_t ts;
    vac_params params;
} dict_vacuum;

/*
 * theIsDictCompressNamespaces and the namespace-compressed URI type: the values of that type refer to their
 * namespaces' entries, which the vacuum follows (for every type it knows to refer, see the top), so the
 * setting adds nothing to keep whatever.
 */
JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_DictionaryVacuum_createDictionaryVacuum(JNIEnv *env, jclass cls, jlong a,
                                                                                          jlong txn, jboolean compress_ns,
                                                                                          jint ns_type) {
    sr_database *db = SR_PTR(sr_database, a);
    if (!check_db(env, db)) {
        return 0;
    }
    dict_vacuum *v = calloc(1, sizeof *v);
    v->db = db;
    v->ts = txn;
    if (compress_ns && ns_type > 0 && ns_type < 256 && ns_type != VT_NAMESPACE_COMPRESSED_URI) {
        /* a type this vacuum cannot read the references of: its entries are kept */
        v->params.keep_type[ns_type] = 1;
    }
    return SR_ADDR(v);
}

static dict_vacuum *vacuum_of(JNIEnv *env, jlong a) {
    dict_vacuum *v = SR_PTR(dict_vacuum, a);
    if (v == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The dictionary vacuum is disposed");
    }
    return v;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_DictionaryVacuum_getFistDictionaryValue(JNIEnv *env, jclass cls, jlong a) {
    dict_vacuum *v = vacuum_of(env, a);
    return v != NULL ? end_id(env, v->db, 0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_DictionaryVacuum_getLastDictionaryValue(JNIEnv *env, jclass cls, jlong a) {
    dict_vacuum *v = vacuum_of(env, a);
    return v != NULL ? end_id(env, v->db, 1) : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_DictionaryVacuum_disposeDictionaryVacuum(JNIEnv *env, jclass cls, jlong a) {
    dict_vacuum *v = SR_PTR(dict_vacuum, a);
    if (v != NULL) {
        refs_forget(v->db);
        free(v);
    }
}

static void report(JNIEnv *env, jobject rep, const int64_t c[2]) {
    if (rep == NULL) {
        return;
    }
    jclass rc = (*env)->GetObjectClass(env, rep);
    jmethodID m = (*env)->GetMethodID(env, rc, "setStatusReport", "(JJ)V");
    (*env)->DeleteLocalRef(env, rc);
    if (m != NULL) {
        (*env)->CallVoidMethod(env, rep, m, (jlong) c[0], (jlong) c[1]);
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_DictionaryVacuum_doVacuumDictionaryChunk(JNIEnv *env, jclass cls, jlong a,
                                                                                           jlong start, jlong end, jobject rep,
                                                                                           jobject listener) {
    dict_vacuum *v = vacuum_of(env, a);
    int64_t c[2];
    if (v != NULL && check_db(env, v->db) && vacuum_range(env, v->db, v->ts, &v->params, start, end, listener, c)) {
        report(env, rep, c);
    }
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_DictionaryVacuum_doVacuumAllDictionary(JNIEnv *env, jclass cls, jlong a,
                                                                                         jobject rep, jobject listener) {
    dict_vacuum *v = vacuum_of(env, a);
    int64_t c[2];
    if (v != NULL && check_db(env, v->db) && vacuum_range(env, v->db, v->ts, &v->params, INT64_MIN, INT64_MAX, listener, c)) {
        report(env, rep, c);
    }
}

/* ---------------------------------------------------------------- statistics */

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StatisticVacuumingManager_vacuumInternal(JNIEnv *env, jclass cls, jlong a,
                                                                                          jlong oldest) {
    sr_database *db = SR_PTR(sr_database, a);
    if (db == NULL || db->kernel == NULL || db->kernel->db == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The database is not open");
        return;
    }
    if (oldest <= 1) {
        return;
    }
    sr_kernel *k = db->kernel;
    sr_cf *stattx = db->cfs[SR_CF_STATTX];
    /* the last version built (stattx key 0) */
    int64_t last = -1;
    if (stattx != NULL) {
        unsigned char zero[8] = {0};
        char *err = NULL;
        size_t len = 0;
        char *v = rocksdb_get_cf(k->db, k->read_options, stattx->handle, (const char *) zero, 8, &len, &err);
        if (sr_check(env, err)) {
            return;
        }
        if (v != NULL) {
            if (len == 8) {
                last = be_long((const unsigned char *) v);
            }
            rocksdb_free(v);
        }
    }
    /* the versions 1 .. oldest - 1, but the last one: one or two key ranges (the end excluded) */
    int64_t from[2], to[2];
    int n = 0;
    if (last >= 1 && last < oldest) {
        if (last > 1) {
            from[n] = 1;
            to[n++] = last;
        }
        if (last + 1 < oldest) {
            from[n] = last + 1;
            to[n++] = oldest;
        }
    } else {
        from[n] = 1;
        to[n++] = oldest;
    }
    const int kinds[4] = { SR_CF_CHARSET, SR_CF_PROPSET, SR_CF_OBJSET, SR_CF_STATTX };
    rocksdb_writebatch_t *b = rocksdb_writebatch_create();
    for (int i = 0; i < 4; i++) {
        sr_cf *cf = db->cfs[kinds[i]];
        if (cf == NULL) {
            continue;
        }
        for (int r = 0; r < n; r++) {
            unsigned char s[8], e[8];
            sr_put_be(s, (uint64_t) from[r]);
            sr_put_be(e, (uint64_t) to[r]);
            rocksdb_writebatch_delete_range_cf(b, cf->handle, (const char *) s, 8, (const char *) e, 8);
        }
    }
    char *err = NULL;
    rocksdb_write(k->db, k->write_options, b, &err);
    rocksdb_writebatch_destroy(b);
    sr_check(env, err);
}
