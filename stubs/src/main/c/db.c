/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the database
 * versions. Covers the catalogue (core.h), NativeDatabaseManager, NativeDatabaseOptions, the
 * NativeDatabase natives other than the pipeline (index.c) and the dictionary ones (kv), the
 * database getters of NativeStorageKernel (getDictionaryCf ... getIsValid, renameDatabase,
 * dropDatabaseName), the transaction store (NativeTransactionStore, DirectTransactionStore) and the
 * test natives of StarrocksUtils that damage an index or a dictionary.
 */
#include "core.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

const char *const SR_CF_KINDS[SR_CF_COUNT] = {"dictionary", "values", "charset", "propset", "objset", "stattx", "equality", "equalitytx"};

#define DB(a) SR_PTR(sr_database, a)

/* index.c's vacuum of a ternary index, when index.c is built in */
int sr_index_vacuum(sr_index *t, char **err);
#pragma weak sr_index_vacuum

/* ---------------------------------------------------------------- records */

static void put_be32(unsigned char *p, uint32_t v) {
    p[0] = (unsigned char) (v >> 24);
    p[1] = (unsigned char) (v >> 16);
    p[2] = (unsigned char) (v >> 8);
    p[3] = (unsigned char) v;
}

static uint32_t get_be32(const unsigned char *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

/* format 1: vid (8), create txn (8), valid, compression, force write conflicts, wal (1 each),
 * number of index dependencies (4) and each (ternary, binary, unary, context: 1 signed byte each),
 * name length (4) and the name (UTF-8); integers big endian */
void core_record_encode(const sr_record *r, unsigned char **out, size_t *len) {
    size_t nl = strlen(r->name);
    size_t n = 1 + 8 + 8 + 4 + 4 + 4 * (size_t) r->ndeps + 4 + nl;
    unsigned char *p = malloc(n), *q = p;
    *q++ = 1;
    sr_put_be(q, (uint64_t) r->vid);
    q += 8;
    sr_put_be(q, (uint64_t) r->create_txn);
    q += 8;
    *q++ = (unsigned char) r->valid;
    *q++ = (unsigned char) r->compression;
    *q++ = (unsigned char) r->force_write_conflicts;
    *q++ = (unsigned char) r->wal_enabled;
    put_be32(q, (uint32_t) r->ndeps);
    q += 4;
    for (int i = 0; i < r->ndeps; i++) {
        *q++ = (unsigned char) (signed char) r->deps[i].ternary;
        *q++ = (unsigned char) (signed char) r->deps[i].binary;
        *q++ = (unsigned char) (signed char) r->deps[i].unary;
        *q++ = (unsigned char) (signed char) r->deps[i].context;
    }
    put_be32(q, (uint32_t) nl);
    q += 4;
    memcpy(q, r->name, nl);
    *out = p;
    *len = n;
}

sr_record *core_record_decode(const unsigned char *v, size_t len) {
    if (len < 1 + 8 + 8 + 4 + 4 + 4 || v[0] != 1) {
        return NULL;
    }
    const unsigned char *q = v + 1, *end = v + len;
    sr_record *r = calloc(1, sizeof *r);
    r->vid = (int64_t) sr_get_be(q);
    q += 8;
    r->create_txn = (int64_t) sr_get_be(q);
    q += 8;
    r->valid = *q++;
    r->compression = *q++;
    r->force_write_conflicts = *q++;
    r->wal_enabled = *q++;
    r->ndeps = (int) get_be32(q);
    q += 4;
    if (r->ndeps < 0 || (size_t) (end - q) < 4 * (size_t) r->ndeps + 4) {
        free(r);
        return NULL;
    }
    r->deps = calloc(r->ndeps > 0 ? r->ndeps : 1, sizeof(sr_dep));
    for (int i = 0; i < r->ndeps; i++) {
        r->deps[i].ternary = (signed char) *q++;
        r->deps[i].binary = (signed char) *q++;
        r->deps[i].unary = (signed char) *q++;
        r->deps[i].context = (signed char) *q++;
    }
    uint32_t nl = get_be32(q);
    q += 4;
    if ((size_t) (end - q) < nl) {
        free(r->deps);
        free(r);
        return NULL;
    }
    r->name = malloc(nl + 1);
    memcpy(r->name, q, nl);
    r->name[nl] = 0;
    return r;
}

void core_record_free(sr_record *r) {
    if (r == NULL) return;
    free(r->name);
    free(r->deps);
    free(r);
}

static void record_key(int64_t vid, unsigned char key[11]) {
    memcpy(key, "db/", 3);
    sr_put_be(key + 3, (uint64_t) vid);
}

static void record_write(sr_kernel *k, const sr_record *r, char **err) {
    unsigned char key[11], *v;
    size_t len;
    record_key(r->vid, key);
    core_record_encode(r, &v, &len);
    rocksdb_put_cf(k->db, k->write_options, k->catalogue->handle, (const char *) key, sizeof key, (const char *) v, len, err);
    free(v);
}

static void record_delete(sr_kernel *k, int64_t vid, char **err) {
    unsigned char key[11];
    record_key(vid, key);
    rocksdb_delete_cf(k->db, k->write_options, k->catalogue->handle, (const char *) key, sizeof key, err);
}

static void next_vid_write(sr_kernel *k, char **err) {
    unsigned char v[8];
    sr_put_be(v, (uint64_t) core_of(k)->next_vid);
    rocksdb_put_cf(k->db, k->write_options, k->catalogue->handle, "next_vid", 8, (const char *) v, 8, err);
}

static char *name_key(const char *name, size_t *len) {
    size_t nl = strlen(name);
    char *key = malloc(5 + nl);
    memcpy(key, "name/", 5);
    memcpy(key + 5, name, nl);
    *len = 5 + nl;
    return key;
}

static void name_put(sr_kernel *k, const char *name, char **err) {
    size_t len;
    char *key = name_key(name, &len);
    rocksdb_put_cf(k->db, k->write_options, k->catalogue->handle, key, len, "", 0, err);
    free(key);
}

static void name_delete(sr_kernel *k, const char *name, char **err) {
    size_t len;
    char *key = name_key(name, &len);
    rocksdb_delete_cf(k->db, k->write_options, k->catalogue->handle, key, len, err);
    free(key);
}

int core_name_registered(sr_kernel *k, const char *name) {
    size_t len, vlen = 0;
    char *err = NULL;
    char *key = name_key(name, &len);
    char *v = rocksdb_get_cf(k->db, k->read_options, k->catalogue->handle, key, len, &vlen, &err);
    free(key);
    if (err != NULL) {
        free(err);
        return 0;
    }
    int found = v != NULL;
    free(v);
    return found;
}

/* caller holds k->lock */
static void records_add(sr_core *c, sr_record *r) {
    if (c->nrecords == c->cap_records) {
        c->cap_records = c->cap_records ? c->cap_records * 2 : 16;
        c->records = realloc(c->records, sizeof(sr_record *) * c->cap_records);
    }
    c->records[c->nrecords++] = r;
}

/* caller holds k->lock */
static sr_record *records_find(sr_core *c, int64_t vid) {
    for (int i = 0; i < c->nrecords; i++) {
        if (c->records[i]->vid == vid) return c->records[i];
    }
    return NULL;
}

/* caller holds k->lock; the record is freed */
static void records_remove(sr_core *c, sr_record *r) {
    for (int i = 0; i < c->nrecords; i++) {
        if (c->records[i] == r) {
            c->records[i] = c->records[--c->nrecords];
            break;
        }
    }
    core_record_free(r);
}

/* ---------------------------------------------------------------- database handles */

static sr_cf *take_cf(sr_kernel *k, const char *name, int compression, rocksdb_column_family_handle_t **handles, char **names, int n,
                      char **err) {
    for (int i = 0; i < n; i++) {
        if (handles[i] != NULL && strcmp(names[i], name) == 0) {
            sr_cf *cf = calloc(1, sizeof *cf);
            cf->kernel = k;
            cf->handle = handles[i];
            cf->name = strdup(name);
            handles[i] = NULL;
            if (compression != SR_DEFAULT_COMPRESSION && compression >= 0 && compression < SR_COMPRESSIONS) {
                /* opened with the default: the version's own compression for the files written from now */
                static const char *const NAMES[SR_COMPRESSIONS] = {"kNoCompression", "kSnappyCompression", "kZlibCompression",
                                                                   "kBZip2Compression", "kLZ4Compression", "kLZ4HCCompression",
                                                                   "kXpressCompression", "kZSTD"};
                const char *keys[] = {"compression"}, *values[] = {NAMES[compression]};
                char *e = NULL;
                rocksdb_set_options_cf(k->db, cf->handle, 1, keys, values, &e);
                if (e != NULL) {
                    sr_log(3, "setting the compression of %s failed: %s", name, e);
                    free(e);
                }
            }
            return cf;
        }
    }
    return core_cf_open(k, name, compression, err);
}

static sr_index *new_index(sr_database *db, int kind, int order, sr_cf *cf, sr_index *source) {
    sr_index *ix = calloc(1, sizeof *ix);
    ix->kind = kind;
    ix->order = order;
    ix->db = db;
    ix->cf = cf;
    ix->source = source;
    return ix;
}

/* Frees the handle's column families (not their data) and index structs. */
static void db_release(sr_database *db) {
    for (int i = 0; i < SR_CF_COUNT; i++) {
        sr_cf_free(db->cfs[i]);
        db->cfs[i] = NULL;
    }
    for (int i = 0; i < SR_TERNARY_ORDERS; i++) {
        if (db->ternary[i]) sr_cf_free(db->ternary[i]->cf);
        free(db->ternary[i]);
        db->ternary[i] = NULL;
    }
    for (int i = 0; i < SR_BINARY_ORDERS; i++) {
        if (db->binary[i]) sr_cf_free(db->binary[i]->cf);
        free(db->binary[i]);
        db->binary[i] = NULL;
    }
    for (int i = 0; i < SR_UNARY_ORDERS; i++) {
        if (db->unary[i]) sr_cf_free(db->unary[i]->cf);
        free(db->unary[i]);
        db->unary[i] = NULL;
    }
    if (db->context) sr_cf_free(db->context->cf);
    free(db->context);
    db->context = NULL;
}

sr_database *core_db_build(sr_kernel *k, sr_record *r, rocksdb_column_family_handle_t **handles, char **names, int n, char **err) {
    sr_database *db = calloc(1, sizeof *db);
    db->kernel = k;
    db->vid = r->vid;
    db->create_txn = r->create_txn;
    db->name = strdup(r->name);
    db->valid = r->valid;
    db->compression = r->compression;
    db->force_write_conflicts = r->force_write_conflicts;
    db->wal_enabled = r->wal_enabled;
    pthread_mutex_init(&db->lock, NULL);
    char nm[256];
    long long vid = (long long) r->vid, txn = (long long) r->create_txn;
    for (int i = 0; i < SR_CF_COUNT && *err == NULL; i++) {
        snprintf(nm, sizeof nm, "d%lld.%s_%lld", vid, SR_CF_KINDS[i], txn);
        db->cfs[i] = take_cf(k, nm, r->compression, handles, names, n, err);
    }
    /* the ternary indexes keep their own entries; the binary, unary and context (count) indexes are
     * computed from the ternary index of their dependency group (index.c) */
    for (int d = 0; d < r->ndeps && *err == NULL; d++) {
        sr_dep *dep = &r->deps[d];
        if (dep->ternary < 0 || dep->ternary >= SR_TERNARY_ORDERS) continue;
        if (db->ternary[dep->ternary] == NULL) {
            snprintf(nm, sizeof nm, "d%lld.t%d_%lld", vid, dep->ternary, txn);
            sr_cf *cf = take_cf(k, nm, r->compression, handles, names, n, err);
            if (cf == NULL) break;
            db->ternary[dep->ternary] = new_index(db, SR_IDX_TERNARY, dep->ternary, cf, NULL);
        }
        sr_index *src = db->ternary[dep->ternary];
        if (dep->binary >= 0 && dep->binary < SR_BINARY_ORDERS && db->binary[dep->binary] == NULL) {
            db->binary[dep->binary] = new_index(db, SR_IDX_BINARY, dep->binary, NULL, src);
        }
        if (dep->unary >= 0 && dep->unary < SR_UNARY_ORDERS && db->unary[dep->unary] == NULL) {
            db->unary[dep->unary] = new_index(db, SR_IDX_UNARY, dep->unary, NULL, src);
        }
        if (dep->context > 0 && db->context == NULL) {
            db->context = new_index(db, SR_IDX_CONTEXT, 0, NULL, src);
        }
    }
    if (*err != NULL) {
        db_release(db);
        pthread_mutex_destroy(&db->lock);
        free(db->name);
        free(db);
        return NULL;
    }
    return db;
}

int core_db_cfs(sr_database *db, sr_cf **out, int max) {
    int n = 0;
    for (int i = 0; i < SR_CF_COUNT && n < max; i++) {
        if (db->cfs[i]) out[n++] = db->cfs[i];
    }
    for (int i = 0; i < SR_TERNARY_ORDERS && n < max; i++) {
        if (db->ternary[i] && db->ternary[i]->cf) out[n++] = db->ternary[i]->cf;
    }
    if (db->context && db->context->cf && n < max) out[n++] = db->context->cf;
    return n;
}

/* caller holds k->lock */
static void databases_add(sr_kernel *k, sr_database *db) {
    if (k->num_databases == k->cap_databases) {
        k->cap_databases = k->cap_databases ? k->cap_databases * 2 : 16;
        k->databases = realloc(k->databases, sizeof(sr_database *) * k->cap_databases);
    }
    k->databases[k->num_databases++] = db;
}

void core_db_destroy(sr_database *db) {
    db_release(db);
    pthread_mutex_destroy(&db->lock);
    free(db->name);
    free(db);
}

/* caller holds k->lock */
static void databases_remove(sr_kernel *k, sr_database *db) {
    for (int i = 0; i < k->num_databases; i++) {
        if (k->databases[i] == db) {
            memmove(k->databases + i, k->databases + i + 1, sizeof(sr_database *) * (k->num_databases - i - 1));
            k->num_databases--;
            break;
        }
    }
}

void core_db_free(sr_database *db) {
    sr_kernel *k = db->kernel;
    pthread_mutex_lock(&k->lock);
    databases_remove(k, db);
    sr_record *r = records_find(core_of(k), db->vid);
    if (r != NULL && r->open == db) r->open = NULL;
    pthread_mutex_unlock(&k->lock);
    core_db_destroy(db);
}

void core_records_free(sr_kernel *k) {
    sr_core *c = core_of(k);
    for (int i = 0; i < c->nrecords; i++) {
        sr_record *r = c->records[i];
        if (r->open != NULL && r->disposed) core_db_destroy(r->open);
        core_record_free(r);
    }
    free(c->records);
    c->records = NULL;
    c->nrecords = 0;
}

/* Drops the data of a version: its record, then its column families. Caller holds k->lock. */
static void version_drop(sr_kernel *k, sr_record *r, char **err) {
    record_delete(k, r->vid, err);
    sr_database *db = r->open;
    if (db != NULL) {
        pthread_mutex_lock(&db->lock);
        for (int i = 0; i < SR_CF_COUNT; i++) {
            sr_cf_drop(db->cfs[i]);
            db->cfs[i] = NULL;
        }
        sr_index *all[SR_TERNARY_ORDERS + 1];
        int n = 0;
        for (int i = 0; i < SR_TERNARY_ORDERS; i++) if (db->ternary[i]) all[n++] = db->ternary[i];
        if (db->context) all[n++] = db->context;
        for (int i = 0; i < n; i++) {
            sr_cf_drop(all[i]->cf);
            all[i]->cf = NULL;
        }
        db->valid = 0;
        pthread_mutex_unlock(&db->lock);
    }
    sr_log(1, "dropped version %lld of %s", (long long) r->vid, r->name);
}

/* Drops column families named "d<vid>.*" of the given vid among the opened ones (vid < 0: every such
 * family whose version has no record). */
static void drop_handles(sr_kernel *k, sr_core *c, rocksdb_column_family_handle_t **handles, char **names, int n, int64_t vid) {
    for (int i = 0; i < n; i++) {
        if (handles[i] == NULL || names[i][0] != 'd') continue;
        char *end = NULL;
        long long v = strtoll(names[i] + 1, &end, 10);
        if (end == names[i] + 1 || *end != '.') continue;
        if (vid >= 0 ? v != vid : records_find(c, v) != NULL) continue;
        char *err = NULL;
        rocksdb_drop_column_family(k->db, handles[i], &err);
        if (err != NULL) {
            sr_log(3, "dropping %s failed: %s", names[i], err);
            free(err);
        }
        rocksdb_column_family_handle_destroy(handles[i]);
        handles[i] = NULL;
    }
}

int core_catalogue_open(sr_kernel *k, rocksdb_column_family_handle_t **handles, char **names, int n, char **err) {
    sr_core *c = core_of(k);
    int64_t stored_next = 1;
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, k->read_options, k->catalogue->handle);
    for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
        size_t kl, vl;
        const char *key = rocksdb_iter_key(it, &kl);
        const char *v = rocksdb_iter_value(it, &vl);
        if (kl == 8 && memcmp(key, "next_vid", 8) == 0 && vl == 8) {
            stored_next = (int64_t) sr_get_be((const unsigned char *) v);
        }
        else if (kl == 11 && memcmp(key, "db/", 3) == 0) {
            sr_record *r = core_record_decode((const unsigned char *) v, vl);
            if (r != NULL) {
                records_add(c, r);
            }
            else {
                sr_log(4, "catalogue entry of version %lld unreadable: left out", (long long) sr_get_be((const unsigned char *) key + 3));
            }
        }
    }
    rocksdb_iter_destroy(it);
    c->next_vid = stored_next;

    pthread_mutex_lock(&k->lock);
    for (int i = 0; i < c->nrecords; i++) {
        if (c->records[i]->vid >= c->next_vid) c->next_vid = c->records[i]->vid + 1;
    }
    /* versions of names no longer registered, and duplicates if asked, are dropped */
    for (int i = 0; i < c->nrecords;) {
        sr_record *r = c->records[i];
        int drop = !core_name_registered(k, r->name);
        if (!drop && c->s.clean_duplicates) {
            for (int j = 0; j < c->nrecords; j++) {
                sr_record *o = c->records[j];
                if (o != r && o->create_txn == r->create_txn && o->vid > r->vid && strcmp(o->name, r->name) == 0) {
                    drop = 1;
                    break;
                }
            }
        }
        if (drop) {
            char *e = NULL;
            version_drop(k, r, &e);
            if (e) free(e);
            drop_handles(k, c, handles, names, n, r->vid);
            records_remove(c, r);
            continue;
        }
        i++;
    }
    /* what a crash left between creating column families and recording them */
    drop_handles(k, c, handles, names, n, -1);
    for (int i = 0; i < c->nrecords && *err == NULL; i++) {
        sr_record *r = c->records[i];
        sr_database *db = core_db_build(k, r, handles, names, n, err);
        if (db != NULL) {
            r->open = db;
            databases_add(k, db);
        }
    }
    pthread_mutex_unlock(&k->lock);
    return *err == NULL;
}

/* ---------------------------------------------------------------- NativeDatabaseOptions */

#define DBOPTS(a) SR_PTR(sr_db_options, a)

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_newOptions(JNIEnv *env, jclass cls) {
    sr_db_options *o = calloc(1, sizeof *o);
    o->compression = SR_DEFAULT_COMPRESSION;
    o->wal_enabled = 1;
    return SR_ADDR(o);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_addIndexDependency(JNIEnv *env, jclass cls, jlong a, jint t, jint b,
                                                                                                    jint u, jboolean ctx) {
    sr_db_options *o = DBOPTS(a);
    if (t < 0 || t >= SR_TERNARY_ORDERS || b >= SR_BINARY_ORDERS || u >= SR_UNARY_ORDERS) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Bad index dependency %d/%d/%d", (int) t, (int) b, (int) u);
        return;
    }
    if (o->ndeps == o->cap) {
        o->cap = o->cap ? o->cap * 2 : 8;
        o->deps = realloc(o->deps, sizeof(sr_dep) * o->cap);
    }
    sr_dep d = {t, b < 0 ? -1 : b, u < 0 ? -1 : u, ctx ? 1 : 0};
    o->deps[o->ndeps++] = d;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_setCompression(JNIEnv *env, jclass cls, jlong a, jbyte v) {
    if (v < 0 || v >= SR_COMPRESSIONS) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Unknown compression %d", (int) v);
        return;
    }
    DBOPTS(a)->compression = v;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_setForceWriteConflictCheckingInternal(JNIEnv *env, jclass cls, jlong a,
                                                                                                                       jboolean v) {
    DBOPTS(a)->force_write_conflicts = v ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_setWALEnabled(JNIEnv *env, jclass cls, jlong a, jboolean v) {
    DBOPTS(a)->wal_enabled = v ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseOptions_disposeOptions(JNIEnv *env, jclass cls, jlong a) {
    sr_db_options *o = DBOPTS(a);
    if (o == NULL) return;
    free(o->deps);
    free(o);
}

/* ---------------------------------------------------------------- NativeDatabaseManager */

static sr_kernel *manager_kernel(JNIEnv *env, jlong a) {
    sr_handle *h = SR_PTR(sr_handle, a);
    if (h == NULL || !h->open) {
        sr_throw(env, "java/lang/IllegalStateException", "The database manager is disposed");
        return NULL;
    }
    return h->kernel;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabaseManager_createDatabase(JNIEnv *env, jclass cls, jlong a, jstring jname,
                                                                                                jlong ts, jlong optsAddress) {
    sr_kernel *k = manager_kernel(env, a);
    if (k == NULL) return 0;
    sr_core *c = core_of(k);
    sr_db_options *o = DBOPTS(optsAddress);
    char *name = core_jstring(env, jname);
    if (name == NULL) {
        sr_throw(env, "java/lang/NullPointerException", "No database name");
        return 0;
    }
    char *err = NULL;
    pthread_mutex_lock(&k->lock);
    /* a version this transaction made before and that is disposed already (dropped by the same
     * transaction, VersionedDatabaseManager.createDatabase) is replaced: its data goes */
    for (int i = 0; i < c->nrecords;) {
        sr_record *r = c->records[i];
        if (r->disposed && r->open != NULL && r->create_txn == ts && strcmp(r->name, name) == 0) {
            sr_database *old = r->open;
            version_drop(k, r, &err);
            if (err) {
                sr_log(3, "dropping version %lld of %s failed: %s", (long long) r->vid, name, err);
                free(err);
                err = NULL;
            }
            records_remove(c, r);
            core_db_destroy(old);
            continue;
        }
        i++;
    }
    sr_record *r = calloc(1, sizeof *r);
    r->vid = c->next_vid++;
    r->create_txn = ts;
    r->name = name;
    r->valid = 1;
    r->compression = o ? o->compression : SR_DEFAULT_COMPRESSION;
    r->force_write_conflicts = o ? o->force_write_conflicts : 0;
    r->wal_enabled = o ? o->wal_enabled : 1;
    r->ndeps = o ? o->ndeps : 0;
    r->deps = calloc(r->ndeps > 0 ? r->ndeps : 1, sizeof(sr_dep));
    if (r->ndeps > 0) memcpy(r->deps, o->deps, sizeof(sr_dep) * r->ndeps);
    next_vid_write(k, &err);
    if (err == NULL && !core_name_registered(k, name)) name_put(k, name, &err);
    sr_database *db = err == NULL ? core_db_build(k, r, NULL, NULL, 0, &err) : NULL;
    if (db != NULL) record_write(k, r, &err);
    if (err != NULL) {
        if (db != NULL) {
            char *e2 = NULL;
            r->open = db;
            version_drop(k, r, &e2);
            free(e2);
            core_db_destroy(db);
        }
        core_record_free(r);
        pthread_mutex_unlock(&k->lock);
        sr_throw(env, "java/io/IOException", "Cannot create database %s: %s", name, err);
        free(err);
        return 0;
    }
    r->open = db;
    records_add(c, r);
    databases_add(k, db);
    pthread_mutex_unlock(&k->lock);
    sr_log(1, "created version %lld of %s for transaction %lld", (long long) r->vid, r->name, (long long) ts);
    return SR_ADDR(db);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseManager_dropDatabase(JNIEnv *env, jclass cls, jlong a, jlong dbAddress) {
    sr_kernel *k = manager_kernel(env, a);
    sr_database *db = DB(dbAddress);
    if (k == NULL || db == NULL) return;
    sr_core *c = core_of(k);
    char *err = NULL;
    pthread_mutex_lock(&k->lock);
    sr_record *r = records_find(c, db->vid);
    if (r != NULL) {
        version_drop(k, r, &err);
        records_remove(c, r);
    }
    pthread_mutex_unlock(&k->lock);
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabaseManager_disposeManager(JNIEnv *env, jclass cls, jlong a) {
    sr_handle *h = SR_PTR(sr_handle, a);
    if (h != NULL) h->open = 0;
}

/* ---------------------------------------------------------------- NativeStorageKernel: databases */

static jlong cf_addr(jlong a, int kind) {
    sr_database *db = DB(a);
    return db == NULL ? 0 : SR_ADDR(db->cfs[kind]);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getDictionaryCf(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_DICTIONARY);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getValueTableCf(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_VALUES);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getStatCharSetCf(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_CHARSET);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getStatPropSetCf(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_PROPSET);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getStatObjSetCf(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_OBJSET);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getStatTxCf(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_STATTX);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getEqualityIndex(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_EQUALITY);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getEqualityTx(JNIEnv *env, jclass cls, jlong a) {
    return cf_addr(a, SR_CF_EQUALITYTX);
}

JNIEXPORT jboolean JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getIsValid(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = DB(a);
    return db != NULL && db->valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_renameDatabase(JNIEnv *env, jclass cls, jlong a, jstring jold, jstring jnew) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    sr_core *c = core_of(k);
    char *from = core_jstring(env, jold), *to = core_jstring(env, jnew);
    if (from == NULL || to == NULL) {
        sr_throw(env, "java/lang/NullPointerException", "No database name");
        free(from);
        free(to);
        return;
    }
    char *err = NULL;
    pthread_mutex_lock(&k->lock);
    /* the new name must be free: never registered, or released by dropDatabaseName (versions of it
     * not yet vacuumed are older than the renamed ones, which hide them) */
    if (strcmp(from, to) == 0 || core_name_registered(k, to)) {
        pthread_mutex_unlock(&k->lock);
        sr_throw(env, "java/lang/IllegalStateException", "Cannot rename %s: database %s exists", from, to);
        free(from);
        free(to);
        return;
    }
    rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
    size_t kl;
    char *key = name_key(from, &kl);
    rocksdb_writebatch_delete_cf(batch, k->catalogue->handle, key, kl);
    free(key);
    key = name_key(to, &kl);
    rocksdb_writebatch_put_cf(batch, k->catalogue->handle, key, kl, "", 0);
    free(key);
    for (int i = 0; i < c->nrecords; i++) {
        sr_record *r = c->records[i];
        if (strcmp(r->name, from) != 0) continue;
        free(r->name);
        r->name = strdup(to);
        unsigned char rk[11], *v;
        size_t len;
        record_key(r->vid, rk);
        core_record_encode(r, &v, &len);
        rocksdb_writebatch_put_cf(batch, k->catalogue->handle, (const char *) rk, sizeof rk, (const char *) v, len);
        free(v);
        if (r->open != NULL) {
            pthread_mutex_lock(&r->open->lock);
            free(r->open->name);
            r->open->name = strdup(to);
            pthread_mutex_unlock(&r->open->lock);
        }
    }
    rocksdb_write(k->db, k->write_options, batch, &err);
    rocksdb_writebatch_destroy(batch);
    pthread_mutex_unlock(&k->lock);
    if (err == NULL) sr_log(2, "database %s renamed %s", from, to);
    free(from);
    free(to);
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_dropDatabaseName(JNIEnv *env, jclass cls, jlong a, jstring jname) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    char *name = core_jstring(env, jname);
    if (name == NULL) return;
    char *err = NULL;
    pthread_mutex_lock(&k->lock);
    /* versions still held under the name stay usable; the next open drops them with the name gone */
    name_delete(k, name, &err);
    pthread_mutex_unlock(&k->lock);
    free(name);
    sr_check(env, err);
}

/* ---------------------------------------------------------------- NativeDatabase */

static sr_database *db_of(JNIEnv *env, jlong a) {
    sr_database *db = DB(a);
    if (db == NULL) sr_throw(env, "java/lang/IllegalStateException", "No database");
    return db;
}

JNIEXPORT jstring JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getDatabaseName(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = db_of(env, a);
    if (db == NULL) return NULL;
    pthread_mutex_lock(&db->lock);
    jstring s = (*env)->NewStringUTF(env, db->name);
    pthread_mutex_unlock(&db->lock);
    return s;
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getColumnFamily(JNIEnv *env, jclass cls, jlong a, jint kind) {
    sr_database *db = db_of(env, a);
    if (db == NULL) return 0;
    if (kind < 0 || kind >= SR_CF_COUNT) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Unknown column family %d", (int) kind);
        return 0;
    }
    return SR_ADDR(db->cfs[kind]);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getTernaryIndex(JNIEnv *env, jclass cls, jlong a, jint order) {
    sr_database *db = db_of(env, a);
    return db == NULL || order < 0 || order >= SR_TERNARY_ORDERS ? 0 : SR_ADDR(db->ternary[order]);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getBinaryIndex(JNIEnv *env, jclass cls, jlong a, jint order) {
    sr_database *db = db_of(env, a);
    return db == NULL || order < 0 || order >= SR_BINARY_ORDERS ? 0 : SR_ADDR(db->binary[order]);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getUnaryIndex(JNIEnv *env, jclass cls, jlong a, jint order) {
    sr_database *db = db_of(env, a);
    return db == NULL || order < 0 || order >= SR_UNARY_ORDERS ? 0 : SR_ADDR(db->unary[order]);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getContextIndex(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = db_of(env, a);
    return db == NULL ? 0 : SR_ADDR(db->context);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_setValid(JNIEnv *env, jclass cls, jlong a, jboolean valid) {
    sr_database *db = db_of(env, a);
    if (db == NULL) return;
    sr_kernel *k = db->kernel;
    char *err = NULL;
    pthread_mutex_lock(&k->lock);
    db->valid = valid ? 1 : 0;
    sr_record *r = records_find(core_of(k), db->vid);
    if (r != NULL) {
        r->valid = db->valid;
        record_write(k, r, &err);
    }
    pthread_mutex_unlock(&k->lock);
    sr_check(env, err);
}

JNIEXPORT jbyte JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getCompressionInternal(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = db_of(env, a);
    return db == NULL ? 0 : (jbyte) db->compression;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_disposeDatabase(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = DB(a);
    if (db == NULL) return;
    sr_kernel *k = db->kernel;
    /* a version still in the catalogue keeps its column family handles (closed with the kernel), so
     * that a later create by the same transaction can drop its data */
    pthread_mutex_lock(&k->lock);
    databases_remove(k, db);
    sr_record *r = records_find(core_of(k), db->vid);
    if (r != NULL && r->open == db) {
        r->disposed = 1;
        db = NULL;
    }
    pthread_mutex_unlock(&k->lock);
    if (db != NULL) core_db_destroy(db);
}

/* ---- statistics */

#define IDX_LONGS (11 + 10 + 8 + 9)
#define IDX_TYPES (12 + 12 + 6 + 3)

/* the value before the label in RocksDB's "Stalls(count): 0 level0_slowdown, ..." line */
static int64_t stall(const char *line, const char *label) {
    size_t len = strlen(label);
    for (const char *p = strstr(line, label); p; p = strstr(p + 1, label)) {
        if (p[len] != ',' && p[len] != '\n' && p[len] != 0) continue;
        if (p < line + 2 || p[-1] != ' ') continue;
        const char *q = p - 2;
        while (q > line && q[-1] >= '0' && q[-1] <= '9') q--;
        return strtoll(q, NULL, 10);
    }
    return 0;
}

static double human(const char *t) {
    char *end;
    double v = strtod(t, &end);
    if (*end == 'K') v *= 1e3;
    else if (*end == 'M') v *= 1e6;
    else if (*end == 'G') v *= 1e9;
    else if (*end == 'T') v *= 1e12;
    return v;
}

/* The compaction totals from the "Sum" row of RocksDB's compaction stats:
 * Level Files Size(2) Score Read(GB) Rn(GB) Rnp1(GB) Write(GB) Wnew(GB) Moved(GB) W-Amp Rd(MB/s) Wr(MB/s)
 * Comp(sec) CompMergeCPU(sec) Comp(cnt) Avg(sec) KeyIn KeyDrop ... */
static void compaction_totals(const char *stats, int64_t *longs, double *doubles) {
    const char *p = stats;
    while (p && *p) {
        const char *s = p;
        while (*s == ' ') s++;
        if (strncmp(s, "Sum ", 4) == 0) break;
        p = strchr(p, '\n');
        if (p) p++;
    }
    if (p == NULL || *p == 0) return;
    char line[1024];
    const char *e = strchr(p, '\n');
    size_t n = e ? (size_t) (e - p) : strlen(p);
    if (n >= sizeof line) n = sizeof line - 1;
    memcpy(line, p, n);
    line[n] = 0;
    char *tok[32];
    int nt = 0;
    char *save = NULL;
    for (char *t = strtok_r(line, " \t", &save); t && nt < 32; t = strtok_r(NULL, " \t", &save)) tok[nt++] = t;
    if (nt < 20) return;
    const char *slash = strchr(tok[1], '/');
    longs[0] = slash ? strtoll(slash + 1, NULL, 10) : 0;
    longs[1] = (int64_t) (strtod(tok[5], NULL) * 1073741824.0);
    longs[2] = (int64_t) (strtod(tok[8], NULL) * 1073741824.0);
    longs[3] = (int64_t) (strtod(tok[12], NULL) * 1048576.0);
    longs[4] = (int64_t) (strtod(tok[13], NULL) * 1048576.0);
    longs[5] = (int64_t) human(tok[18]);
    doubles[0] = human(tok[19]);
    doubles[1] = strtod(tok[11], NULL);
    doubles[2] = strtod(tok[14], NULL);
}

static void index_stats(sr_kernel *k, sr_cf *cf, unsigned char *out) {
    int64_t v[IDX_LONGS];
    memset(v, 0, sizeof v);
    if (cf != NULL && cf->handle != NULL) {
        sr_settings *s = &core_of(k)->s;
        v[0] = (int64_t) core_property(k, cf, "rocksdb.estimate-num-keys");
        v[1] = (int64_t) core_property(k, cf, "rocksdb.estimate-live-data-size");
        for (int l = 0; l < (s->num_levels > 0 ? s->num_levels : 7); l++) {
            char p[64];
            snprintf(p, sizeof p, "rocksdb.num-files-at-level%d", l);
            char *f = rocksdb_property_value_cf(k->db, cf->handle, p); /* a string property */
            if (f != NULL) {
                v[2] += strtoll(f, NULL, 10);
                rocksdb_free(f);
            }
        }
        v[3] = s->num_levels > 0 ? s->num_levels : 7;
        v[4] = (int64_t) core_property(k, cf, "rocksdb.num-running-flushes");
        v[5] = (int64_t) core_property(k, cf, "rocksdb.num-running-compactions");
        v[6] = (int64_t) core_property(k, cf, "rocksdb.mem-table-flush-pending");
        v[7] = (int64_t) core_property(k, cf, "rocksdb.compaction-pending");
        v[8] = (int64_t) core_property(k, cf, "rocksdb.background-errors");
        v[10] = (int64_t) core_property(k, cf, "rocksdb.estimate-table-readers-mem");
        int64_t all = (int64_t) core_property(k, cf, "rocksdb.size-all-mem-tables");
        int64_t cur = (int64_t) core_property(k, cf, "rocksdb.cur-size-all-mem-tables");
        int64_t active = (int64_t) core_property(k, cf, "rocksdb.cur-size-active-mem-table");
        v[9] = all + v[10];
        v[11] = all;
        v[12] = cur;
        v[13] = all - cur;
        v[14] = active;
        v[15] = cur - active;
        v[16] = (int64_t) core_property(k, cf, "rocksdb.num-immutable-mem-table");
        v[17] = (int64_t) core_property(k, cf, "rocksdb.num-entries-active-mem-table");
        v[18] = (int64_t) core_property(k, cf, "rocksdb.num-entries-imm-mem-tables");
        char *stats = rocksdb_property_value_cf(k->db, cf->handle, "rocksdb.cfstats");
        if (stats != NULL) {
            const char *line = strstr(stats, "Stalls(count):");
            if (line != NULL) {
                int64_t l0_slow = stall(line, "level0_slowdown"), l0_slow_c = stall(line, "level0_slowdown_with_compaction");
                int64_t l0_stop = stall(line, "level0_numfiles"), l0_stop_c = stall(line, "level0_numfiles_with_compaction");
                int64_t pend_stop = stall(line, "stop for pending_compaction_bytes");
                int64_t pend_slow = stall(line, "slowdown for pending_compaction_bytes");
                int64_t mem_stop = stall(line, "memtable_compaction"), mem_slow = stall(line, "memtable_slowdown");
                v[19] = mem_slow;
                v[20] = mem_stop;
                v[21] = l0_stop + pend_stop + mem_stop;
                v[22] = l0_slow + pend_slow + mem_slow;
                v[23] = pend_stop;
                v[24] = pend_slow;
                v[25] = l0_stop;
                v[26] = l0_slow;
                v[27] = l0_stop_c;
                v[28] = l0_slow_c;
            }
            double d[3] = {0, 0, 0};
            compaction_totals(stats, v + 29, d);
            memcpy(v + 35, d, sizeof d);
            rocksdb_free(stats);
        }
    }
    memcpy(out, v, sizeof v);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_getStatisticsInternal(JNIEnv *env, jclass cls, jlong a, jobject buffer) {
    sr_database *db = db_of(env, a);
    if (db == NULL) return;
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    size_t need = 8 + (size_t) IDX_TYPES * IDX_LONGS * 8;
    if (out == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) need) {
        sr_throw(env, "java/lang/IllegalArgumentException", "The database statistics need a direct buffer of %zu bytes", need);
        return;
    }
    sr_kernel *k = db->kernel;
    pthread_mutex_lock(&db->lock);
    sr_cf *cfs[SR_CF_COUNT + SR_TERNARY_ORDERS + 1];
    int n = core_db_cfs(db, cfs, SR_CF_COUNT + SR_TERNARY_ORDERS + 1);
    int64_t live = 0;
    for (int i = 0; i < n; i++) live += (int64_t) core_property(k, cfs[i], "rocksdb.live-sst-files-size");
    memcpy(out, &live, 8);
    unsigned char *p = out + 8;
    /* a count index has no entries of its own: it reports the ternary index it is computed from */
#define IX_CF(ix) ((ix) == NULL ? NULL : (ix)->cf != NULL ? (ix)->cf : (ix)->source != NULL ? (ix)->source->cf : NULL)
    for (int i = 0; i < SR_TERNARY_ORDERS; i++, p += IDX_LONGS * 8) index_stats(k, IX_CF(db->ternary[i]), p);
    for (int i = 0; i < 12; i++, p += IDX_LONGS * 8) index_stats(k, IX_CF(db->binary[i]), p);
    for (int i = 0; i < 6; i++, p += IDX_LONGS * 8) index_stats(k, IX_CF(db->unary[i]), p);
    index_stats(k, IX_CF(db->context), p);
    p += IDX_LONGS * 8;
    index_stats(k, db->cfs[SR_CF_DICTIONARY], p);
    p += IDX_LONGS * 8;
    index_stats(k, db->cfs[SR_CF_VALUES], p);
#undef IX_CF
    pthread_mutex_unlock(&db->lock);
}

/* ---- compactions */

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_compactAllInternal(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = db_of(env, a);
    if (db == NULL) return;
    sr_kernel *k = db->kernel;
    pthread_mutex_lock(&db->lock);
    sr_cf *cfs[SR_CF_COUNT + SR_TERNARY_ORDERS + 1];
    int n = core_db_cfs(db, cfs, SR_CF_COUNT + SR_TERNARY_ORDERS + 1);
    char *name = strdup(db->name);
    sr_process *p = core_proc_begin(k, name, "Compacting the database", n);
    /* the obsolete versions of the ternary indexes go first (NativeIndex.optimize leaves them to this) */
    for (int i = 0; i < SR_TERNARY_ORDERS && sr_index_vacuum != NULL; i++) {
        char *err = NULL;
        if (db->ternary[i] != NULL && !sr_index_vacuum(db->ternary[i], &err)) {
            sr_log(3, "vacuuming index %d of %s failed: %s", i, name, err ? err : "?");
            free(err);
        }
    }
    for (int i = 0; i < n; i++) {
        rocksdb_compact_range_cf(k->db, cfs[i]->handle, NULL, 0, NULL, 0);
        core_proc_progress(k, p, i + 1);
    }
    core_proc_end(k, p);
    pthread_mutex_unlock(&db->lock);
    free(name);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_index_NativeDatabase_awaitCompactionInternal(JNIEnv *env, jclass cls, jlong a) {
    sr_database *db = db_of(env, a);
    if (db == NULL) return;
    sr_kernel *k = db->kernel;
    int64_t deadline = core_now_ms() + 10 * 60 * 1000;
    while (core_now_ms() < deadline) {
        uint64_t busy = 0;
        pthread_mutex_lock(&db->lock);
        sr_cf *cfs[SR_CF_COUNT + SR_TERNARY_ORDERS + 1];
        int n = core_db_cfs(db, cfs, SR_CF_COUNT + SR_TERNARY_ORDERS + 1);
        for (int i = 0; i < n; i++) {
            busy += core_property(k, cfs[i], "rocksdb.compaction-pending") + core_property(k, cfs[i], "rocksdb.mem-table-flush-pending");
        }
        if (n > 0) {
            busy += core_property(k, cfs[0], "rocksdb.num-running-compactions") + core_property(k, cfs[0], "rocksdb.num-running-flushes");
        }
        pthread_mutex_unlock(&db->lock);
        if (busy == 0) return;
        usleep(20000);
    }
    sr_log(3, "compactions of %s still running after 10 minutes", db->name);
}

/* ---------------------------------------------------------------- transaction store */

static sr_kernel *store_kernel(JNIEnv *env, jlong a) {
    sr_handle *h = SR_PTR(sr_handle, a);
    if (h == NULL || !h->open) {
        sr_throw(env, "java/lang/IllegalStateException", "The transaction store is disposed");
        return NULL;
    }
    return h->kernel;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_mvcc_NativeTransactionStore_dispose(JNIEnv *env, jobject self, jlong a) {
    sr_handle *h = SR_PTR(sr_handle, a);
    if (h != NULL) h->open = 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_mvcc_NativeTransactionStore_recordNewTransaction(JNIEnv *env, jobject self, jlong a, jlong ts,
                                                                                                     jint isolation, jboolean writable) {
    sr_kernel *k = store_kernel(env, a);
    if (k == NULL) return;
    sr_txn old;
    if (sr_txn_get(k, ts, &old) && old.state != SR_TXN_ACTIVE) {
        sr_throw(env, "java/io/IOException", "Transaction %lld is already %s", (long long) ts,
                 old.state == SR_TXN_COMMITTED ? "committed" : "rolled back");
        return;
    }
    sr_txn t = {ts, -1, isolation, SR_TXN_ACTIVE, writable ? 1 : 0};
    char *err = NULL;
    sr_txn_put(k, &t, &err);
    sr_check(env, err);
}

static void finish(JNIEnv *env, jlong a, jlong ts, jlong commit, int state) {
    sr_kernel *k = store_kernel(env, a);
    if (k == NULL) return;
    sr_txn t;
    if (!sr_txn_get(k, ts, &t)) {
        sr_throw(env, "java/io/IOException", "Unknown transaction: %lld", (long long) ts);
        return;
    }
    if (t.state != SR_TXN_ACTIVE && t.state != state) {
        sr_throw(env, "java/io/IOException", "Transaction %lld is already %s", (long long) ts,
                 t.state == SR_TXN_COMMITTED ? "committed" : "rolled back");
        return;
    }
    t.state = state;
    t.commit = commit;
    char *err = NULL;
    sr_txn_put(k, &t, &err);
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_mvcc_NativeTransactionStore_commit(JNIEnv *env, jobject self, jlong a, jlong ts, jlong commit) {
    finish(env, a, ts, commit, SR_TXN_COMMITTED);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_mvcc_NativeTransactionStore_rollback(JNIEnv *env, jobject self, jlong a, jlong ts) {
    finish(env, a, ts, -1, SR_TXN_ROLLED_BACK);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_mvcc_DirectTransactionStore_getTransaction(JNIEnv *env, jobject self, jlong a, jlong ts, jobject buffer) {
    sr_kernel *k = store_kernel(env, a);
    if (k == NULL) return;
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    if (out == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) sizeof(sr_txn)) {
        sr_throw(env, "java/lang/IllegalArgumentException", "The transaction needs a direct buffer of %zu bytes", sizeof(sr_txn));
        return;
    }
    sr_txn t;
    memset(&t, 0, sizeof t);
    sr_txn_get(k, ts, &t); /* left zeroed if unknown */
    memcpy(out, &t, sizeof t);
}

/* ---------------------------------------------------------------- StarrocksUtils: damage for the tests */

/* the column family an index reads: its own, or that of the ternary index it is computed from */
static sr_cf *index_cf(JNIEnv *env, jlong ix) {
    sr_index *i = SR_PTR(sr_index, ix);
    sr_cf *cf = i == NULL ? NULL : i->cf != NULL ? i->cf : i->source != NULL ? i->source->cf : NULL;
    if (cf == NULL) sr_throw(env, "java/lang/IllegalArgumentException", "The index has no entries to damage");
    return cf;
}

/* deletes every entry (every: all, else every second one), or overwrites their values with garbage */
static void damage(JNIEnv *env, sr_cf *cf, int every, int erase) {
    sr_kernel *k = cf->kernel;
    rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, k->read_options, cf->handle);
    static const char GARBAGE[] = {(char) 0x7f, (char) 0xee, (char) 0x13};
    long n = 0;
    for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it), n++) {
        if (!every && (n & 1)) continue;
        size_t kl;
        const char *key = rocksdb_iter_key(it, &kl);
        if (erase) rocksdb_writebatch_delete_cf(batch, cf->handle, key, kl);
        else rocksdb_writebatch_put_cf(batch, cf->handle, key, kl, GARBAGE, sizeof GARBAGE);
    }
    rocksdb_iter_destroy(it);
    char *err = NULL;
    rocksdb_write(k->db, k->write_options, batch, &err);
    rocksdb_writebatch_destroy(batch);
    if (err == NULL && erase && every) {
        rocksdb_compact_range_cf(k->db, cf->handle, NULL, 0, NULL, 0);
    }
    sr_check(env, err);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_dropIndex(JNIEnv *env, jclass cls, jlong db, jlong ix) {
    sr_cf *cf = index_cf(env, ix);
    if (cf) damage(env, cf, 0, 1);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_dropIndexFull(JNIEnv *env, jclass cls, jlong db, jlong ix) {
    sr_cf *cf = index_cf(env, ix);
    if (cf) damage(env, cf, 1, 1);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_mangleIndex(JNIEnv *env, jclass cls, jlong db, jlong ix) {
    sr_cf *cf = index_cf(env, ix);
    if (cf) damage(env, cf, 0, 0);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_mangleIndexFull(JNIEnv *env, jclass cls, jlong db, jlong ix) {
    sr_cf *cf = index_cf(env, ix);
    if (cf) damage(env, cf, 1, 0);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_mangleDictionary(JNIEnv *env, jclass cls, jlong a, jlong ix) {
    sr_database *db = db_of(env, a);
    if (db == NULL || db->cfs[SR_CF_DICTIONARY] == NULL) return;
    damage(env, db->cfs[SR_CF_DICTIONARY], 0, 0);
}
