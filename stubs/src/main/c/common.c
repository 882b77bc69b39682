/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the helpers the other
 * files share: Java exceptions, column families, and the transaction records with the visibility rule.
 */
#include "starrocks.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

void sr_throw(JNIEnv *env, const char *cls, const char *fmt, ...) {
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) {
        return;
    }
    (*env)->ThrowNew(env, c, msg);
}

int sr_check(JNIEnv *env, char *err) {
    if (err == NULL) {
        return 0;
    }
    sr_throw(env, "java/io/IOException", "%s", err);
    free(err);
    return 1;
}

sr_cf *sr_cf_create(sr_kernel *k, const char *name, char **err) {
    rocksdb_column_family_handle_t *h = rocksdb_create_column_family(k->db, k->options, name, err);
    if (*err != NULL) {
        return NULL;
    }
    sr_cf *cf = calloc(1, sizeof *cf);
    cf->kernel = k;
    cf->handle = h;
    cf->name = strdup(name);
    return cf;
}

void sr_cf_free(sr_cf *cf) {
    if (cf == NULL) {
        return;
    }
    rocksdb_column_family_handle_destroy(cf->handle);
    free(cf->name);
    free(cf);
}

void sr_cf_drop(sr_cf *cf) {
    if (cf == NULL) {
        return;
    }
    char *err = NULL;
    rocksdb_drop_column_family(cf->kernel->db, cf->handle, &err);
    if (err != NULL) {
        fprintf(stderr, "starrocks: dropping column family %s failed: %s\n", cf->name, err);
        free(err);
    }
    sr_cf_free(cf);
}

/* ---- transaction records: an open-addressing table keyed by begin timestamp, backed by "txns" ---- */

typedef struct sr_txn_table {
    pthread_rwlock_t lock;
    sr_txn *slots;      /* begin == 0 marks a free slot (no transaction begins at 0) */
    size_t cap;
    size_t used;
} sr_txn_table;

static sr_txn_table *table(sr_kernel *k) {
    pthread_mutex_lock(&k->lock);
    if (k->txn_cache == NULL) {
        sr_txn_table *t = calloc(1, sizeof *t);
        pthread_rwlock_init(&t->lock, NULL);
        t->cap = 1024;
        t->slots = calloc(t->cap, sizeof(sr_txn));
        k->txn_cache = t;
    }
    pthread_mutex_unlock(&k->lock);
    return k->txn_cache;
}

static size_t slot_of(int64_t begin, size_t cap) {
    uint64_t h = (uint64_t) begin * 0x9E3779B97F4A7C15ULL;
    return (size_t) (h >> 20) & (cap - 1);
}

/* Caller holds the write lock. */
static void table_set(sr_txn_table *t, const sr_txn *txn) {
    if ((t->used + 1) * 2 > t->cap) {
        sr_txn *old = t->slots;
        size_t old_cap = t->cap;
        t->cap *= 2;
        t->slots = calloc(t->cap, sizeof(sr_txn));
        t->used = 0;
        for (size_t i = 0; i < old_cap; i++) {
            if (old[i].begin != 0) {
                table_set(t, &old[i]);
            }
        }
        free(old);
    }
    size_t i = slot_of(txn->begin, t->cap);
    while (t->slots[i].begin != 0 && t->slots[i].begin != txn->begin) {
        i = (i + 1) & (t->cap - 1);
    }
    if (t->slots[i].begin == 0) {
        t->used++;
    }
    t->slots[i] = *txn;
}

static int table_get(sr_txn_table *t, int64_t begin, sr_txn *out) {
    size_t i = slot_of(begin, t->cap);
    while (t->slots[i].begin != 0) {
        if (t->slots[i].begin == begin) {
            *out = t->slots[i];
            return 1;
        }
        i = (i + 1) & (t->cap - 1);
    }
    return 0;
}

int sr_txn_put(sr_kernel *k, const sr_txn *txn, char **err) {
    sr_txn_table *t = table(k);
    unsigned char key[8];
    sr_put_be(key, (uint64_t) txn->begin);
    rocksdb_put_cf(k->db, k->write_options, k->txns->handle, (const char *) key, 8, (const char *) txn, sizeof *txn, err);
    if (*err != NULL) {
        return 0;
    }
    pthread_rwlock_wrlock(&t->lock);
    table_set(t, txn);
    pthread_rwlock_unlock(&t->lock);
    return 1;
}

void sr_txn_load(sr_kernel *k) {
    sr_txn_table *t = table(k);
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, k->read_options, k->txns->handle);
    pthread_rwlock_wrlock(&t->lock);
    for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
        size_t len;
        const char *v = rocksdb_iter_value(it, &len);
        if (len == sizeof(sr_txn)) {
            sr_txn txn;
            memcpy(&txn, v, sizeof txn);
            /* a transaction still active when the kernel stopped can never commit now */
            if (txn.state == SR_TXN_ACTIVE) {
                txn.state = SR_TXN_ROLLED_BACK;
            }
            table_set(t, &txn);
        }
    }
    pthread_rwlock_unlock(&t->lock);
    rocksdb_iter_destroy(it);
}

int sr_txn_get(sr_kernel *k, int64_t begin, sr_txn *out) {
    sr_txn_table *t = table(k);
    pthread_rwlock_rdlock(&t->lock);
    int found = table_get(t, begin, out);
    pthread_rwlock_unlock(&t->lock);
    return found;
}

int sr_visible(sr_kernel *k, int64_t reader, int64_t writer) {
    if (reader == writer) {
        return 1;
    }
    sr_txn w;
    if (!sr_txn_get(k, writer, &w)) {
        /* written outside any recorded transaction (e.g. at the initial timestamp): committed when written */
        w.begin = writer;
        w.commit = writer;
        w.state = SR_TXN_COMMITTED;
    }
    if (w.state == SR_TXN_ROLLED_BACK) {
        return 0;
    }
    sr_txn r;
    int level = SR_SNAPSHOT_ISOLATION;
    if (sr_txn_get(k, reader, &r)) {
        level = r.isolation;
    }
    switch (level) {
        case SR_READ_UNCOMMITTED:
            return 1;
        case SR_READ_COMMITTED:
            return w.state == SR_TXN_COMMITTED;
        default:
            return w.state == SR_TXN_COMMITTED && w.commit <= reader;
    }
}

int64_t sr_oldest_active(sr_kernel *k) {
    sr_txn_table *t = table(k);
    int64_t oldest = INT64_MAX;
    pthread_rwlock_rdlock(&t->lock);
    for (size_t i = 0; i < t->cap; i++) {
        if (t->slots[i].begin != 0 && t->slots[i].state == SR_TXN_ACTIVE && t->slots[i].begin < oldest) {
            oldest = t->slots[i].begin;
        }
    }
    pthread_rwlock_unlock(&t->lock);
    return oldest;
}
