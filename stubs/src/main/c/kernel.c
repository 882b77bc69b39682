/*
 * Part of the stand-in for the native storage library Starrocks (see starrocks.h): the kernel.
 * Covers NativeStorageKernel (its options, open, the handles it hands out, statistics, logging, the
 * native processes, dispose), NativeColumnFamily.getName and StarrocksUtils. The databases and the
 * transaction store are in db.c, backups and checkpoints in backup.c.
 */
#include "core.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#ifndef SR_LIB_VERSION
#define SR_LIB_VERSION "12.0.0" /* the project's version (pom.xml) */
#endif

/* ---------------------------------------------------------------- small helpers */

int64_t core_now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

char *core_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        return NULL;
    }
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

int core_mkdirs(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            if (mkdir(buf, 0755) != 0 && errno != EEXIST) {
                return -1;
            }
            *p = '/';
        }
    }
    if (mkdir(buf, 0755) != 0 && errno != EEXIST) {
        return -1;
    }
    return 0;
}

uint64_t core_property(sr_kernel *k, sr_cf *cf, const char *property) {
    uint64_t v = 0;
    if (cf == NULL || cf->handle == NULL) {
        return 0;
    }
    if (rocksdb_property_int_cf(k->db, cf->handle, property, &v) != 0) {
        return 0;
    }
    return v;
}

/* ---------------------------------------------------------------- logging (setupLogging) */

static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_log_config;   /* the configuration as given */
static char *g_log_file;     /* where to log, NULL for stderr */
static int g_log_level = 2;  /* 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal */
static FILE *g_log_out;

static const char *const LEVEL_NAMES[] = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

static int parse_level(const char *v) {
    while (*v == ' ' || *v == '\t' || *v == '"') v++;
    if (*v >= '0' && *v <= '9') {
        return atoi(v);
    }
    for (int i = 0; i < 6; i++) {
        if (strncasecmp(v, LEVEL_NAMES[i], strlen(LEVEL_NAMES[i])) == 0) {
            return i;
        }
    }
    if (strncasecmp(v, "NOTICE", 6) == 0) return 2;
    if (strncasecmp(v, "WARNING", 7) == 0) return 3;
    if (strncasecmp(v, "CRIT", 4) == 0) return 5;
    return 2;
}

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t' || *s == '"' || *s == '\'') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '"' || e[-1] == '\'')) *--e = 0;
    return s;
}

/* Reads "key = value" lines: a key naming a file, path or location gives the log file, a key naming a
 * level or priority the level. Anything else (sections, comments) is kept but not used. */
static void logging_configure(const char *config) {
    pthread_mutex_lock(&g_log_lock);
    free(g_log_config);
    g_log_config = config ? strdup(config) : NULL;
    free(g_log_file);
    g_log_file = NULL;
    if (g_log_out != NULL && g_log_out != stderr) {
        fclose(g_log_out);
    }
    g_log_out = NULL;
    if (config != NULL) {
        char *copy = strdup(config);
        char *save = NULL;
        for (char *line = strtok_r(copy, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
            char *l = trim(line);
            if (*l == '#' || *l == ';' || *l == '[' || *l == 0) {
                continue;
            }
            char *eq = strchr(l, '=');
            if (eq == NULL) {
                continue;
            }
            *eq = 0;
            char *key = trim(l), *value = trim(eq + 1);
            for (char *p = key; *p; p++) *p = (char) (*p | 0x20);
            if (strstr(key, "level") || strstr(key, "priority")) {
                g_log_level = parse_level(value);
            }
            else if ((strstr(key, "file") || strstr(key, "path") || strstr(key, "location")) && *value) {
                free(g_log_file);
                g_log_file = strdup(value);
            }
        }
        free(copy);
    }
    if (g_log_file != NULL) {
        char dir[4096];
        snprintf(dir, sizeof dir, "%s", g_log_file);
        char *slash = strrchr(dir, '/');
        if (slash != NULL && slash != dir) {
            *slash = 0;
            core_mkdirs(dir);
        }
        g_log_out = fopen(g_log_file, "a");
    }
    if (g_log_out == NULL) {
        g_log_out = stderr;
    }
    pthread_mutex_unlock(&g_log_lock);
}

void sr_log(int level, const char *fmt, ...) {
    if (level < g_log_level) {
        return;
    }
    char msg[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    time_t now = time(NULL);
    struct tm tm;
    gmtime_r(&now, &tm);
    char ts[32];
    strftime(ts, sizeof ts, "%Y-%m-%dT%H:%M:%SZ", &tm);
    pthread_mutex_lock(&g_log_lock);
    FILE *out = g_log_out ? g_log_out : stderr;
    fprintf(out, "%s %-5s starrocks: %s\n", ts, LEVEL_NAMES[level < 0 ? 0 : level > 5 ? 5 : level], msg);
    fflush(out);
    pthread_mutex_unlock(&g_log_lock);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_setupLogging(JNIEnv *env, jclass cls, jstring config) {
    char *c = core_jstring(env, config);
    logging_configure(c);
    sr_log(1, "logging set up (%s)", g_log_file ? g_log_file : "stderr");
    free(c);
}

/* ---------------------------------------------------------------- kernel options */

static const float DEFAULT_WEIGHTS[SR_WEIGHTS] = {0.30f, 0.40f, 0.15f, 0.05f, 0.05f, 0.05f};

#define OPTS(a) SR_PTR(sr_settings, a)

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_newNativeOptions(JNIEnv *env, jclass cls, jstring dir) {
    sr_settings *s = calloc(1, sizeof *s);
    s->data_dir = core_jstring(env, dir);
    s->memory_budget = 256LL << 20;
    s->memory_mode = 1;
    for (int m = 0; m < SR_MODES; m++) {
        memcpy(s->weights[m], DEFAULT_WEIGHTS, sizeof DEFAULT_WEIGHTS);
    }
    s->bloom_bits = 10;
    long cpus = sysconf(_SC_NPROCESSORS_ONLN);
    s->parallelism = cpus > 0 ? (int) cpus : 2;
    s->num_levels = 7;
    s->block_size = 4096;
    s->wal_flush_seconds = 0;
    s->info_log_level = 1;
    s->info_log_keep = 1000;
    s->info_log_stats_dump_sec = 600;
    s->hard_links = 1;
    s->cp_intervals_keep = 1;
    return SR_ADDR(s);
}

static void settings_free_fields(sr_settings *s) {
    free(s->data_dir);
    free(s->server_key_file);
    free(s->server_pass_phrase);
    for (int i = 0; i < s->num_protected * 2; i++) {
        free(s->protected_names[i]);
    }
    free(s->protected_names);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_dispose_1options(JNIEnv *env, jclass cls, jlong a) {
    sr_settings *s = OPTS(a);
    if (s == NULL) return;
    settings_free_fields(s);
    free(s);
}

#define SETTER(name, jtype, field) \
    JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_##name(JNIEnv *env, jclass cls, jlong a, jtype v) { \
        OPTS(a)->field = v; \
    }

SETTER(setMemoryBudgetInternal, jlong, memory_budget)
SETTER(setBloomBitsPerKeyInternel, jint, bloom_bits)
SETTER(setCleanDuplicateDatabasesInternal, jboolean, clean_duplicates)
SETTER(setEncodeCommitInLineageInternal, jboolean, encode_commit_in_lineage)
SETTER(setParallelismInternal, jint, parallelism)
SETTER(setGatherRocksNativeStatisticsInternal, jboolean, gather_statistics)
SETTER(setNumCfLevelsInternal, jint, num_levels)
SETTER(setBlockSizeInternal, jlong, block_size)
SETTER(setBlockCacheStrictCapacityInternal, jboolean, strict_capacity[SR_CLASS_DATA])
SETTER(setCacheIndexBlocksInternal, jboolean, cache_index_blocks[SR_CLASS_DATA])
SETTER(setDictionaryBlockCacheStrictCapacityInternal, jboolean, strict_capacity[SR_CLASS_DICT])
SETTER(setDictionaryWriteBufferSizeInternal, jlong, dict_write_buffer)
SETTER(setCacheDictionaryIndexBlocksInternal, jboolean, cache_index_blocks[SR_CLASS_DICT])
SETTER(setTxnBlockCacheStrictCapacityInternal, jboolean, strict_capacity[SR_CLASS_TXN])
SETTER(setTxnWriteBufferSizeInternal, jlong, txn_write_buffer)
SETTER(setCacheTxnIndexBlocksInternal, jboolean, cache_index_blocks[SR_CLASS_TXN])
SETTER(setMaxWalSizeInternal, jlong, max_wal_size)
SETTER(setWalFlushSecondsInternal, jint, wal_flush_seconds)
SETTER(setWalRecoverySkipCorruptedInternal, jboolean, wal_skip_corrupted)
SETTER(setErrorInjectionEnabledInternal, jboolean, error_injection)
SETTER(setSystemDBRestoreEnabledInternal, jboolean, system_db_restore)
SETTER(setInitialMatTimestampInternal, jlong, initial_mat_ts)
SETTER(setInfoLogLevelInternal, jint, info_log_level)
SETTER(setInfoLogMaxSizeInternal, jlong, info_log_max_size)
SETTER(setInfoLogKeepNumInternal, jint, info_log_keep)
SETTER(setInfoLogStatsDumpSecInternal, jlong, info_log_stats_dump_sec)
SETTER(setStarrocksEnableSnmpInternal, jboolean, enable_snmp)
SETTER(setEnvOptionsMmapReadsInternal, jboolean, mmap_reads)
SETTER(setEnvOptionsMmapWritesInternal, jboolean, mmap_writes)
SETTER(setEnvOptionsDirectReadsInternal, jboolean, direct_reads)
SETTER(setEnvOptionsDirectWritesInternal, jboolean, direct_writes)
SETTER(setEnvOptionsHardLinksInternal, jboolean, hard_links)
SETTER(setCheckpointSystemIntervalMinutesInternal, jint, cp_interval_minutes)
SETTER(setCheckpointSystemIntervalsKeepInternal, jint, cp_intervals_keep)
SETTER(setCheckpointSystemDaysKeepInternal, jint, cp_days_keep)
SETTER(setCheckpointSystemWeeksKeepInternal, jint, cp_weeks_keep)

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_setMemoryModeInternal(JNIEnv *env, jclass cls, jlong a, jint mode) {
    if (mode < 1 || mode >= SR_MODES) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Unknown memory mode %d", (int) mode);
        return;
    }
    OPTS(a)->memory_mode = mode;
}

static void set_weight(JNIEnv *env, jlong a, jint mode, int component, jfloat v) {
    if (mode < 1 || mode >= SR_MODES) {
        sr_throw(env, "java/lang/IllegalArgumentException", "Unknown memory mode %d", (int) mode);
        return;
    }
    OPTS(a)->weights[mode][component] = v;
}

#define WEIGHT(name, component) \
    JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_##name(JNIEnv *env, jclass cls, jlong a, jint mode, jfloat v) { \
        set_weight(env, a, mode, component, v); \
    }

WEIGHT(setMemoryMemtableWeightsInternal, SR_W_MEMTABLE)
WEIGHT(setMemoryBlockCacheWeightsInternal, SR_W_BLOCK_CACHE)
WEIGHT(setMemoryDictBlockCacheWeightsInternal, SR_W_DICT_CACHE)
WEIGHT(setMemoryTxnBlockCacheWeightsInternal, SR_W_TXN_CACHE)
WEIGHT(setMemoryBufferPoolWeightInternal, SR_W_BUFFER_POOL)
WEIGHT(setMemoryUntrackedMemoryWeightInternal, SR_W_UNTRACKED)

static void set_string(JNIEnv *env, char **field, jstring v) {
    free(*field);
    *field = core_jstring(env, v);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_setServerKeyFilenameInternal(JNIEnv *env, jclass cls, jlong a, jstring v) {
    set_string(env, &OPTS(a)->server_key_file, v);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_setServerPassPhraseInternal(JNIEnv *env, jclass cls, jlong a, jstring v) {
    set_string(env, &OPTS(a)->server_pass_phrase, v);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_setProtectedFilenameInternal(JNIEnv *env, jclass cls, jlong a, jstring prop, jstring file) {
    sr_settings *s = OPTS(a);
    char *p = core_jstring(env, prop);
    for (int i = 0; i < s->num_protected; i++) {
        if (p != NULL && s->protected_names[2 * i] != NULL && strcmp(s->protected_names[2 * i], p) == 0) {
            free(p);
            set_string(env, &s->protected_names[2 * i + 1], file);
            return;
        }
    }
    s->protected_names = realloc(s->protected_names, sizeof(char *) * 2 * (s->num_protected + 1));
    s->protected_names[2 * s->num_protected] = p;
    s->protected_names[2 * s->num_protected + 1] = core_jstring(env, file);
    s->num_protected++;
}

static void settings_copy(sr_settings *dst, const sr_settings *src) {
    *dst = *src;
    dst->data_dir = src->data_dir ? strdup(src->data_dir) : NULL;
    dst->server_key_file = src->server_key_file ? strdup(src->server_key_file) : NULL;
    dst->server_pass_phrase = src->server_pass_phrase ? strdup(src->server_pass_phrase) : NULL;
    dst->protected_names = NULL;
    if (src->num_protected > 0) {
        dst->protected_names = malloc(sizeof(char *) * 2 * src->num_protected);
        for (int i = 0; i < 2 * src->num_protected; i++) {
            dst->protected_names[i] = src->protected_names[i] ? strdup(src->protected_names[i]) : NULL;
        }
    }
}

/* ---------------------------------------------------------------- RocksDB options from the settings */

int core_class_of(const char *name) {
    if (strcmp(name, "txns") == 0) {
        return SR_CLASS_TXN;
    }
    const char *dot = strchr(name, '.');
    if (name[0] == 'd' && dot != NULL && (strncmp(dot + 1, "dictionary_", 11) == 0 || strncmp(dot + 1, "values_", 7) == 0)) {
        return SR_CLASS_DICT;
    }
    return SR_CLASS_DATA;
}

static size_t budget_part(const sr_settings *s, int component, size_t min) {
    int mode = s->memory_mode >= 1 && s->memory_mode < SR_MODES ? s->memory_mode : 1;
    double v = (double) s->memory_budget * s->weights[mode][component];
    return v < (double) min ? min : (size_t) v;
}

static void apply_db_settings(rocksdb_options_t *o, const sr_settings *s) {
    rocksdb_options_set_create_if_missing(o, 1);
    rocksdb_options_set_create_missing_column_families(o, 1);
    if (s->parallelism > 0) {
        rocksdb_options_increase_parallelism(o, s->parallelism);
        rocksdb_options_set_max_background_jobs(o, s->parallelism < 2 ? 2 : s->parallelism);
    }
    rocksdb_options_set_max_total_wal_size(o, (uint64_t) s->max_wal_size);
    rocksdb_options_set_wal_recovery_mode(o, s->wal_skip_corrupted ? 3 : 2);
    rocksdb_options_set_info_log_level(o, s->info_log_level);
    rocksdb_options_set_max_log_file_size(o, (size_t) s->info_log_max_size);
    if (s->info_log_keep > 0) {
        rocksdb_options_set_keep_log_file_num(o, (size_t) s->info_log_keep);
    }
    rocksdb_options_set_stats_dump_period_sec(o, (unsigned int) s->info_log_stats_dump_sec);
    rocksdb_options_set_allow_mmap_reads(o, (unsigned char) s->mmap_reads);
    rocksdb_options_set_allow_mmap_writes(o, (unsigned char) s->mmap_writes);
    rocksdb_options_set_use_direct_reads(o, (unsigned char) s->direct_reads);
    rocksdb_options_set_use_direct_io_for_flush_and_compaction(o, (unsigned char) s->direct_writes);
    /* the memtables of all column families share the memtable part of the memory budget */
    rocksdb_options_set_db_write_buffer_size(o, budget_part(s, SR_W_MEMTABLE, 8 << 20));
}

static void apply_cf_settings(sr_core *c, rocksdb_options_t *o, int cls, int compression) {
    const sr_settings *s = &c->s;
    rocksdb_options_set_block_based_table_factory(o, c->tables[cls]);
    if (s->num_levels > 0) {
        rocksdb_options_set_num_levels(o, s->num_levels);
    }
    size_t memtables = budget_part(s, SR_W_MEMTABLE, 8 << 20);
    size_t wb = memtables / 8;
    if (wb > (64 << 20)) wb = 64 << 20;
    if (wb < (1 << 20)) wb = 1 << 20;
    if (cls == SR_CLASS_DICT && s->dict_write_buffer > 0) wb = (size_t) s->dict_write_buffer;
    if (cls == SR_CLASS_TXN && s->txn_write_buffer > 0) wb = (size_t) s->txn_write_buffer;
    rocksdb_options_set_write_buffer_size(o, wb);
    rocksdb_options_set_compression(o, compression);
}

rocksdb_options_t *core_cf_options(sr_kernel *k, int cls, int compression) {
    if (compression < 0 || compression >= SR_COMPRESSIONS) {
        compression = SR_DEFAULT_COMPRESSION;
    }
    return core_of(k)->cf_options[cls][compression];
}

static void build_options(sr_kernel *k) {
    sr_core *c = core_of(k);
    const sr_settings *s = &c->s;
    static const int CACHE_PART[SR_CLASSES] = {SR_W_BLOCK_CACHE, SR_W_DICT_CACHE, SR_W_TXN_CACHE};
    for (int cls = 0; cls < SR_CLASSES; cls++) {
        size_t cap = budget_part(s, CACHE_PART[cls], 1 << 20);
        c->caches[cls] = s->strict_capacity[cls] ? rocksdb_cache_create_lru_with_strict_capacity_limit(cap) : rocksdb_cache_create_lru(cap);
        rocksdb_block_based_table_options_t *t = rocksdb_block_based_options_create();
        rocksdb_block_based_options_set_block_cache(t, c->caches[cls]);
        if (s->block_size > 0) {
            rocksdb_block_based_options_set_block_size(t, (size_t) s->block_size);
        }
        if (s->bloom_bits > 0) {
            rocksdb_block_based_options_set_filter_policy(t, rocksdb_filterpolicy_create_bloom(s->bloom_bits));
        }
        rocksdb_block_based_options_set_cache_index_and_filter_blocks(t, (unsigned char) s->cache_index_blocks[cls]);
        c->tables[cls] = t;
        for (int comp = 0; comp < SR_COMPRESSIONS; comp++) {
            rocksdb_options_t *o = rocksdb_options_create();
            apply_db_settings(o, s);
            apply_cf_settings(c, o, cls, comp);
            c->cf_options[cls][comp] = o;
        }
    }
    /* the DB's own options (also those of "default" and of sr_cf_create) */
    k->options = rocksdb_options_create();
    apply_db_settings(k->options, s);
    apply_cf_settings(c, k->options, SR_CLASS_DATA, SR_DEFAULT_COMPRESSION);
    if (s->gather_statistics) {
        rocksdb_options_enable_statistics(k->options);
    }
}

sr_cf *core_cf_open(sr_kernel *k, const char *name, int compression, char **err) {
    rocksdb_options_t *o = core_cf_options(k, core_class_of(name), compression);
    rocksdb_column_family_handle_t *h = rocksdb_create_column_family(k->db, o, name, err);
    if (*err != NULL) {
        return NULL;
    }
    sr_cf *cf = calloc(1, sizeof *cf);
    cf->kernel = k;
    cf->handle = h;
    cf->name = strdup(name);
    return cf;
}

/* ---------------------------------------------------------------- native processes */

sr_process *core_proc_begin(sr_kernel *k, const char *db, const char *description, int64_t estimated) {
    sr_core *c = core_of(k);
    sr_process *p = calloc(1, sizeof *p);
    p->db = strdup(db ? db : "");
    p->description = strdup(description ? description : "");
    p->start = core_now_ms();
    p->estimated = estimated;
    pthread_mutex_lock(&c->proc_lock);
    snprintf(p->id, sizeof p->id, "native-%lld", (long long) ++c->next_proc);
    p->next = c->procs;
    c->procs = p;
    pthread_mutex_unlock(&c->proc_lock);
    return p;
}

void core_proc_progress(sr_kernel *k, sr_process *p, int64_t done) {
    pthread_mutex_lock(&core_of(k)->proc_lock);
    p->done = done;
    pthread_mutex_unlock(&core_of(k)->proc_lock);
}

void core_proc_end(sr_kernel *k, sr_process *p) {
    sr_core *c = core_of(k);
    pthread_mutex_lock(&c->proc_lock);
    for (sr_process **pp = &c->procs; *pp; pp = &(*pp)->next) {
        if (*pp == p) {
            *pp = p->next;
            break;
        }
    }
    pthread_mutex_unlock(&c->proc_lock);
    free(p->db);
    free(p->description);
    free(p);
}

static jobject process_info(JNIEnv *env, sr_process *p) {
    jclass cls = (*env)->FindClass(env, "com/drasator/starrocks/NativeProcessInfo");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJJ)V");
    if (ctor == NULL) return NULL;
    jstring id = (*env)->NewStringUTF(env, p->id);
    jstring db = (*env)->NewStringUTF(env, p->db);
    jstring desc = (*env)->NewStringUTF(env, p->description);
    jobject o = (*env)->NewObject(env, cls, ctor, id, db, desc, (jlong) p->start, (jlong) p->done, (jlong) p->estimated);
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, db);
    (*env)->DeleteLocalRef(env, desc);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

JNIEXPORT jobjectArray JNICALL Java_com_drasator_starrocks_NativeStorageKernel_nativeProcesses(JNIEnv *env, jclass cls, jlong a) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    sr_core *c = core_of(k);
    jclass pc = (*env)->FindClass(env, "com/drasator/starrocks/NativeProcessInfo");
    if (pc == NULL) return NULL;
    pthread_mutex_lock(&c->proc_lock);
    int n = 0;
    for (sr_process *p = c->procs; p; p = p->next) n++;
    jobjectArray arr = (*env)->NewObjectArray(env, n, pc, NULL);
    int i = 0;
    for (sr_process *p = c->procs; p && arr != NULL; p = p->next) {
        jobject o = process_info(env, p);
        if (o == NULL) break;
        (*env)->SetObjectArrayElement(env, arr, i++, o);
        (*env)->DeleteLocalRef(env, o);
    }
    pthread_mutex_unlock(&c->proc_lock);
    return arr;
}

JNIEXPORT jobject JNICALL Java_com_drasator_starrocks_NativeStorageKernel_nativeProcess(JNIEnv *env, jclass cls, jlong a, jstring id) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    sr_core *c = core_of(k);
    char *want = core_jstring(env, id);
    jobject found = NULL;
    pthread_mutex_lock(&c->proc_lock);
    for (sr_process *p = c->procs; p && want; p = p->next) {
        if (strcmp(p->id, want) == 0) {
            found = process_info(env, p);
            break;
        }
    }
    pthread_mutex_unlock(&c->proc_lock);
    free(want);
    return found;
}

/* ---------------------------------------------------------------- background threads */

/* waits up to ms; returns 1 if the kernel is stopping */
static int bg_wait(sr_core *c, int64_t ms) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += ms / 1000;
    ts.tv_nsec += (ms % 1000) * 1000000L;
    if (ts.tv_nsec >= 1000000000L) {
        ts.tv_sec++;
        ts.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&c->bg_lock);
    while (!c->bg_stop) {
        if (pthread_cond_timedwait(&c->bg_cond, &c->bg_lock, &ts) == ETIMEDOUT) break;
    }
    int stop = c->bg_stop;
    pthread_mutex_unlock(&c->bg_lock);
    return stop;
}

/* flushes (and syncs) the write-ahead log every wal_flush_seconds */
static void *wal_flusher(void *arg) {
    sr_kernel *k = arg;
    sr_core *c = core_of(k);
    while (!bg_wait(c, (int64_t) c->s.wal_flush_seconds * 1000)) {
        char *err = NULL;
        rocksdb_flush_wal(k->db, 1, &err);
        if (err != NULL) {
            sr_log(3, "flushing the WAL failed: %s", err);
            free(err);
        }
    }
    return NULL;
}

/* checkpoints the system database every cp_interval_minutes and prunes the old ones */
static void *system_checkpointer(void *arg) {
    sr_kernel *k = arg;
    sr_core *c = core_of(k);
    while (!bg_wait(c, (int64_t) c->s.cp_interval_minutes * 60000)) {
        char *err = NULL;
        char *name = core_checkpoint_create(k, "system", "scheduled system checkpoint", NULL, &err);
        if (err != NULL) {
            sr_log(4, "the scheduled system checkpoint failed: %s", err);
            free(err);
        }
        else {
            sr_log(2, "system checkpoint %s created", name);
        }
        free(name);
        core_checkpoint_prune_system(k);
    }
    return NULL;
}

static void stop_background(sr_kernel *k) {
    sr_core *c = core_of(k);
    pthread_mutex_lock(&c->bg_lock);
    c->bg_stop = 1;
    pthread_cond_broadcast(&c->bg_cond);
    pthread_mutex_unlock(&c->bg_lock);
    if (c->wal_thread_on) {
        pthread_join(c->wal_thread, NULL);
        c->wal_thread_on = 0;
    }
    if (c->cp_thread_on) {
        pthread_join(c->cp_thread, NULL);
        c->cp_thread_on = 0;
    }
}

/* ---------------------------------------------------------------- open / dispose */

static void kernel_free(sr_kernel *k) {
    sr_core *c = core_of(k);
    if (c != NULL) {
        stop_background(k);
    }
    /* versions Java did not dispose (e.g. open failed half way) */
    while (k->num_databases > 0) {
        core_db_free(k->databases[0]);
    }
    free(k->databases);
    if (c != NULL) {
        core_records_free(k);
    }
    sr_cf_free(k->catalogue);
    sr_cf_free(k->txns);
    if (k->db != NULL) {
        rocksdb_close(k->db);
    }
    if (c != NULL) {
        for (int cls = 0; cls < SR_CLASSES; cls++) {
            for (int comp = 0; comp < SR_COMPRESSIONS; comp++) {
                if (c->cf_options[cls][comp]) rocksdb_options_destroy(c->cf_options[cls][comp]);
            }
            if (c->tables[cls]) rocksdb_block_based_options_destroy(c->tables[cls]);
            if (c->caches[cls]) rocksdb_cache_destroy(c->caches[cls]);
        }
        while (c->procs) {
            sr_process *p = c->procs;
            c->procs = p->next;
            free(p->db);
            free(p->description);
            free(p);
        }
        settings_free_fields(&c->s);
        pthread_mutex_destroy(&c->proc_lock);
        pthread_rwlock_destroy(&c->cache_lock);
        pthread_mutex_destroy(&c->bg_lock);
        pthread_cond_destroy(&c->bg_cond);
        free(c);
    }
    if (k->options) rocksdb_options_destroy(k->options);
    if (k->read_options) rocksdb_readoptions_destroy(k->read_options);
    if (k->write_options) rocksdb_writeoptions_destroy(k->write_options);
    free(k->data_dir);
    if (k->txn_cache != NULL) {
        /* the transaction table of common.c: its slots array and itself */
        struct { pthread_rwlock_t lock; sr_txn *slots; } *t = k->txn_cache;
        free(t->slots);
        free(k->txn_cache);
    }
    pthread_mutex_destroy(&k->lock);
    free(k);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_open(JNIEnv *env, jclass cls, jlong optionsAddress) {
    sr_settings *s = OPTS(optionsAddress);
    if (s == NULL || s->data_dir == NULL) {
        sr_throw(env, "java/io/IOException", "No data directory given");
        return 0;
    }
    if (core_mkdirs(s->data_dir) != 0) {
        sr_throw(env, "java/io/IOException", "Cannot create the data directory %s: %s", s->data_dir, strerror(errno));
        return 0;
    }
    sr_kernel *k = calloc(1, sizeof *k);
    sr_core *c = calloc(1, sizeof *c);
    pthread_mutex_init(&k->lock, NULL);
    pthread_mutex_init(&c->proc_lock, NULL);
    pthread_rwlock_init(&c->cache_lock, NULL);
    pthread_mutex_init(&c->bg_lock, NULL);
    pthread_cond_init(&c->bg_cond, NULL);
    k->settings = c;
    settings_copy(&c->s, s);
    k->data_dir = strdup(s->data_dir);
    c->txn_store.kernel = k;
    c->txn_store.open = 1;
    c->db_manager.kernel = k;
    c->db_manager.open = 1;
    build_options(k);
    k->read_options = rocksdb_readoptions_create();
    k->write_options = rocksdb_writeoptions_create();

    /* every column family there is, plus "default" and "txns" for a new store */
    char *err = NULL;
    size_t nlisted = 0;
    char **listed = rocksdb_list_column_families(k->options, k->data_dir, &nlisted, &err);
    if (err != NULL) {
        free(err); /* no store yet */
        err = NULL;
        listed = NULL;
        nlisted = 0;
    }
    int n = 0;
    char **names = calloc(nlisted + 2, sizeof(char *));
    names[n++] = strdup("default");
    names[n++] = strdup("txns");
    for (size_t i = 0; i < nlisted; i++) {
        if (strcmp(listed[i], "default") != 0 && strcmp(listed[i], "txns") != 0) {
            names[n++] = strdup(listed[i]);
        }
    }
    if (listed != NULL) {
        rocksdb_list_column_families_destroy(listed, nlisted);
    }
    const rocksdb_options_t **cf_opts = calloc(n, sizeof *cf_opts);
    for (int i = 0; i < n; i++) {
        cf_opts[i] = i == 0 ? k->options : core_cf_options(k, core_class_of(names[i]), SR_DEFAULT_COMPRESSION);
    }
    rocksdb_column_family_handle_t **handles = calloc(n, sizeof *handles);
    k->db = rocksdb_open_column_families(k->options, k->data_dir, n, (const char *const *) names, cf_opts, handles, &err);
    free(cf_opts);
    if (err != NULL) {
        sr_throw(env, "java/io/IOException", "Cannot open the store at %s: %s", k->data_dir, err);
        free(err);
        for (int i = 0; i < n; i++) free(names[i]);
        free(names);
        free(handles);
        k->db = NULL;
        kernel_free(k);
        return 0;
    }
    k->catalogue = calloc(1, sizeof(sr_cf));
    k->catalogue->kernel = k;
    k->catalogue->handle = handles[0];
    k->catalogue->name = strdup("default");
    k->txns = calloc(1, sizeof(sr_cf));
    k->txns->kernel = k;
    k->txns->handle = handles[1];
    k->txns->name = strdup("txns");
    handles[0] = handles[1] = NULL;

    sr_txn_load(k);
    int ok = core_catalogue_open(k, handles + 2, names + 2, n - 2, &err);
    for (int i = 2; i < n; i++) {
        if (handles[i] != NULL) rocksdb_column_family_handle_destroy(handles[i]); /* not taken by a version */
    }
    for (int i = 0; i < n; i++) free(names[i]);
    free(names);
    free(handles);
    if (!ok) {
        sr_throw(env, "java/io/IOException", "Cannot load the catalogue of %s: %s", k->data_dir, err ? err : "?");
        free(err);
        kernel_free(k);
        return 0;
    }

    if (c->s.wal_flush_seconds > 0 && pthread_create(&c->wal_thread, NULL, wal_flusher, k) == 0) {
        c->wal_thread_on = 1;
    }
    if (c->s.cp_interval_minutes > 0 && pthread_create(&c->cp_thread, NULL, system_checkpointer, k) == 0) {
        c->cp_thread_on = 1;
    }
    sr_log(2, "kernel opened at %s: %d database versions", k->data_dir, k->num_databases);
    return SR_ADDR(k);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_nativeDispose(JNIEnv *env, jclass cls, jlong a) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    if (k == NULL) return;
    sr_log(1, "kernel at %s disposed", k->data_dir);
    kernel_free(k);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_cancelAllBackgroundWork(JNIEnv *env, jclass cls, jlong a) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    stop_background(k);
    rocksdb_cancel_all_background_work(k->db, 1);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getRocksDbHandle(JNIEnv *env, jclass cls, jlong a) {
    return a; /* the kernel is the "RocksDB address" the stores are given */
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getTxnStorePointer(JNIEnv *env, jclass cls, jlong a) {
    return SR_ADDR(&core_of(SR_PTR(sr_kernel, a))->txn_store);
}

JNIEXPORT jlong JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getDatabaseManager(JNIEnv *env, jclass cls, jlong a) {
    return SR_ADDR(&core_of(SR_PTR(sr_kernel, a))->db_manager);
}

JNIEXPORT jlongArray JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getOpenDatabases(JNIEnv *env, jclass cls, jlong a) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    pthread_mutex_lock(&k->lock);
    int n = k->num_databases;
    jlong *addrs = calloc(n > 0 ? n : 1, sizeof(jlong));
    for (int i = 0; i < n; i++) {
        addrs[i] = SR_ADDR(k->databases[i]);
    }
    pthread_mutex_unlock(&k->lock);
    jlongArray arr = (*env)->NewLongArray(env, n);
    if (arr != NULL) {
        (*env)->SetLongArrayRegion(env, arr, 0, n, addrs);
    }
    free(addrs);
    return arr;
}

/* ---------------------------------------------------------------- kernel statistics */

typedef struct {
    int32_t strict;
    int32_t caches_index_blocks;
    int64_t v[16]; /* request, hit, miss, add, add failures, index hit, index miss, filter hit, filter miss,
                      data hit, data miss, bytes read, bytes written, usage, pinned usage, capacity */
} cache_stats;

/* a ticker's count from RocksDB's statistics dump ("rocksdb.block.cache.hit COUNT : 12") */
static int64_t ticker(const char *dump, const char *name) {
    if (dump == NULL) return 0;
    size_t len = strlen(name);
    for (const char *p = strstr(dump, name); p; p = strstr(p + 1, name)) {
        if ((p == dump || p[-1] == '\n') && strncmp(p + len, " COUNT : ", 9) == 0) {
            return strtoll(p + len + 9, NULL, 10);
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_NativeStorageKernel_getStatsInternal(JNIEnv *env, jclass cls, jlong a, jobject buffer) {
    sr_kernel *k = SR_PTR(sr_kernel, a);
    sr_core *c = core_of(k);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    size_t need = 8 + 8 + 4 * sizeof(cache_stats);
    if (out == NULL || cap < (jlong) need) {
        sr_throw(env, "java/lang/IllegalArgumentException", "The kernel statistics need a direct buffer of %zu bytes", need);
        return;
    }
    /* the open versions and the table readers' memory over every column family */
    int64_t num = 0, readers = 0;
    readers += (int64_t) core_property(k, k->catalogue, "rocksdb.estimate-table-readers-mem");
    readers += (int64_t) core_property(k, k->txns, "rocksdb.estimate-table-readers-mem");
    pthread_mutex_lock(&k->lock);
    num = k->num_databases;
    for (int i = 0; i < k->num_databases; i++) {
        sr_cf *cfs[SR_CF_COUNT + SR_TERNARY_ORDERS + 1];
        int n = core_db_cfs(k->databases[i], cfs, SR_CF_COUNT + SR_TERNARY_ORDERS + 1);
        for (int j = 0; j < n; j++) {
            readers += (int64_t) core_property(k, cfs[j], "rocksdb.estimate-table-readers-mem");
        }
    }
    pthread_mutex_unlock(&k->lock);
    memcpy(out, &num, 8);
    memcpy(out + 8, &readers, 8);

    cache_stats st[4];
    memset(st, 0, sizeof st);
    for (int cls_ = 0; cls_ < SR_CLASSES; cls_++) {
        cache_stats *s = &st[1 + cls_];
        s->strict = c->s.strict_capacity[cls_];
        s->caches_index_blocks = c->s.cache_index_blocks[cls_];
        s->v[13] = (int64_t) rocksdb_cache_get_usage(c->caches[cls_]);
        s->v[14] = (int64_t) rocksdb_cache_get_pinned_usage(c->caches[cls_]);
        s->v[15] = (int64_t) rocksdb_cache_get_capacity(c->caches[cls_]);
        st[0].v[13] += s->v[13];
        st[0].v[14] += s->v[14];
        st[0].v[15] += s->v[15];
        st[0].strict |= s->strict;
        st[0].caches_index_blocks |= s->caches_index_blocks;
    }
    /* the hit and miss counters are kept by RocksDB for the whole store (when statistics are gathered) */
    char *dump = c->s.gather_statistics ? rocksdb_options_statistics_get_string(k->options) : NULL;
    if (dump != NULL) {
        cache_stats *t = &st[0];
        t->v[1] = ticker(dump, "rocksdb.block.cache.hit");
        t->v[2] = ticker(dump, "rocksdb.block.cache.miss");
        t->v[0] = t->v[1] + t->v[2];
        t->v[3] = ticker(dump, "rocksdb.block.cache.add");
        t->v[4] = ticker(dump, "rocksdb.block.cache.add.failures");
        t->v[5] = ticker(dump, "rocksdb.block.cache.index.hit");
        t->v[6] = ticker(dump, "rocksdb.block.cache.index.miss");
        t->v[7] = ticker(dump, "rocksdb.block.cache.filter.hit");
        t->v[8] = ticker(dump, "rocksdb.block.cache.filter.miss");
        t->v[9] = ticker(dump, "rocksdb.block.cache.data.hit");
        t->v[10] = ticker(dump, "rocksdb.block.cache.data.miss");
        t->v[11] = ticker(dump, "rocksdb.block.cache.bytes.read");
        t->v[12] = ticker(dump, "rocksdb.block.cache.bytes.write");
        rocksdb_free(dump);
    }
    memcpy(out + 16, st, sizeof st);
}

/* ---------------------------------------------------------------- NativeColumnFamily */

JNIEXPORT jstring JNICALL Java_com_drasator_starrocks_NativeColumnFamily_getName(JNIEnv *env, jclass cls, jlong a) {
    sr_cf *cf = SR_PTR(sr_cf, a);
    if (cf == NULL || cf->name == NULL) {
        sr_throw(env, "java/lang/IllegalStateException", "No column family");
        return NULL;
    }
    return (*env)->NewStringUTF(env, cf->name);
}

/* ---------------------------------------------------------------- StarrocksUtils */

JNIEXPORT jstring JNICALL Java_com_drasator_starrocks_StarrocksUtils_getLibVersion(JNIEnv *env, jclass cls) {
    const char *v = getenv(SR_LIB_VERSION_ENV);
    return (*env)->NewStringUTF(env, v != NULL && *v ? v : SR_LIB_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_drasator_starrocks_StarrocksUtils_testStringToNative(JNIEnv *env, jclass cls, jstring s) {
    if (s == NULL) return NULL;
    /* through modified UTF-8 and back, as every string the library is given */
    char *c = core_jstring(env, s);
    jstring r = (*env)->NewStringUTF(env, c);
    free(c);
    return r;
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_testExceptionFromNative(JNIEnv *env, jclass cls, jint code, jstring msg) {
    char *m = core_jstring(env, msg);
    static const char *const CLASSES[] = {"com/drasator/starrocks/StarrocksException", "com/drasator/starrocks/ProgressException",
                                          "java/util/NoSuchElementException"};
    if (code >= 0 && code < 3) {
        sr_throw(env, CLASSES[code], "%s", m ? m : "");
    }
    else {
        sr_throw(env, "java/lang/IllegalArgumentException", "Unknown exception code %d: %s", (int) code, m ? m : "");
    }
    free(m);
}

JNIEXPORT void JNICALL Java_com_drasator_starrocks_StarrocksUtils_initTestEncryptionEnvironment(JNIEnv *env, jclass cls, jstring dir) {
    char *d = core_jstring(env, dir);
    if (d == NULL || core_mkdirs(d) != 0) {
        sr_throw(env, "java/io/UncheckedIOException", "Cannot create %s", d ? d : "(null)");
        free(d);
        return;
    }
    /* a server key for the tests: 32 random bytes, hex coded, made once */
    char path[4096];
    snprintf(path, sizeof path, "%s/server.key", d);
    if (access(path, F_OK) != 0) {
        unsigned char key[32];
        FILE *r = fopen("/dev/urandom", "rb");
        size_t got = r ? fread(key, 1, sizeof key, r) : 0;
        if (r) fclose(r);
        FILE *f = fopen(path, "w");
        if (f == NULL || got != sizeof key) {
            if (f) fclose(f);
            sr_throw(env, "java/io/UncheckedIOException", "Cannot write %s", path);
            free(d);
            return;
        }
        for (size_t i = 0; i < sizeof key; i++) fprintf(f, "%02x", key[i]);
        fputc('\n', f);
        fclose(f);
        chmod(path, 0600);
    }
    sr_log(1, "test encryption environment in %s", d);
    free(d);
}
