/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the SST files of the
 * key-value stores. It covers StarRocksSstFileWriter (and DictionarySstFileWriter / ValueSstFileWriter
 * through it), DirectSstBuffer.bulkLoad, UnsafeSstBuffer.bulkLoad and NativeKVStore.importFiles.
 *
 * The writer collects the records it is given and writes them to the file in key order (an SST file takes
 * its keys strictly ascending; equal keys keep the one added last): records arriving in order go to the file
 * as the held ones grow large, records out of order wait in memory until finish0 sorts them. Nothing reaches
 * the column family until NativeKVStore.importFiles ingests the finished file.
 *
 * A record is a long key (8 bytes big endian, no sign flip: the value table's Utils.toBigEndian keys) and a
 * value. The buffers (DirectSstBuffer, UnsafeSstBuffer) lay records out as the 8-byte big-endian key, a
 * 4-byte length in the platform's order, then the value bytes.
 *
 * A writer for a dictionary column family ("d<vid>.dictionary_<txn>") stores what the dictionary holds: the
 * value's hash bytes mapped to its id, var-long coded (Serializers.VAR_LONG, as RocksHashTable and
 * RocksHashDictionaryNew put them). DictionarySstFileWriter sends each entry (the hash bytes, then the id, 8
 * bytes big endian) as the value of a record whose key is the id, and this writer re-keys it by the hash.
 */
#include "starrocks.h"

#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Records held before the in-order ones are written out. */
#define SST_SPILL_BYTES (64u << 20)

typedef struct sst_rec {
    size_t seq;
    size_t klen, vlen;
    char data[];    /* key, then value */
} sst_rec;

typedef struct sst_writer {
    char *path;
    sr_cf *cf;
    int compression;
    int dictionary;
    sst_rec **recs;
    size_t n, cap, bytes, seq;
    rocksdb_options_t *options;
    rocksdb_envoptions_t *env_options;
    rocksdb_sstfilewriter_t *w;     /* opened with the first record written */
    char *last;                     /* the last key written */
    size_t last_len;
    uint64_t written;
    int unordered;                  /* records came out of order: all wait for finish0 */
    int finished;
} sst_writer;

static int is_dictionary_cf(const sr_cf *cf) {
    const char *dot = cf != NULL && cf->name != NULL ? strchr(cf->name, '.') : NULL;
    return dot != NULL && strncmp(dot + 1, "dictionary_", 11) == 0;
}

static void close_file(sst_writer *w) {
    if (w->w != NULL) {
        rocksdb_sstfilewriter_destroy(w->w);
        w->w = NULL;
    }
    if (w->env_options != NULL) {
        rocksdb_envoptions_destroy(w->env_options);
        w->env_options = NULL;
    }
    if (w->options != NULL) {
        rocksdb_options_destroy(w->options);
        w->options = NULL;
    }
    free(w->last);
    w->last = NULL;
    w->last_len = 0;
    w->written = 0;
    w->unordered = 0;
}

/*
 * The writer to add records to. Records added after finish0 (StarRocksSstFileWriter.add clears its committed
 * flag so that a later commit imports again) start a new file at the path: the finished one is to have been
 * imported by then.
 */
static sst_writer *writer_of(JNIEnv *env, jlong a) {
    sst_writer *w = SR_PTR(sst_writer, a);
    if (w == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The SST file writer is disposed");
    } else if (w->finished) {
        close_file(w);
        w->finished = 0;
    }
    return w;
}

static void hold(sst_writer *w, const char *key, size_t klen, const char *val, size_t vlen) {
    if (w->n == w->cap) {
        w->cap = w->cap ? 2 * w->cap : 1024;
        w->recs = realloc(w->recs, w->cap * sizeof *w->recs);
    }
    sst_rec *r = malloc(sizeof *r + klen + vlen);
    r->seq = w->seq++;
    r->klen = klen;
    r->vlen = vlen;
    memcpy(r->data, key, klen);
    memcpy(r->data + klen, val, vlen);
    w->recs[w->n++] = r;
    w->bytes += sizeof *r + klen + vlen;
}

/* Adds one record as the Java side sends it (key = 8 bytes big endian). */
static void add_record(sst_writer *w, const unsigned char *key8, const char *val, size_t vlen) {
    if (w->dictionary && vlen >= 8) {
        /* hash bytes -> the id, var-long coded: the fewest big-endian bytes that hold it (none for 0) */
        uint64_t id = sr_get_be(key8);
        unsigned char v[8];
        int nb = 0;
        for (uint64_t x = id; x != 0; x >>= 8) {
            nb++;
        }
        for (int i = 0; i < nb; i++) {
            v[i] = (unsigned char) (id >> (8 * (nb - 1 - i)));
        }
        hold(w, val, vlen - 8, (const char *) v, (size_t) nb);
    } else {
        hold(w, (const char *) key8, 8, val, vlen);
    }
}

static int rec_cmp(const void *a, const void *b) {
    const sst_rec *x = *(const sst_rec *const *) a, *y = *(const sst_rec *const *) b;
    size_t n = x->klen < y->klen ? x->klen : y->klen;
    int c = memcmp(x->data, y->data, n);
    if (c != 0) {
        return c;
    }
    if (x->klen != y->klen) {
        return x->klen < y->klen ? -1 : 1;
    }
    return x->seq < y->seq ? -1 : (x->seq > y->seq ? 1 : 0);
}

static int key_cmp(const char *a, size_t alen, const char *b, size_t blen) {
    size_t n = alen < blen ? alen : blen;
    int c = memcmp(a, b, n);
    if (c != 0) {
        return c;
    }
    return alen == blen ? 0 : (alen < blen ? -1 : 1);
}

static void drop_held(sst_writer *w) {
    for (size_t i = 0; i < w->n; i++) {
        free(w->recs[i]);
    }
    w->n = 0;
    w->bytes = 0;
}

/*
 * Writes the held records to the file, sorted. With force unset it writes only when they all sort after
 * what the file holds (else they wait for finish0); with force set it fails then. Returns 0 and sets *err on
 * failure (malloc'd message).
 */
static int write_held(sst_writer *w, int force, char **err) {
    if (w->n == 0) {
        return 1;
    }
    qsort(w->recs, w->n, sizeof *w->recs, rec_cmp);
    if (w->last != NULL && key_cmp(w->recs[0]->data, w->recs[0]->klen, w->last, w->last_len) <= 0) {
        if (!force) {
            w->unordered = 1;
            return 1;
        }
        *err = strdup("keys added out of order after the earlier ones were written to the file");
        return 0;
    }
    if (w->w == NULL) {
        /* a file left at the path may be linked into the store by an import: it is unlinked, not overwritten */
        unlink(w->path);
        w->options = rocksdb_options_create();
        rocksdb_options_set_compression(w->options, w->compression);
        w->env_options = rocksdb_envoptions_create();
        w->w = rocksdb_sstfilewriter_create(w->env_options, w->options);
        rocksdb_sstfilewriter_open(w->w, w->path, err);
        if (*err != NULL) {
            return 0;
        }
    }
    for (size_t i = 0; i < w->n; i++) {
        sst_rec *r = w->recs[i];
        /* of equal keys the one added last is kept: it is the last of its run */
        if (i + 1 < w->n && key_cmp(r->data, r->klen, w->recs[i + 1]->data, w->recs[i + 1]->klen) == 0) {
            continue;
        }
        rocksdb_sstfilewriter_put(w->w, r->data, r->klen, r->data + r->klen, r->vlen, err);
        if (*err != NULL) {
            return 0;
        }
        w->written++;
        if (i + 1 == w->n) {
            free(w->last);
            w->last = malloc(r->klen ? r->klen : 1);
            memcpy(w->last, r->data, r->klen);
            w->last_len = r->klen;
        }
    }
    drop_held(w);
    return 1;
}

static void maybe_spill(JNIEnv *env, sst_writer *w) {
    if (w->bytes < SST_SPILL_BYTES || w->unordered) {
        return;
    }
    char *err = NULL;
    if (!write_held(w, 0, &err)) {
        sr_throw(env, "java/lang/IllegalStateException", "Writing the SST file %s failed: %s", w->path, err);
        free(err);
    }
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_StarRocksSstFileWriter_createSstFileWriter(JNIEnv *env, jobject self,
                                                                                              jstring path, jlong cf,
                                                                                              jbyte compression) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    if (path == NULL) {
        sr_throw(env, "java/lang/NullPointerException", "no SST file path");
        return 0;
    }
    if (c == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The column family is not open");
        return 0;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return 0;
    }
    sst_writer *w = calloc(1, sizeof *w);
    w->path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    w->cf = c;
    w->compression = compression >= 0 && compression <= 7 ? compression : rocksdb_lz4_compression;
    w->dictionary = is_dictionary_cf(c);
    return SR_ADDR(w);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarRocksSstFileWriter_addNextElement(JNIEnv *env, jobject self, jlong a,
                                                                                        jlong key, jbyteArray value, jint len) {
    sst_writer *w = writer_of(env, a);
    if (w == NULL) {
        return;
    }
    if (value == NULL || len < 0 || len > (*env)->GetArrayLength(env, value)) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Invalid value of %d bytes", (int) len);
        return;
    }
    unsigned char k[8];
    sr_put_be(k, (uint64_t) key);
    jbyte *v = (*env)->GetPrimitiveArrayCritical(env, value, NULL);
    if (v == NULL) {
        return;
    }
    add_record(w, k, (const char *) v, (size_t) len);
    (*env)->ReleasePrimitiveArrayCritical(env, value, v, JNI_ABORT);
    maybe_spill(env, w);
}

/* Reads count records laid out by the SST buffers from p. */
static void bulk_load(JNIEnv *env, sst_writer *w, const unsigned char *p, jint count) {
    for (jint i = 0; i < count; i++) {
        int32_t len;
        memcpy(&len, p + 8, 4);
        if (len < 0) {
            sr_throw(env, "java/lang/IllegalStateException", "Invalid record length %d in the SST buffer", (int) len);
            return;
        }
        add_record(w, p, (const char *) p + 12, (size_t) len);
        p += 12 + (size_t) len;
    }
    maybe_spill(env, w);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_sstbuffers_DirectSstBuffer_bulkLoad(JNIEnv *env, jobject self, jlong a,
                                                                                      jobject buffer, jint count) {
    sst_writer *w = writer_of(env, a);
    if (w == NULL) {
        return;
    }
    const unsigned char *p = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (p == NULL) {
        sr_throw(env, "java/lang/IllegalArgumentException", "The records must be in a direct buffer");
        return;
    }
    bulk_load(env, w, p, count);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_sstbuffers_UnsafeSstBuffer_bulkLoad(JNIEnv *env, jobject self, jlong a,
                                                                                      jlong address, jint count) {
    sst_writer *w = writer_of(env, a);
    if (w == NULL) {
        return;
    }
    if (address == 0) {
        sr_throw(env, "java/lang/IllegalArgumentException", "No record buffer");
        return;
    }
    bulk_load(env, w, SR_PTR(const unsigned char, address), count);
}

/* Writes what is held and closes the file; a second call does nothing. A writer given nothing makes no file. */
JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarRocksSstFileWriter_finish0(JNIEnv *env, jobject self, jlong a) {
    sst_writer *w = SR_PTR(sst_writer, a);
    if (w == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "The SST file writer is disposed");
        return;
    }
    if (w->finished) {
        return;
    }
    char *err = NULL;
    if (write_held(w, 1, &err) && w->w != NULL) {
        rocksdb_sstfilewriter_finish(w->w, &err);
    }
    if (err != NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "Writing the SST file %s failed: %s", w->path, err);
        free(err);
        return;
    }
    w->finished = 1;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarRocksSstFileWriter_disposeSstFileWriterHandle(JNIEnv *env, jobject self,
                                                                                                    jlong a) {
    sst_writer *w = SR_PTR(sst_writer, a);
    if (w == NULL) {
        return;
    }
    drop_held(w);
    free(w->recs);
    close_file(w);
    free(w->path);
    free(w);
}

/* ---------------------------------------------------------------- importFiles */

static int str_cmp(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static int ends_with(const char *s, const char *suffix) {
    size_t n = strlen(s), m = strlen(suffix);
    return n >= m && strcmp(s + n - m, suffix) == 0;
}

/*
 * Ingests the SST file at the path, or every .sst file of the directory at the path (in name order), into
 * the column family. The files are ingested one by one (the files of a batch may overlap each other's key
 * ranges), and moved (hard linked) into the store when they can be, so the caller may delete them after.
 */
JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeKVStore_importFiles(JNIEnv *env, jobject self, jlong db, jlong cf,
                                                                            jlong kernel, jstring path) {
    sr_cf *c = SR_PTR(sr_cf, cf);
    sr_kernel *k = db != 0 ? SR_PTR(sr_kernel, db) : SR_PTR(sr_kernel, kernel);
    if (c == NULL || c->handle == NULL || k == NULL || k->db == NULL) {
        sr_throw(env, "java/io/IOException", "The column family is not open");
        return;
    }
    if (path == NULL) {
        sr_throw(env, "java/lang/NullPointerException", "no path to import");
        return;
    }
    const char *jp = (*env)->GetStringUTFChars(env, path, NULL);
    if (jp == NULL) {
        return;
    }
    char *p = strdup(jp);
    (*env)->ReleaseStringUTFChars(env, path, jp);

    char **files = NULL;
    size_t n = 0, cap = 0;
    struct stat st;
    if (stat(p, &st) != 0) {
        sr_throw(env, "java/io/IOException", "Cannot import %s: %s", p, strerror(errno));
        free(p);
        return;
    }
    if (S_ISDIR(st.st_mode)) {
        DIR *d = opendir(p);
        if (d == NULL) {
            sr_throw(env, "java/io/IOException", "Cannot list %s: %s", p, strerror(errno));
            free(p);
            return;
        }
        struct dirent *e;
        while ((e = readdir(d)) != NULL) {
            if (!ends_with(e->d_name, ".sst")) {
                continue;
            }
            if (n == cap) {
                cap = cap ? 2 * cap : 16;
                files = realloc(files, cap * sizeof *files);
            }
            size_t len = strlen(p) + strlen(e->d_name) + 2;
            files[n] = malloc(len);
            snprintf(files[n], len, "%s/%s", p, e->d_name);
            n++;
        }
        closedir(d);
        qsort(files, n, sizeof *files, str_cmp);
    } else {
        files = malloc(sizeof *files);
        files[0] = strdup(p);
        n = 1;
    }

    rocksdb_ingestexternalfileoptions_t *o = rocksdb_ingestexternalfileoptions_create();
    rocksdb_ingestexternalfileoptions_set_move_files(o, 1);
    rocksdb_ingestexternalfileoptions_set_allow_global_seqno(o, 1);
    rocksdb_ingestexternalfileoptions_set_allow_blocking_flush(o, 1);
    for (size_t i = 0; i < n; i++) {
        char *err = NULL;
        const char *one[1] = { files[i] };
        rocksdb_ingest_external_file_cf(k->db, c->handle, one, 1, o, &err);
        if (err != NULL) {
            sr_throw(env, "java/io/IOException", "Importing %s into %s failed: %s", files[i], c->name, err);
            free(err);
            break;
        }
    }
    rocksdb_ingestexternalfileoptions_destroy(o);
    for (size_t i = 0; i < n; i++) {
        free(files[i]);
    }
    free(files);
    free(p);
}
