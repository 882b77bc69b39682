/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): backups and
 * checkpoints. Covers RocksBackUp (RocksDB's backup engine: backUp0, restore, restoreFromBackup) and
 * NativeStorageKernel.checkpointInternal (RocksDB checkpoints of the kernel, listed, created and
 * restored per database, and the scheduled checkpoints of the system database).
 *
 * Checkpoints stand in <home>/checkpoints/<database>/<name>/, <home> being the parent of the data
 * directory: "data" is the RocksDB checkpoint (hard links to the live files), "checkpoint.info" says
 * for which database, when, with which message and transaction id, and whether it was scheduled.
 * A full backup directory holds RocksDB's backup engine files and "home/", the top-level files of
 * the Drasator home (settings, licence...) backed up with it.
 */
#define _XOPEN_SOURCE 700
#include "core.h"

#include <dirent.h>
#include <errno.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* paths longer than PATH_MAX are cut, as the file system would refuse them anyway */
#pragma GCC diagnostic ignored "-Wformat-truncation"

/* ---------------------------------------------------------------- files */

static int rm_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    (void) st;
    (void) flag;
    (void) ftw;
    return remove(path);
}

static int rm_rf(const char *path) {
    return nftw(path, rm_entry, 16, FTW_DEPTH | FTW_PHYS);
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) return -1;
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buf[65536];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            rc = -1;
            break;
        }
    }
    fclose(in);
    if (fclose(out) != 0) rc = -1;
    return rc;
}

static int is_home_file(const char *dir, const char *name) {
    size_t n = strlen(name);
    if (name[0] == '.' || (n > 4 && (strcmp(name + n - 4, ".log") == 0 || strcmp(name + n - 4, ".pid") == 0))
        || (n > 5 && strcmp(name + n - 5, ".lock") == 0)) {
        return 0;
    }
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* ---------------------------------------------------------------- progress listener */

static int cancelled(JNIEnv *env, jobject listener) {
    if (listener == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, c, "isCancelled", "()Z");
    if (m == NULL) return 0;
    jboolean b = (*env)->CallBooleanMethod(env, listener, m);
    if ((*env)->ExceptionCheck(env)) return 1;
    if (b) sr_throw(env, "com/drasator/starrocks/ProgressException", "The backup was cancelled");
    return b;
}

static void progress(JNIEnv *env, jobject listener, int64_t units) {
    if (listener == NULL || units <= 0) return;
    jclass c = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, c, "onProgress", "(J)V");
    if (m != NULL) (*env)->CallVoidMethod(env, listener, m, (jlong) units);
}

/* ---------------------------------------------------------------- RocksBackUp */

JNIEXPORT jint JNICALL Java_com_drasator_starrocks_RocksBackUp_backUp0(JNIEnv *env, jclass cls, jlong a, jstring jhome, jstring jsource, jstring jtarget,
                                                                        jint keep, jobject listener) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    char *home = core_jstring(env, jhome), *source = core_jstring(env, jsource), *target = core_jstring(env, jtarget);
    jint id = 0;
    sr_process *p = NULL;
    rocksdb_backup_engine_t *be = NULL;
    char *err = NULL;
    if (target == NULL || core_mkdirs(target) != 0) {
        sr_throw(env, "com/drasator/starrocks/StarrocksException", "Cannot create the backup directory %s", target ? target : "(null)");
        goto done;
    }
    if (source != NULL && strcmp(source, k->data_dir) != 0) {
        sr_log(3, "backing up the kernel at %s (asked for %s)", k->data_dir, source);
    }
    if (cancelled(env, listener)) goto done;
    p = core_proc_begin(k, "", "Backing up all databases", 2);
    be = rocksdb_backup_engine_open(k->options, target, &err);
    if (err != NULL) goto fail;
    rocksdb_backup_engine_create_new_backup_flush(be, k->db, 1, &err);
    if (err != NULL) goto fail;
    const rocksdb_backup_engine_info_t *info = rocksdb_backup_engine_get_backup_info(be);
    int n = rocksdb_backup_engine_info_count(info);
    if (n > 0) {
        id = (jint) rocksdb_backup_engine_info_backup_id(info, n - 1);
        progress(env, listener, rocksdb_backup_engine_info_number_files(info, n - 1));
    }
    rocksdb_backup_engine_info_destroy(info);
    rocksdb_backup_engine_purge_old_backups(be, (uint32_t) (keep > 0 ? keep : 1), &err);
    if (err != NULL) goto fail;
    core_proc_progress(k, p, 1);
    /* the home's own files */
    if (home != NULL) {
        char dst[4096];
        snprintf(dst, sizeof dst, "%s/home", target);
        core_mkdirs(dst);
        DIR *d = opendir(home);
        struct dirent *e;
        int64_t copied = 0;
        while (d != NULL && (e = readdir(d)) != NULL) {
            if (!is_home_file(home, e->d_name)) continue;
            if (cancelled(env, listener)) break;
            char from[4096], to[4096];
            snprintf(from, sizeof from, "%s/%s", home, e->d_name);
            snprintf(to, sizeof to, "%s/%s", dst, e->d_name);
            if (copy_file(from, to) != 0) sr_log(3, "backing up %s failed", from);
            else copied++;
        }
        if (d != NULL) closedir(d);
        progress(env, listener, copied);
    }
    core_proc_progress(k, p, 2);
    sr_log(2, "backup %d of %s written to %s", (int) id, k->data_dir, target);
    goto done;
fail:
    sr_throw(env, "com/drasator/starrocks/StarrocksException", "Backup to %s failed: %s", target, err);
    free(err);
done:
    if (be != NULL) rocksdb_backup_engine_close(be);
    if (p != NULL) core_proc_end(k, p);
    free(home);
    free(source);
    free(target);
    return id;
}

/* restores backup id (0: the latest) into the data directory, and the home's files not there yet */
static void restore(JNIEnv *env, int id, jstring jbackup, jstring jhome, jstring jtarget) {
    char *backup = core_jstring(env, jbackup), *home = core_jstring(env, jhome), *target = core_jstring(env, jtarget);
    char *err = NULL;
    rocksdb_backup_engine_t *be = NULL;
    rocksdb_restore_options_t *ro = NULL;
    rocksdb_options_t *o = rocksdb_options_create();
    if (backup == NULL || home == NULL || target == NULL) {
        sr_throw(env, "java/lang/NullPointerException", "A directory is missing");
        goto done;
    }
    /* the data directory is the one inside the home ("<home>/data"), whichever order they come in */
    size_t hl = strlen(target);
    if (strncmp(home, target, hl) == 0 && home[hl] == '/') {
        char *t = home;
        home = target;
        target = t;
    }
    if (core_mkdirs(target) != 0) {
        sr_throw(env, "com/drasator/starrocks/StarrocksException", "Cannot create %s", target);
        goto done;
    }
    be = rocksdb_backup_engine_open(o, backup, &err);
    if (err != NULL) goto fail;
    ro = rocksdb_restore_options_create();
    if (id > 0) rocksdb_backup_engine_restore_db_from_backup(be, target, target, ro, (uint32_t) id, &err);
    else rocksdb_backup_engine_restore_db_from_latest_backup(be, target, target, ro, &err);
    if (err != NULL) goto fail;
    char src[4096];
    snprintf(src, sizeof src, "%s/home", backup);
    DIR *d = opendir(src);
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        if (!is_home_file(src, e->d_name)) continue;
        char from[4096], to[4096];
        snprintf(from, sizeof from, "%s/%s", src, e->d_name);
        snprintf(to, sizeof to, "%s/%s", home, e->d_name);
        if (access(to, F_OK) == 0) continue;
        if (copy_file(from, to) != 0) sr_log(3, "restoring %s failed", to);
    }
    if (d != NULL) closedir(d);
    sr_log(2, "backup %s restored into %s", backup, target);
    goto done;
fail:
    sr_throw(env, "com/drasator/starrocks/StarrocksException", "Restoring %s failed: %s", backup, err);
    free(err);
done:
    if (ro != NULL) rocksdb_restore_options_destroy(ro);
    if (be != NULL) rocksdb_backup_engine_close(be);
    rocksdb_options_destroy(o);
    free(backup);
    free(home);
    free(target);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_RocksBackUp_restore(JNIEnv *env, jclass cls, jstring backup, jstring home, jstring target) {
    restore(env, 0, backup, home, target);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_RocksBackUp_restoreFromBackup(JNIEnv *env, jclass cls, jint id, jstring backup, jstring home,
                                                                                  jstring target) {
    if (id <= 0) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Backup ids start at 1: %d", (int) id);
        return;
    }
    restore(env, id, backup, home, target);
}

/* ---------------------------------------------------------------- checkpoints */

static void checkpoints_dir(sr_kernel *k, const char *db, char *out, size_t n) {
    char parent[4096];
    snprintf(parent, sizeof parent, "%s", k->data_dir);
    size_t l = strlen(parent);
    while (l > 1 && parent[l - 1] == '/') parent[--l] = 0;
    char *slash = strrchr(parent, '/');
    if (slash == NULL) snprintf(parent, sizeof parent, ".");
    else if (slash == parent) parent[1] = 0;
    else *slash = 0;
    snprintf(out, n, "%s/checkpoints/%s", parent, db);
}

static char *checkpoint_create(sr_kernel *k, const char *db, const char *message, const char *txid, int scheduled, char **err) {
    char dir[4096], path[4096];
    checkpoints_dir(k, db, dir, sizeof dir);
    if (core_mkdirs(dir) != 0) {
        *err = strdup("cannot create the checkpoint directory");
        return NULL;
    }
    int64_t now = core_now_ms();
    time_t t = (time_t) (now / 1000);
    struct tm tm;
    gmtime_r(&t, &tm);
    char stamp[32];
    strftime(stamp, sizeof stamp, "%Y%m%d-%H%M%S", &tm);
    char *name = malloc(64);
    snprintf(name, 64, "%s-%03d", stamp, (int) (now % 1000));
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if (mkdir(path, 0755) != 0) {
        *err = strdup(strerror(errno));
        free(name);
        return NULL;
    }
    sr_process *p = core_proc_begin(k, db, "Creating a checkpoint", 1);
    rocksdb_checkpoint_t *cp = rocksdb_checkpoint_object_create(k->db, err);
    if (*err == NULL) {
        char data[4096];
        snprintf(data, sizeof data, "%s/data", path);
        rocksdb_checkpoint_create(cp, data, 0, err);
        rocksdb_checkpoint_object_destroy(cp);
    }
    core_proc_end(k, p);
    if (*err != NULL) {
        rm_rf(path);
        free(name);
        return NULL;
    }
    char info[4096];
    snprintf(info, sizeof info, "%s/checkpoint.info", path);
    FILE *f = fopen(info, "w");
    if (f != NULL) {
        fprintf(f, "database=%s\ncreated=%lld\nmessage=%s\ntxid=%s\nscheduled=%d\n", db, (long long) now, message ? message : "",
                txid ? txid : "", scheduled);
        fclose(f);
    }
    sr_log(2, "checkpoint %s of %s created", name, db);
    return name;
}

char *core_checkpoint_create(sr_kernel *k, const char *db, const char *message, const char *txid, char **err) {
    return checkpoint_create(k, db, message, txid, strcmp(message ? message : "", "scheduled system checkpoint") == 0, err);
}

static int cmp_str(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

/* the checkpoints of the database, oldest first (names are their UTC creation times) */
static char **checkpoint_list(sr_kernel *k, const char *db, int *count) {
    char dir[4096];
    checkpoints_dir(k, db, dir, sizeof dir);
    char **names = NULL;
    int n = 0, cap = 0;
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        char info[4096];
        snprintf(info, sizeof info, "%s/%s/checkpoint.info", dir, e->d_name);
        if (e->d_name[0] == '.' || access(info, R_OK) != 0) continue;
        if (n == cap) {
            cap = cap ? cap * 2 : 16;
            names = realloc(names, sizeof(char *) * cap);
        }
        names[n++] = strdup(e->d_name);
    }
    if (d != NULL) closedir(d);
    if (n > 1) qsort(names, n, sizeof(char *), cmp_str);
    *count = n;
    return names;
}

static int info_value(const char *path, const char *key, char *out, size_t n) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    char line[4096];
    size_t kl = strlen(key);
    int found = 0;
    while (fgets(line, sizeof line, f)) {
        if (strncmp(line, key, kl) == 0 && line[kl] == '=') {
            line[strcspn(line, "\n")] = 0;
            snprintf(out, n, "%s", line + kl + 1);
            found = 1;
            break;
        }
    }
    fclose(f);
    return found;
}

void core_checkpoint_prune_system(sr_kernel *k) {
    sr_settings *s = &core_of(k)->s;
    int n = 0;
    char **names = checkpoint_list(k, "system", &n);
    char dir[4096];
    checkpoints_dir(k, "system", dir, sizeof dir);
    int64_t now = core_now_ms();
    int kept_recent = 0;
    int64_t last_day = -1, last_week = -1;
    /* newest first: the last intervals, then the newest of each day and of each week within the bounds */
    for (int i = n - 1; i >= 0; i--) {
        char info[4096], v[64];
        snprintf(info, sizeof info, "%s/%s/checkpoint.info", dir, names[i]);
        if (!info_value(info, "scheduled", v, sizeof v) || strcmp(v, "1") != 0) continue;
        int64_t created = info_value(info, "created", v, sizeof v) ? strtoll(v, NULL, 10) : now;
        int64_t day = created / 86400000LL, week = created / (7 * 86400000LL);
        int keep = 0;
        if (kept_recent < s->cp_intervals_keep) {
            keep = 1;
            kept_recent++;
        }
        if (day != last_day && now / 86400000LL - day < s->cp_days_keep) {
            keep = 1;
        }
        if (week != last_week && now / (7 * 86400000LL) - week < s->cp_weeks_keep) {
            keep = 1;
        }
        last_day = day;
        last_week = week;
        if (!keep) {
            char path[4096];
            snprintf(path, sizeof path, "%s/%s", dir, names[i]);
            rm_rf(path);
            sr_log(1, "system checkpoint %s pruned", names[i]);
        }
    }
    for (int i = 0; i < n; i++) free(names[i]);
    free(names);
}

/* The value of key in Options.toString(): "{checkpoint.operation=create, checkpoint.create.message=x}";
 * a value runs to the next ", <key>=" or to the closing brace. */
static char *option(const char *opts, const char *key) {
    if (opts == NULL) return NULL;
    size_t kl = strlen(key);
    for (const char *p = strstr(opts, key); p; p = strstr(p + 1, key)) {
        if (p[kl] != '=' || !(p == opts || p[-1] == '{' || p[-1] == ' ')) continue;
        const char *v = p + kl + 1, *end = v + strlen(v);
        for (const char *q = strstr(v, ", "); q; q = strstr(q + 1, ", ")) {
            const char *w = q + 2;
            while (*w && (('a' <= (*w | 0x20) && (*w | 0x20) <= 'z') || (*w >= '0' && *w <= '9') || *w == '.' || *w == '_' || *w == '-')) w++;
            if (*w == '=' && w > q + 2) {
                end = q;
                break;
            }
        }
        if (end > v && end[-1] == '}' && end == v + strlen(v)) end--;
        size_t n = (size_t) (end - v);
        char *r = malloc(n + 1);
        memcpy(r, v, n);
        r[n] = 0;
        return r;
    }
    return NULL;
}

/* replaces the entries of the live column family with those of the checkpoint's */
static void copy_cf(sr_kernel *k, rocksdb_t *src, rocksdb_column_family_handle_t *from, sr_cf *to, char **err) {
    rocksdb_readoptions_t *ro = rocksdb_readoptions_create();
    rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(k->db, ro, to->handle);
    for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
        size_t kl;
        const char *key = rocksdb_iter_key(it, &kl);
        rocksdb_writebatch_delete_cf(batch, to->handle, key, kl);
    }
    rocksdb_iter_destroy(it);
    if (from != NULL) {
        it = rocksdb_create_iterator_cf(src, ro, from);
        for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
            size_t kl, vl;
            const char *key = rocksdb_iter_key(it, &kl);
            const char *v = rocksdb_iter_value(it, &vl);
            rocksdb_writebatch_put_cf(batch, to->handle, key, kl, v, vl);
            if (rocksdb_writebatch_count(batch) >= 100000) {
                rocksdb_write(k->db, k->write_options, batch, err);
                rocksdb_writebatch_clear(batch);
                if (*err != NULL) break;
            }
        }
        rocksdb_iter_destroy(it);
    }
    if (*err == NULL) rocksdb_write(k->db, k->write_options, batch, err);
    rocksdb_writebatch_destroy(batch);
    rocksdb_readoptions_destroy(ro);
}

static int handle_index(char **names, int n, const char *name) {
    for (int i = 0; i < n; i++) {
        if (strcmp(names[i], name) == 0) return i;
    }
    return -1;
}

static void checkpoint_restore(JNIEnv *env, sr_kernel *k, const char *db, const char *name, int txns, int naming) {
    char dir[4096], data[4096];
    checkpoints_dir(k, db, dir, sizeof dir);
    snprintf(data, sizeof data, "%s/%s/data", dir, name);
    char *err = NULL;
    size_t n = 0;
    rocksdb_options_t *o = rocksdb_options_create();
    char **names = rocksdb_list_column_families(o, data, &n, &err);
    if (err != NULL) {
        sr_throw(env, "java/lang/IllegalArgumentException", "No checkpoint %s of %s: %s", name, db, err);
        free(err);
        rocksdb_options_destroy(o);
        return;
    }
    const rocksdb_options_t **opts = calloc(n, sizeof *opts);
    for (size_t i = 0; i < n; i++) opts[i] = o;
    rocksdb_column_family_handle_t **handles = calloc(n, sizeof *handles);
    rocksdb_t *src = rocksdb_open_for_read_only_column_families(o, data, (int) n, (const char *const *) names, opts, handles, 0, &err);
    free(opts);
    if (err != NULL) {
        sr_throw(env, "com/drasator/starrocks/StarrocksException", "Cannot open checkpoint %s: %s", name, err);
        free(err);
        rocksdb_list_column_families_destroy(names, n);
        free(handles);
        rocksdb_options_destroy(o);
        return;
    }
    sr_process *p = core_proc_begin(k, db, "Restoring a checkpoint", 1);
    rocksdb_readoptions_t *ro = rocksdb_readoptions_create();
    /* the checkpoint's version of the database: its newest */
    int def = handle_index(names, (int) n, "default");
    sr_record *from = NULL;
    rocksdb_iterator_t *it = rocksdb_create_iterator_cf(src, ro, handles[def]);
    for (rocksdb_iter_seek(it, "db/", 3); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
        size_t kl, vl;
        const char *key = rocksdb_iter_key(it, &kl);
        if (kl < 3 || memcmp(key, "db/", 3) != 0) break;
        const char *v = rocksdb_iter_value(it, &vl);
        sr_record *r = core_record_decode((const unsigned char *) v, vl);
        if (r != NULL && strcmp(r->name, db) == 0 && (from == NULL || r->create_txn > from->create_txn)) {
            core_record_free(from);
            from = r;
        }
        else {
            core_record_free(r);
        }
    }
    rocksdb_iter_destroy(it);
    /* the live version: the newest open one */
    sr_database *to = NULL;
    pthread_mutex_lock(&k->lock);
    for (int i = 0; i < k->num_databases; i++) {
        sr_database *d = k->databases[i];
        if (strcmp(d->name, db) == 0 && (to == NULL || d->create_txn > to->create_txn)) to = d;
    }
    pthread_mutex_unlock(&k->lock);
    if (from == NULL || to == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "Database %s is not in %s", db, from == NULL ? "the checkpoint" : "the kernel");
    }
    else {
        char cf[256];
        long long vid = (long long) from->vid, txn = (long long) from->create_txn;
        pthread_mutex_lock(&to->lock);
        for (int i = 0; i < SR_CF_COUNT && err == NULL; i++) {
            if (to->cfs[i] == NULL) continue;
            snprintf(cf, sizeof cf, "d%lld.%s_%lld", vid, SR_CF_KINDS[i], txn);
            int h = handle_index(names, (int) n, cf);
            copy_cf(k, src, h < 0 ? NULL : handles[h], to->cfs[i], &err);
        }
        for (int i = 0; i < SR_TERNARY_ORDERS && err == NULL; i++) {
            if (to->ternary[i] == NULL || to->ternary[i]->cf == NULL) continue;
            snprintf(cf, sizeof cf, "d%lld.t%d_%lld", vid, i, txn);
            int h = handle_index(names, (int) n, cf);
            copy_cf(k, src, h < 0 ? NULL : handles[h], to->ternary[i]->cf, &err);
        }
        pthread_mutex_unlock(&to->lock);
    }
    /* the system database's restore may bring back the transaction records and the database names */
    int th = handle_index(names, (int) n, "txns");
    if (err == NULL && txns && th >= 0) {
        it = rocksdb_create_iterator_cf(src, ro, handles[th]);
        for (rocksdb_iter_seek_to_first(it); rocksdb_iter_valid(it) && err == NULL; rocksdb_iter_next(it)) {
            size_t vl;
            const char *v = rocksdb_iter_value(it, &vl);
            if (vl != sizeof(sr_txn)) continue;
            sr_txn t;
            memcpy(&t, v, sizeof t);
            sr_txn_put(k, &t, &err);
        }
        rocksdb_iter_destroy(it);
    }
    if (err == NULL && naming) {
        rocksdb_writebatch_t *batch = rocksdb_writebatch_create();
        it = rocksdb_create_iterator_cf(k->db, k->read_options, k->catalogue->handle);
        for (rocksdb_iter_seek(it, "name/", 5); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
            size_t kl;
            const char *key = rocksdb_iter_key(it, &kl);
            if (kl < 5 || memcmp(key, "name/", 5) != 0) break;
            rocksdb_writebatch_delete_cf(batch, k->catalogue->handle, key, kl);
        }
        rocksdb_iter_destroy(it);
        it = rocksdb_create_iterator_cf(src, ro, handles[def]);
        for (rocksdb_iter_seek(it, "name/", 5); rocksdb_iter_valid(it); rocksdb_iter_next(it)) {
            size_t kl;
            const char *key = rocksdb_iter_key(it, &kl);
            if (kl < 5 || memcmp(key, "name/", 5) != 0) break;
            rocksdb_writebatch_put_cf(batch, k->catalogue->handle, key, kl, "", 0);
        }
        rocksdb_iter_destroy(it);
        rocksdb_write(k->db, k->write_options, batch, &err);
        rocksdb_writebatch_destroy(batch);
    }
    core_proc_end(k, p);
    core_record_free(from);
    rocksdb_readoptions_destroy(ro);
    for (size_t i = 0; i < n; i++) rocksdb_column_family_handle_destroy(handles[i]);
    free(handles);
    rocksdb_close(src);
    rocksdb_list_column_families_destroy(names, n);
    rocksdb_options_destroy(o);
    if (err != NULL) {
        sr_throw(env, "com/drasator/starrocks/StarrocksException", "Restoring checkpoint %s of %s failed: %s", name, db, err);
        free(err);
    }
    else if (!(*env)->ExceptionCheck(env)) {
        sr_log(2, "checkpoint %s of %s restored", name, db);
    }
}

static jobjectArray strings(JNIEnv *env, char **v, int n) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (*env)->NewObjectArray(env, n, sc, NULL);
    for (int i = 0; i < n && arr != NULL; i++) {
        jstring s = (*env)->NewStringUTF(env, v[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_drasator_starrocks_NativeStorageKernel_checkpointInternal(JNIEnv *env, jclass cls, jlong a, jstring jdb,
                                                                                                    jstring jopts) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    char *db = core_jstring(env, jdb), *opts = core_jstring(env, jopts);
    char *op = option(opts, "checkpoint.operation");
    jobjectArray result = NULL;
    if (db == NULL || strchr(db, '/') != NULL) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Bad database name");
    }
    else if (op == NULL || strcmp(op, "list") == 0 || *op == 0) {
        int n = 0;
        char **names = checkpoint_list(k, db, &n);
        result = strings(env, names, n);
        for (int i = 0; i < n; i++) free(names[i]);
        free(names);
    }
    else if (strcmp(op, "create") == 0) {
        char *message = option(opts, "checkpoint.create.message"), *txid = option(opts, "checkpoint.txid");
        char *err = NULL;
        char *name = checkpoint_create(k, db, message, txid, 0, &err);
        if (name != NULL) {
            result = strings(env, &name, 1);
        }
        else {
            sr_throw(env, "com/drasator/starrocks/StarrocksException", "Cannot create a checkpoint of %s: %s", db, err ? err : "?");
        }
        free(err);
        free(name);
        free(message);
        free(txid);
    }
    else if (strcmp(op, "restore") == 0) {
        char *name = option(opts, "checkpoint.restore.checkpoint");
        char *txns = option(opts, "checkpoint.restore.transactions"), *naming = option(opts, "checkpoint.restore.naming");
        int restore_txns = txns != NULL && strcmp(txns, "true") == 0, restore_naming = naming != NULL && strcmp(naming, "true") == 0;
        if (name == NULL || *name == 0 || strchr(name, '/') != NULL) {
            sr_throw(env, "java/lang/IllegalArgumentException", "No checkpoint named to restore");
        }
        else if ((restore_txns || restore_naming) && strcmp(db, "system") != 0) {
            sr_throw(env, "java/lang/IllegalArgumentException", "Transactions and names are restored with the system database only");
        }
        else {
            checkpoint_restore(env, k, db, name, restore_txns, restore_naming);
            if (!(*env)->ExceptionCheck(env)) result = strings(env, &name, 1);
        }
        free(name);
        free(txns);
        free(naming);
    }
    else {
        sr_throw(env, "java/lang/IllegalArgumentException", "Unknown checkpoint operation %s", op);
    }
    free(op);
    free(db);
    free(opts);
    return result;
}
