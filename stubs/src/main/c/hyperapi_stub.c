/*
 * Stand-in for the Hyper engine's C library, which can't be had. It exports every function that
 * the Java HyperAPI classes declare, under the library name ExternalHyperAPISharedLibraryProvider
 * returns. The SQL work is handed to DuckDB's engine library (from org.duckdb:duckdb_jdbc), which
 * hyper_instance_create loads from the Hyper directory; OpenSSL calls go to the system's
 * OpenSSL 3. The contracts it keeps are those of ../shared/DESIGN.md.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/provider.h>

/* ---- The part of DuckDB's C API used here (its library ships no header) ---- */

typedef uint64_t idx_t;
typedef struct _duckdb_database { void *internal_ptr; } *duckdb_database;
typedef struct _duckdb_connection { void *internal_ptr; } *duckdb_connection;
typedef struct _duckdb_prepared_statement { void *internal_ptr; } *duckdb_prepared_statement;
typedef struct _duckdb_logical_type { void *internal_ptr; } *duckdb_logical_type;
typedef struct _duckdb_data_chunk { void *internal_ptr; } *duckdb_data_chunk;
typedef struct _duckdb_vector { void *internal_ptr; } *duckdb_vector;
typedef struct {
    idx_t deprecated_column_count, deprecated_row_count, deprecated_rows_changed;
    void *deprecated_columns;
    char *deprecated_error_message;
    void *internal_data;
} duckdb_result;
typedef struct { int32_t days; } duckdb_date;
typedef struct { int64_t micros; } duckdb_time;
typedef struct { int64_t micros; } duckdb_timestamp;
typedef struct { int32_t months; int32_t days; int64_t micros; } duckdb_interval;
typedef struct { uint64_t lower; int64_t upper; } duckdb_hugeint;
typedef struct { uint8_t width; uint8_t scale; duckdb_hugeint value; } duckdb_decimal;

enum { DDB_BOOLEAN = 1, DDB_TINYINT, DDB_SMALLINT, DDB_INTEGER, DDB_BIGINT, DDB_UTINYINT, DDB_USMALLINT,
       DDB_UINTEGER, DDB_UBIGINT, DDB_FLOAT, DDB_DOUBLE, DDB_TIMESTAMP, DDB_DATE, DDB_TIME, DDB_INTERVAL,
       DDB_HUGEINT, DDB_VARCHAR, DDB_BLOB, DDB_DECIMAL, DDB_TIMESTAMP_S, DDB_TIMESTAMP_MS, DDB_TIMESTAMP_NS,
       DDB_TIMESTAMP_TZ = 31, DDB_UHUGEINT = 32 };
enum { DDB_STATEMENT_SELECT = 1, DDB_STATEMENT_INSERT = 2, DDB_STATEMENT_UPDATE = 3, DDB_STATEMENT_DELETE = 5 };

#define DUCKDB_FUNCTIONS(X) \
    X(int, duckdb_open, (const char *, duckdb_database *)) \
    X(void, duckdb_close, (duckdb_database *)) \
    X(int, duckdb_connect, (duckdb_database, duckdb_connection *)) \
    X(void, duckdb_disconnect, (duckdb_connection *)) \
    X(void, duckdb_interrupt, (duckdb_connection)) \
    X(const char *, duckdb_library_version, (void)) \
    X(int, duckdb_query, (duckdb_connection, const char *, duckdb_result *)) \
    X(void, duckdb_destroy_result, (duckdb_result *)) \
    X(const char *, duckdb_result_error, (duckdb_result *)) \
    X(int, duckdb_result_error_type, (duckdb_result *)) \
    X(idx_t, duckdb_column_count, (duckdb_result *)) \
    X(idx_t, duckdb_row_count, (duckdb_result *)) \
    X(idx_t, duckdb_rows_changed, (duckdb_result *)) \
    X(int, duckdb_result_statement_type, (duckdb_result)) \
    X(const char *, duckdb_column_name, (duckdb_result *, idx_t)) \
    X(int, duckdb_column_type, (duckdb_result *, idx_t)) \
    X(duckdb_logical_type, duckdb_column_logical_type, (duckdb_result *, idx_t)) \
    X(char *, duckdb_logical_type_get_alias, (duckdb_logical_type)) \
    X(uint8_t, duckdb_decimal_width, (duckdb_logical_type)) \
    X(uint8_t, duckdb_decimal_scale, (duckdb_logical_type)) \
    X(void, duckdb_destroy_logical_type, (duckdb_logical_type *)) \
    X(bool, duckdb_value_is_null, (duckdb_result *, idx_t, idx_t)) \
    X(bool, duckdb_value_boolean, (duckdb_result *, idx_t, idx_t)) \
    X(char *, duckdb_value_varchar, (duckdb_result *, idx_t, idx_t)) \
    X(void, duckdb_free, (void *)) \
    X(duckdb_data_chunk, duckdb_fetch_chunk, (duckdb_result)) \
    X(idx_t, duckdb_data_chunk_get_size, (duckdb_data_chunk)) \
    X(duckdb_vector, duckdb_data_chunk_get_vector, (duckdb_data_chunk, idx_t)) \
    X(void *, duckdb_vector_get_data, (duckdb_vector)) \
    X(uint64_t *, duckdb_vector_get_validity, (duckdb_vector)) \
    X(void, duckdb_destroy_data_chunk, (duckdb_data_chunk *)) \
    X(int, duckdb_prepare, (duckdb_connection, const char *, duckdb_prepared_statement *)) \
    X(const char *, duckdb_prepare_error, (duckdb_prepared_statement)) \
    X(void, duckdb_destroy_prepare, (duckdb_prepared_statement *)) \
    X(int, duckdb_execute_prepared, (duckdb_prepared_statement, duckdb_result *)) \
    X(int, duckdb_bind_null, (duckdb_prepared_statement, idx_t)) \
    X(int, duckdb_bind_boolean, (duckdb_prepared_statement, idx_t, bool)) \
    X(int, duckdb_bind_int16, (duckdb_prepared_statement, idx_t, int16_t)) \
    X(int, duckdb_bind_int32, (duckdb_prepared_statement, idx_t, int32_t)) \
    X(int, duckdb_bind_int64, (duckdb_prepared_statement, idx_t, int64_t)) \
    X(int, duckdb_bind_uint32, (duckdb_prepared_statement, idx_t, uint32_t)) \
    X(int, duckdb_bind_float, (duckdb_prepared_statement, idx_t, float)) \
    X(int, duckdb_bind_double, (duckdb_prepared_statement, idx_t, double)) \
    X(int, duckdb_bind_decimal, (duckdb_prepared_statement, idx_t, duckdb_decimal)) \
    X(int, duckdb_bind_date, (duckdb_prepared_statement, idx_t, duckdb_date)) \
    X(int, duckdb_bind_time, (duckdb_prepared_statement, idx_t, duckdb_time)) \
    X(int, duckdb_bind_timestamp, (duckdb_prepared_statement, idx_t, duckdb_timestamp)) \
    X(int, duckdb_bind_timestamp_tz, (duckdb_prepared_statement, idx_t, duckdb_timestamp)) \
    X(int, duckdb_bind_interval, (duckdb_prepared_statement, idx_t, duckdb_interval)) \
    X(int, duckdb_bind_varchar_length, (duckdb_prepared_statement, idx_t, const char *, idx_t)) \
    X(int, duckdb_bind_blob, (duckdb_prepared_statement, idx_t, const void *, idx_t))

#define DECLARE_POINTER(ret, name, args) static ret (*name) args;
DUCKDB_FUNCTIONS(DECLARE_POINTER)

#if defined(__aarch64__)
#define ENGINE_LIBRARY "libduckdb_java.so_linux_arm64"
#else
#define ENGINE_LIBRARY "libduckdb_java.so_linux_amd64"
#endif

/* ---- Constants the Java side fixes: TypeTag values, SqlType OIDs, error fields ---- */

enum { TAG_UNSUPPORTED, TAG_BOOL, TAG_BIG_INT, TAG_SMALL_INT, TAG_INT, TAG_NUMERIC, TAG_DOUBLE, TAG_OID,
       TAG_BYTES, TAG_TEXT, TAG_VARCHAR, TAG_CHAR, TAG_JSON, TAG_DATE, TAG_INTERVAL, TAG_TIME, TAG_TIMESTAMP,
       TAG_TIMESTAMP_TZ, TAG_GEOGRAPHY, TAG_FLOAT };
static const int OID_OF_TAG[] = { 0, 16, 20, 21, 23, 1700, 701, 26, 17, 25, 1043, 1042, 114, 1082, 1186, 1083,
                                  1114, 1184, 5003, 700 };
enum { FIELD_CATEGORY, FIELD_CODE, FIELD_MESSAGE, FIELD_HINT, FIELD_SEVERITY, FIELD_SQL_STATE, FIELD_CAUSE,
       FIELD_CONTEXT_ID };
enum { VALUE_INT, VALUE_STRING, VALUE_POINTER };

#define JULIAN_DAY_OF_1970 2440588
#define MICROS_PER_DAY 86400000000LL
#define CHUNK_HEADER_SIZE 8
#define CHUNK_MAGIC 0x4b4e4843u /* marks a data chunk header that the Java side left untouched */

/* ---- Errors ---- */

typedef struct hyper_error {
    int category, code, severity, context_id;
    char *message, *hint, *sql_state;
    struct hyper_error *cause;
} hyper_error_t;

typedef struct {
    int discriminator;
    union { int integer; const char *string; void *pointer; } value;
} hyper_error_field_value;

hyper_error_t *hyper_error_create(int category) {
    hyper_error_t *e = calloc(1, sizeof *e);
    e->category = category;
    e->message = strdup("");
    e->hint = strdup("");
    e->sql_state = strdup("");
    return e;
}

void hyper_error_destroy(hyper_error_t *e) {
    if (!e) return;
    hyper_error_destroy(e->cause);
    free(e->message);
    free(e->hint);
    free(e->sql_state);
    free(e);
}

static hyper_error_t *make_error(int context_id, const char *sql_state, hyper_error_t *cause, const char *fmt, ...) {
    hyper_error_t *e = hyper_error_create(0);
    va_list args;
    va_start(args, fmt);
    free(e->message);
    if (vasprintf(&e->message, fmt, args) < 0) e->message = strdup("");
    va_end(args);
    free(e->sql_state);
    e->sql_state = strdup(sql_state);
    e->context_id = context_id;
    e->cause = cause;
    return e;
}
#define ERROR(sql_state, ...) make_error(__LINE__, sql_state, NULL, __VA_ARGS__)

static hyper_error_t *field_error(void) { return ERROR("22023", "unknown error field"); }

hyper_error_t *hyper_error_get_field(hyper_error_t *e, int key, hyper_error_field_value *out) {
    switch (key) {
        case FIELD_CATEGORY: out->discriminator = VALUE_INT; out->value.integer = e->category; break;
        case FIELD_CODE: out->discriminator = VALUE_INT; out->value.integer = e->code; break;
        case FIELD_SEVERITY: out->discriminator = VALUE_INT; out->value.integer = e->severity; break;
        case FIELD_CONTEXT_ID: out->discriminator = VALUE_INT; out->value.integer = e->context_id; break;
        case FIELD_MESSAGE: out->discriminator = VALUE_STRING; out->value.string = e->message; break;
        case FIELD_HINT: out->discriminator = VALUE_STRING; out->value.string = e->hint; break;
        case FIELD_SQL_STATE: out->discriminator = VALUE_STRING; out->value.string = e->sql_state; break;
        case FIELD_CAUSE: out->discriminator = VALUE_POINTER; out->value.pointer = e->cause; break;
        default: return field_error();
    }
    return NULL;
}

hyper_error_t *hyper_error_set_field(hyper_error_t *e, int key, hyper_error_field_value value) {
    char **text = key == FIELD_MESSAGE ? &e->message : key == FIELD_HINT ? &e->hint
                : key == FIELD_SQL_STATE ? &e->sql_state : NULL;
    if (text) {
        free(*text);
        *text = strdup(value.value.string ? value.value.string : "");
    } else if (key == FIELD_CAUSE) {
        hyper_error_destroy(e->cause);
        e->cause = value.value.pointer;
    } else if (key == FIELD_CATEGORY) e->category = value.value.integer;
    else if (key == FIELD_CODE) e->code = value.value.integer;
    else if (key == FIELD_SEVERITY) e->severity = value.value.integer;
    else if (key == FIELD_CONTEXT_ID) e->context_id = value.value.integer;
    else return field_error();
    return NULL;
}

/* SQLSTATE for the engine's error kinds (duckdb_error_type). */
static const char *sql_state_of(int kind) {
    switch (kind) {
        case 1: case 4: return "22003";   /* out of range, decimal */
        case 2: return "22P02";           /* conversion */
        case 5: case 8: return "42804";   /* type mismatch, invalid type */
        case 6: return "22012";           /* division by zero */
        case 10: return "25000";          /* transaction */
        case 11: return "0A000";          /* not implemented */
        case 13: return "42P01";          /* catalog */
        case 14: case 22: return "42601"; /* parser, syntax */
        case 18: return "23000";          /* constraint */
        case 24: return "42703";          /* binder */
        case 28: return "58030";          /* IO */
        case 29: return "57014";          /* interrupted */
        case 32: return "22023";          /* invalid input */
        case 33: return "53200";          /* out of memory */
        default: return "XX000";
    }
}

static hyper_error_t *engine_error(int context_id, duckdb_result *r) {
    const char *message = duckdb_result_error(r);
    return make_error(context_id, sql_state_of(duckdb_result_error_type(r)), NULL, "%s", message ? message : "");
}

/* ---- Growing strings and SQL quoting ---- */

typedef struct { char *s; size_t len, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_quoted(buf_t *b, const char *s, size_t n, char quote) {
    buf_add(b, &quote, 1);
    for (size_t i = 0; i < n; i++) {
        if (s[i] == quote) buf_add(b, &quote, 1);
        buf_add(b, s + i, 1);
    }
    buf_add(b, &quote, 1);
}

static const char *const KEYWORDS[] = {
    "all", "analyse", "analyze", "and", "anti", "any", "array", "as", "asc", "asof", "asymmetric", "at",
    "authorization", "binary", "both", "by", "case", "cast", "check", "collate", "collation", "column",
    "columns", "concurrently", "constraint", "create", "cross", "current_catalog", "current_date",
    "current_role", "current_schema", "current_time", "current_timestamp", "current_user", "default",
    "deferrable", "desc", "describe", "distinct", "do", "else", "end", "except", "false", "fetch", "for",
    "foreign", "freeze", "from", "full", "generated", "glob", "grant", "group", "having", "ilike", "in",
    "initially", "inner", "intersect", "into", "is", "isnull", "join", "lambda", "lateral", "leading", "left",
    "like", "limit", "localtime", "localtimestamp", "map", "natural", "not", "notnull", "null", "offset",
    "on", "only", "or", "order", "outer", "overlaps", "pivot", "pivot_longer", "pivot_wider", "placing",
    "positional", "primary", "qualify", "references", "returning", "right", "select", "semi", "session_user",
    "show", "similar", "some", "struct", "summarize", "symmetric", "table", "tablesample", "then", "to",
    "trailing", "true", "try_cast", "union", "unique", "unpack", "unpivot", "user", "using", "variadic",
    "verbose", "when", "where", "window", "with" };

/* A name stays as it is when it is lower-case ASCII letters, digits and underscores, starts with a
 * letter or underscore and is no keyword; any other name is double-quoted. */
static bool needs_quotes(const char *s, size_t n) {
    if (n == 0 || (s[0] >= '0' && s[0] <= '9')) return true;
    for (size_t i = 0; i < n; i++)
        if (!((s[i] >= 'a' && s[i] <= 'z') || (s[i] >= '0' && s[i] <= '9') || s[i] == '_')) return true;
    for (size_t i = 0; i < sizeof KEYWORDS / sizeof *KEYWORDS; i++)
        if (strlen(KEYWORDS[i]) == n && memcmp(KEYWORDS[i], s, n) == 0) return true;
    return false;
}

static void buf_ident_n(buf_t *b, const char *s, size_t n) {
    if (needs_quotes(s, n)) buf_quoted(b, s, n, '"');
    else buf_add(b, s, n);
}

static void buf_ident(buf_t *b, const char *s) { buf_ident_n(b, s, strlen(s)); }

static int copy_quoted(buf_t *b, char *dst, int dst_size) {
    int size = (int)b->len;
    if (dst && dst_size >= size) memcpy(dst, b->s, size);
    free(b->s);
    return size;
}

int hyper_quote_sql_identifier(char *dst, int dst_size, const char *ident, int ident_size) {
    buf_t b = {0};
    buf_ident_n(&b, ident, ident_size);
    return copy_quoted(&b, dst, dst_size);
}

int hyper_quote_sql_literal(char *dst, int dst_size, const char *literal, int literal_size) {
    buf_t b = {0};
    buf_quoted(&b, literal, literal_size, '\'');
    return copy_quoted(&b, dst, dst_size);
}

/* Appends the given parts of a qualified name, skipping absent ones. */
static void buf_qualified(buf_t *b, const char *db, const char *schema, const char *name) {
    const char *parts[] = { db, schema, name };
    bool first = true;
    for (int i = 0; i < 3; i++) {
        if (!parts[i]) continue;
        if (!first) buf_str(b, ".");
        buf_ident(b, parts[i]);
        first = false;
    }
}

/* ---- Type modifiers: precision and scale, or a maximum length ---- */

int hyper_encode_numeric_modifier(int precision, int scale) { return (precision << 16) | (scale & 0xffff); }
int hyper_encode_string_modifier(int max_length) { return max_length; }
int hyper_get_precision_from_modifier(int modifier) { return modifier >> 16; }
int hyper_get_scale_from_modifier(int modifier) { return modifier & 0xffff; }
int hyper_get_max_length_from_modifier(int modifier) { return modifier; }

/* ---- Parameters ---- */

typedef struct parameter { char *key, *value; struct parameter *next; } parameter_t;
typedef struct { parameter_t *first; } parameters_t;

void hyper_parameters_destroy(parameters_t *p) {
    if (!p) return;
    for (parameter_t *e = p->first, *next; e; e = next) {
        next = e->next;
        free(e->key);
        free(e->value);
        free(e);
    }
    free(p);
}

hyper_error_t *hyper_parameters_set(parameters_t *p, const char *key, const char *value) {
    if (!key || !value) return ERROR("22023", "a parameter needs a name and a value");
    parameter_t *e = p->first;
    while (e && strcmp(e->key, key) != 0) e = e->next;
    if (!e) {
        e = calloc(1, sizeof *e);
        e->key = strdup(key);
        e->next = p->first;
        p->first = e;
    } else {
        free(e->value);
    }
    e->value = strdup(value);
    return NULL;
}

static const char *parameter(parameters_t *p, const char *key) {
    for (parameter_t *e = p ? p->first : NULL; e; e = e->next)
        if (strcmp(e->key, key) == 0) return e->value;
    return NULL;
}

static parameters_t *copy_parameters(parameters_t *from) {
    parameters_t *p = calloc(1, sizeof *p);
    for (parameter_t *e = from ? from->first : NULL; e; e = e->next) hyper_parameters_set(p, e->key, e->value);
    return p;
}

hyper_error_t *hyper_create_instance_parameters(parameters_t **out, int with_defaults) {
    (void)with_defaults; /* the stand-in has no instance settings of its own */
    *out = calloc(1, sizeof **out);
    return NULL;
}

hyper_error_t *hyper_create_connection_parameters(parameters_t *instance_parameters, parameters_t **out) {
    *out = copy_parameters(instance_parameters);
    return NULL;
}

/* ---- Instances: the engine library loaded from a Hyper directory, found by endpoint ---- */

typedef struct instance {
    char endpoint[64];
    void *engine;
    int telemetry;
    parameters_t *parameters;
    struct instance *next;
} instance_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static instance_t *instances;
static unsigned long instance_count, name_count;
static bool engine_loaded;

hyper_error_t *hyper_instance_create(const char *hyper_path, int telemetry, parameters_t *parameters, instance_t **out) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", hyper_path ? hyper_path : "", ENGINE_LIBRARY);
    void *engine = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    if (!engine)
        return make_error(__LINE__, "58P01", make_error(__LINE__, "58P01", NULL, "%s", dlerror()),
                          "The Hyper process could not be started: no engine in the Hyper directory \"%s\"",
                          hyper_path ? hyper_path : "");
    pthread_mutex_lock(&lock);
    if (!engine_loaded) {
#define LOAD_POINTER(ret, name, args) name = (ret (*) args)dlsym(engine, #name);
        DUCKDB_FUNCTIONS(LOAD_POINTER)
        engine_loaded = true;
    }
    instance_t *instance = calloc(1, sizeof *instance);
    snprintf(instance->endpoint, sizeof instance->endpoint, "stand-in:%d:%lu", (int)getpid(), ++instance_count);
    instance->engine = engine;
    instance->telemetry = telemetry;
    instance->parameters = copy_parameters(parameters);
    instance->next = instances;
    instances = instance;
    pthread_mutex_unlock(&lock);
    *out = instance;
    return NULL;
}

const char *hyper_instance_get_endpoint_descriptor(instance_t *instance) { return instance->endpoint; }

void hyper_instance_close(instance_t *instance) {
    pthread_mutex_lock(&lock);
    for (instance_t **i = &instances; *i; i = &(*i)->next)
        if (*i == instance) { *i = instance->next; break; }
    pthread_mutex_unlock(&lock);
    hyper_parameters_destroy(instance->parameters);
    free(instance);
}

hyper_error_t *hyper_instance_shutdown(instance_t *instance, int timeout_in_ms) {
    (void)timeout_in_ms; /* nothing runs in the background that could outlast it */
    hyper_instance_close(instance);
    return NULL;
}

static bool is_running(const char *endpoint) {
    bool found = false;
    pthread_mutex_lock(&lock);
    for (instance_t *i = instances; i && endpoint && !found; i = i->next) found = strcmp(i->endpoint, endpoint) == 0;
    pthread_mutex_unlock(&lock);
    return found;
}

/* ---- Connections: each its own in-memory engine session ---- */

typedef struct {
    duckdb_database db;
    duckdb_connection con;
    volatile int busy;
} connection_t;

/* Runs SQL whose $n parameters are the given strings (NULL binds NULL). */
static hyper_error_t *run(connection_t *c, duckdb_result *res, const char *sql, int count, const char *const *values) {
    memset(res, 0, sizeof *res);
    int failed;
    c->busy = 1;
    if (count == 0) {
        failed = duckdb_query(c->con, sql, res);
    } else {
        duckdb_prepared_statement statement;
        if (duckdb_prepare(c->con, sql, &statement)) {
            hyper_error_t *e = ERROR("XX000", "%s", duckdb_prepare_error(statement));
            duckdb_destroy_prepare(&statement);
            c->busy = 0;
            return e;
        }
        for (int i = 0; i < count; i++) {
            if (values[i]) duckdb_bind_varchar_length(statement, i + 1, values[i], strlen(values[i]));
            else duckdb_bind_null(statement, i + 1);
        }
        failed = duckdb_execute_prepared(statement, res);
        duckdb_destroy_prepare(&statement);
    }
    c->busy = 0;
    if (!failed) return NULL;
    hyper_error_t *e = engine_error(__LINE__, res);
    duckdb_destroy_result(res);
    return e;
}

static hyper_error_t *run_sql(connection_t *c, const char *sql) {
    duckdb_result res;
    hyper_error_t *e = run(c, &res, sql, 0, NULL);
    if (!e) duckdb_destroy_result(&res);
    return e;
}

static hyper_error_t *run_buf(connection_t *c, buf_t *sql) {
    hyper_error_t *e = run_sql(c, sql->s);
    free(sql->s);
    *sql = (buf_t){0};
    return e;
}

/* The first value of a one-row query as a malloc'd string, or NULL. */
static char *first_value(connection_t *c, const char *sql, int count, const char *const *values) {
    duckdb_result res;
    hyper_error_t *e = run(c, &res, sql, count, values);
    if (e) { hyper_error_destroy(e); return NULL; }
    char *value = NULL;
    if (duckdb_row_count(&res) > 0 && !duckdb_value_is_null(&res, 0, 0)) {
        char *text = duckdb_value_varchar(&res, 0, 0);
        value = strdup(text);
        duckdb_free(text);
    }
    duckdb_destroy_result(&res);
    return value;
}

static bool file_exists(const char *path) { return access(path, F_OK) == 0; }

/* The file's name without folder and extension. */
static char *file_stem(const char *path) {
    const char *slash = strrchr(path, '/');
    char *stem = strdup(slash ? slash + 1 : path);
    char *dot = strrchr(stem, '.');
    if (dot && dot != stem) *dot = 0;
    return stem;
}

static void remove_database_file(const char *path) {
    char wal[4096];
    snprintf(wal, sizeof wal, "%s.wal", path);
    unlink(path);
    unlink(wal);
}

static hyper_error_t *attach(connection_t *c, const char *path, const char *alias) {
    buf_t sql = {0};
    buf_str(&sql, "ATTACH ");
    buf_quoted(&sql, path, strlen(path), '\'');
    buf_str(&sql, " AS ");
    buf_ident(&sql, alias);
    return run_buf(c, &sql);
}

/* Creates a database file with the schema public. */
static hyper_error_t *create_database_file(connection_t *c, const char *path) {
    char alias[64];
    pthread_mutex_lock(&lock);
    snprintf(alias, sizeof alias, "stand_in_create_%lu", ++name_count);
    pthread_mutex_unlock(&lock);
    hyper_error_t *e = attach(c, path, alias);
    if (e) return make_error(__LINE__, e->sql_state, e, "The database \"%s\" could not be created", path);
    buf_t sql = {0};
    buf_str(&sql, "CREATE SCHEMA ");
    buf_qualified(&sql, alias, "public", NULL);
    buf_str(&sql, "; DETACH ");
    buf_ident(&sql, alias);
    return run_buf(c, &sql);
}

static hyper_error_t *open_database(connection_t *c, const char *path, int create_mode) {
    enum { NONE, CREATE, CREATE_IF_NOT_EXISTS, CREATE_AND_REPLACE };
    bool exists = file_exists(path);
    if (create_mode == NONE && !exists)
        return ERROR("58P01", "The database \"%s\" does not exist", path);
    if (create_mode == CREATE && exists)
        return ERROR("42P04", "The database \"%s\" already exists", path);
    if (create_mode == CREATE_AND_REPLACE && exists) {
        remove_database_file(path);
        exists = false;
    }
    hyper_error_t *e = exists ? NULL : create_database_file(c, path);
    if (e) return e;
    char *alias = file_stem(path);
    e = attach(c, path, alias);
    if (e) {
        free(alias);
        return make_error(__LINE__, e->sql_state, e, "The database \"%s\" could not be attached", path);
    }
    buf_t sql = {0};
    buf_str(&sql, "USE ");
    buf_qualified(&sql, alias, "public", NULL);
    free(alias);
    return run_buf(c, &sql);
}

void hyper_disconnect(connection_t *c) {
    if (!c) return;
    duckdb_disconnect(&c->con);
    duckdb_close(&c->db);
    free(c);
}

hyper_error_t *hyper_connect(parameters_t *parameters, connection_t **out, int create_mode) {
    *out = NULL;
    const char *endpoint = parameter(parameters, "endpoint");
    if (!is_running(endpoint))
        return ERROR("08001", "No Hyper process is running at the endpoint \"%s\"", endpoint ? endpoint : "");
    connection_t *c = calloc(1, sizeof *c);
    if (duckdb_open(NULL, &c->db) || duckdb_connect(c->db, &c->con)) {
        duckdb_close(&c->db);
        free(c);
        return ERROR("08006", "The engine could not open a session");
    }
    hyper_error_t *e = run_sql(c, "SET TimeZone = 'UTC'");
    const char *dbname = parameter(parameters, "dbname");
    if (!e && dbname) e = open_database(c, dbname, create_mode);
    if (e) {
        hyper_disconnect(c);
        return e;
    }
    *out = c;
    return NULL;
}

int hyper_connection_status(connection_t *c) { return c ? 0 : 1; }

int hyper_connection_is_ready(connection_t *c) { return c && !c->busy; }

hyper_error_t *hyper_cancel(connection_t *c) {
    duckdb_interrupt(c->con);
    return NULL;
}

/* The engine library's version, e.g. "v1.5.5" gives 1.5. */
static void engine_version(int version[2]) {
    version[0] = version[1] = 0;
    sscanf(duckdb_library_version(), "v%d.%d", &version[0], &version[1]);
}

hyper_error_t *hyper_connection_get_hyper_service_version(connection_t *c, int *version) {
    (void)c;
    engine_version(version);
    return NULL;
}

hyper_error_t *hyper_query_supported_hyper_service_version_range(parameters_t *parameters, int **versions, int *count) {
    static int supported[2];
    const char *endpoint = parameter(parameters, "endpoint");
    if (!is_running(endpoint))
        return ERROR("08001", "No Hyper process is running at the endpoint \"%s\"", endpoint ? endpoint : "");
    engine_version(supported);
    *versions = supported;
    *count = 1;
    return NULL;
}

int hyper_connection_is_capability_active(connection_t *c, const char *capability) {
    const char *values[] = { capability };
    char *count = first_value(c, "SELECT count(*) FROM duckdb_extensions() WHERE extension_name = $1 AND loaded", 1, values);
    int active = count && strcmp(count, "0") != 0;
    free(count);
    return active;
}

/* ---- Table definitions ---- */

typedef struct {
    char *name, *collation;
    int tag, oid, modifier, nullable;
    int engine_type, precision; /* how a result column is read from the engine */
} column_t;

typedef struct {
    char *db, *schema, *table;
    int persistence;
    int count;
    column_t *columns;
} table_definition_t;

static char *dup_or_null(const char *s) { return s ? strdup(s) : NULL; }

table_definition_t *hyper_create_table_definition(const char *db, const char *schema, const char *table, int persistence, int uses_default_collation) {
    (void)uses_default_collation; /* columns carry their own collation */
    table_definition_t *td = calloc(1, sizeof *td);
    td->db = dup_or_null(db);
    td->schema = dup_or_null(schema);
    td->table = dup_or_null(table);
    td->persistence = persistence;
    return td;
}

void hyper_destroy_table_definition(table_definition_t *td) {
    if (!td) return;
    for (int i = 0; i < td->count; i++) {
        free(td->columns[i].name);
        free(td->columns[i].collation);
    }
    free(td->columns);
    free(td->db);
    free(td->schema);
    free(td->table);
    free(td);
}

static column_t *add_column(table_definition_t *td, const char *name, int tag, int modifier, const char *collation, int nullable) {
    td->columns = realloc(td->columns, (td->count + 1) * sizeof *td->columns);
    column_t *column = &td->columns[td->count++];
    memset(column, 0, sizeof *column);
    column->name = strdup(name);
    column->collation = strdup(collation ? collation : "");
    column->tag = tag;
    column->oid = tag == TAG_CHAR && modifier == 1 ? 18 : OID_OF_TAG[tag];
    column->modifier = modifier;
    column->nullable = nullable;
    return column;
}

static table_definition_t *copy_table_definition(table_definition_t *from) {
    table_definition_t *td = hyper_create_table_definition(from->db, from->schema, from->table, from->persistence, 0);
    for (int i = 0; i < from->count; i++) {
        column_t *c = &from->columns[i];
        add_column(td, c->name, c->tag, c->modifier, c->collation, c->nullable);
    }
    return td;
}

hyper_error_t *hyper_table_definition_add_column(table_definition_t *td, const char *name, int tag, int modifier, const char *collation, int nullable) {
    if (tag <= TAG_UNSUPPORTED || tag > TAG_FLOAT) return ERROR("0A000", "The type tag %d is not supported", tag);
    add_column(td, name, tag, modifier, collation, nullable);
    return NULL;
}

const char *hyper_table_definition_database_name(table_definition_t *td) { return td->db; }
const char *hyper_table_definition_schema_name(table_definition_t *td) { return td->schema; }
const char *hyper_table_definition_table_name(table_definition_t *td) { return td->table; }
int hyper_table_definition_table_persistence(table_definition_t *td) { return td->persistence; }
int hyper_table_definition_column_count(table_definition_t *td) { return td->count; }
const char *hyper_table_definition_column_name(table_definition_t *td, int i) { return td->columns[i].name; }
const char *hyper_table_definition_column_collation(table_definition_t *td, int i) { return td->columns[i].collation; }
int hyper_table_definition_column_type_tag(table_definition_t *td, int i) { return td->columns[i].tag; }
int hyper_table_definition_column_type_oid(table_definition_t *td, int i) { return td->columns[i].oid; }
int hyper_table_definition_column_type_modifier(table_definition_t *td, int i) { return td->columns[i].modifier; }
int hyper_table_definition_column_is_nullable(table_definition_t *td, int i) { return td->columns[i].nullable; }

int hyper_table_definition_column_index(table_definition_t *td, const char *name) {
    for (int i = 0; i < td->count; i++)
        if (strcmp(td->columns[i].name, name) == 0) return i;
    return -1;
}

/* The engine's type for a column of the given tag and modifier. */
static void buf_type(buf_t *b, int tag, int modifier) {
    static const char *const NAMES[] = { "", "BOOLEAN", "BIGINT", "SMALLINT", "INTEGER", "DECIMAL", "DOUBLE",
        "UINTEGER", "BLOB", "VARCHAR", "VARCHAR", "CHAR", "JSON", "DATE", "INTERVAL", "TIME", "TIMESTAMP",
        "TIMESTAMPTZ", "BLOB", "REAL" };
    char size[32] = "";
    if (tag == TAG_NUMERIC)
        snprintf(size, sizeof size, "(%d,%d)", hyper_get_precision_from_modifier(modifier), hyper_get_scale_from_modifier(modifier));
    else if ((tag == TAG_VARCHAR || tag == TAG_CHAR) && modifier >= 0)
        snprintf(size, sizeof size, "(%d)", hyper_get_max_length_from_modifier(modifier));
    buf_str(b, NAMES[tag]);
    buf_str(b, size);
}

/* Column list "name type [COLLATE c] [NOT NULL], ..." of a table definition. */
static void buf_columns(buf_t *b, table_definition_t *td, bool constraints) {
    for (int i = 0; i < td->count; i++) {
        column_t *column = &td->columns[i];
        if (i) buf_str(b, ", ");
        buf_ident(b, column->name);
        buf_str(b, " ");
        buf_type(b, column->tag, column->modifier);
        if (constraints && *column->collation) {
            buf_str(b, " COLLATE ");
            buf_ident(b, column->collation);
        }
        if (constraints && !column->nullable) buf_str(b, " NOT NULL");
    }
}

/* The Hyper type of a result column of the engine; returns whether it is one that comes back as
 * the engine's text rendering. */
static bool map_engine_type(duckdb_result *r, idx_t i, column_t *column) {
    int type = duckdb_column_type(r, i), tag, modifier = -1;
    duckdb_logical_type logical = duckdb_column_logical_type(r, i);
    char *alias = duckdb_logical_type_get_alias(logical);
    column->precision = 0;
    switch (type) {
        case DDB_BOOLEAN: tag = TAG_BOOL; break;
        case DDB_TINYINT: case DDB_UTINYINT: case DDB_SMALLINT: tag = TAG_SMALL_INT; break;
        case DDB_USMALLINT: case DDB_INTEGER: tag = TAG_INT; break;
        case DDB_UINTEGER: tag = TAG_OID; break;
        case DDB_BIGINT: tag = TAG_BIG_INT; break;
        case DDB_UBIGINT: case DDB_HUGEINT: case DDB_UHUGEINT:
            tag = TAG_NUMERIC;
            column->precision = 38;
            modifier = hyper_encode_numeric_modifier(38, 0);
            break;
        case DDB_DECIMAL:
            tag = TAG_NUMERIC;
            column->precision = duckdb_decimal_width(logical);
            modifier = hyper_encode_numeric_modifier(column->precision, duckdb_decimal_scale(logical));
            break;
        case DDB_FLOAT: tag = TAG_FLOAT; break;
        case DDB_DOUBLE: tag = TAG_DOUBLE; break;
        case DDB_VARCHAR: tag = alias && strcmp(alias, "JSON") == 0 ? TAG_JSON : TAG_TEXT; break;
        case DDB_BLOB: tag = TAG_BYTES; break;
        case DDB_DATE: tag = TAG_DATE; break;
        case DDB_TIME: tag = TAG_TIME; break;
        case DDB_TIMESTAMP: case DDB_TIMESTAMP_S: case DDB_TIMESTAMP_MS: case DDB_TIMESTAMP_NS: tag = TAG_TIMESTAMP; break;
        case DDB_TIMESTAMP_TZ: tag = TAG_TIMESTAMP_TZ; break;
        case DDB_INTERVAL: tag = TAG_INTERVAL; break;
        default: tag = TAG_UNSUPPORTED; break;
    }
    if (alias) duckdb_free(alias);
    duckdb_destroy_logical_type(&logical);
    column->tag = tag == TAG_UNSUPPORTED ? TAG_TEXT : tag;
    column->oid = OID_OF_TAG[column->tag];
    column->modifier = modifier;
    column->engine_type = type;
    return tag == TAG_UNSUPPORTED;
}

/* ---- String lists ---- */

typedef struct { int count; char **items; } string_list_t;

static void list_add(string_list_t *list, const char *item) {
    list->items = realloc(list->items, (list->count + 1) * sizeof *list->items);
    list->items[list->count++] = strdup(item);
}

void hyper_string_list_destroy(string_list_t *list) {
    if (!list) return;
    for (int i = 0; i < list->count; i++) free(list->items[i]);
    free(list->items);
    free(list);
}

int hyper_string_list_size(string_list_t *list) { return list->count; }
const char *hyper_string_list_at(string_list_t *list, int i) { return list->items[i]; }

/* The first column of a query as a string list. */
static hyper_error_t *query_list(connection_t *c, const char *sql, int count, const char *const *values, string_list_t **out) {
    duckdb_result res;
    hyper_error_t *e = run(c, &res, sql, count, values);
    if (e) return e;
    string_list_t *list = calloc(1, sizeof *list);
    for (idx_t row = 0; row < duckdb_row_count(&res); row++) {
        char *text = duckdb_value_varchar(&res, 0, row);
        list_add(list, text);
        duckdb_free(text);
    }
    duckdb_destroy_result(&res);
    *out = list;
    return NULL;
}

/* ---- Catalog: databases, schemas, tables ---- */

hyper_error_t *hyper_create_database(connection_t *c, const char *path, int fail_if_exists) {
    if (file_exists(path))
        return fail_if_exists ? ERROR("42P04", "The database \"%s\" already exists", path) : NULL;
    return create_database_file(c, path);
}

hyper_error_t *hyper_drop_database(connection_t *c, const char *path, int fail_if_not_exists) {
    if (!file_exists(path))
        return fail_if_not_exists ? ERROR("58P01", "The database \"%s\" does not exist", path) : NULL;
    const char *values[] = { path };
    char *attached = first_value(c, "SELECT database_name FROM duckdb_databases() WHERE path = $1", 1, values);
    if (attached) {
        hyper_error_t *e = ERROR("55006", "The database \"%s\" is attached as \"%s\"", path, attached);
        free(attached);
        return e;
    }
    remove_database_file(path);
    return NULL;
}

hyper_error_t *hyper_attach_database(connection_t *c, const char *path, const char *alias) {
    if (!file_exists(path)) return ERROR("58P01", "The database \"%s\" does not exist", path);
    char *stem = file_stem(path);
    hyper_error_t *e = attach(c, path, alias ? alias : stem);
    free(stem);
    return e;
}

/* The engine won't detach its current database, so the session first falls back to its own. */
static hyper_error_t *detach(connection_t *c, const char *alias) {
    char *current = first_value(c, "SELECT current_database()", 0, NULL);
    buf_t sql = {0};
    if (current && strcmp(current, alias) == 0) buf_str(&sql, "USE memory; ");
    free(current);
    buf_str(&sql, "DETACH ");
    buf_ident(&sql, alias);
    return run_buf(c, &sql);
}

hyper_error_t *hyper_detach_database(connection_t *c, const char *alias) { return detach(c, alias); }

hyper_error_t *hyper_detach_all_databases(connection_t *c) {
    string_list_t *names;
    hyper_error_t *e = query_list(c, "SELECT database_name FROM duckdb_databases() WHERE path IS NOT NULL", 0, NULL, &names);
    for (int i = 0; !e && i < names->count; i++) e = detach(c, names->items[i]);
    if (names) hyper_string_list_destroy(names);
    return e;
}

hyper_error_t *hyper_create_schema(connection_t *c, const char *db, const char *schema, int fail_if_exists) {
    buf_t sql = {0};
    buf_str(&sql, fail_if_exists ? "CREATE SCHEMA " : "CREATE SCHEMA IF NOT EXISTS ");
    buf_qualified(&sql, db, schema, NULL);
    return run_buf(c, &sql);
}

hyper_error_t *hyper_get_schema_names(connection_t *c, const char *db, string_list_t **out) {
    const char *values[] = { db };
    return query_list(c, "SELECT schema_name FROM duckdb_schemas() WHERE database_name = coalesce($1, current_database()) "
                         "AND NOT internal ORDER BY schema_name", 1, values, out);
}

hyper_error_t *hyper_get_table_names(connection_t *c, const char *db, const char *schema, string_list_t **out) {
    const char *values[] = { db, schema };
    return query_list(c, "SELECT table_name FROM duckdb_tables() WHERE database_name = coalesce($1, current_database()) "
                         "AND schema_name = coalesce($2, current_schema()) ORDER BY table_name", 2, values, out);
}

/* Finds a table in the current database and schema where they aren't given, or among the
 * temporary tables for an unqualified name. The list holds database, schema and "true" or "false"
 * for temporary; an empty list means no such table. */
static hyper_error_t *find_table(connection_t *c, const char *db, const char *schema, const char *table, string_list_t **out) {
    const char *values[] = { db, schema, table };
    duckdb_result res;
    hyper_error_t *e = run(c, &res,
        "SELECT database_name, schema_name, temporary FROM duckdb_tables() WHERE table_name = $3 AND "
        "((database_name = coalesce($1, current_database()) AND schema_name = coalesce($2, current_schema())) "
        "OR ($1 IS NULL AND $2 IS NULL AND temporary)) ORDER BY temporary DESC LIMIT 1", 3, values);
    if (e) return e;
    *out = calloc(1, sizeof **out);
    for (idx_t col = 0; duckdb_row_count(&res) > 0 && col < 3; col++) {
        char *text = duckdb_value_varchar(&res, col, 0);
        list_add(*out, text);
        duckdb_free(text);
    }
    duckdb_destroy_result(&res);
    return NULL;
}

hyper_error_t *hyper_has_table(connection_t *c, const char *db, const char *schema, const char *table, bool *exists) {
    string_list_t *found;
    hyper_error_t *e = find_table(c, db, schema, table, &found);
    if (e) return e;
    *exists = found->count > 0;
    hyper_string_list_destroy(found);
    return NULL;
}

hyper_error_t *hyper_get_table_definition(connection_t *c, const char *db, const char *schema, const char *table, table_definition_t **out) {
    string_list_t *found;
    hyper_error_t *e = find_table(c, db, schema, table, &found);
    if (e) return e;
    if (found->count == 0) {
        hyper_string_list_destroy(found);
        buf_t name = {0};
        buf_qualified(&name, db, schema, table);
        e = ERROR("42P01", "The table %s does not exist", name.s);
        free(name.s);
        return e;
    }
    table_definition_t *td = hyper_create_table_definition(found->items[0], found->items[1], table,
                                                           strcmp(found->items[2], "true") == 0, 0);
    hyper_string_list_destroy(found);
    buf_t sql = {0};
    buf_str(&sql, "SELECT * FROM ");
    buf_qualified(&sql, td->db, td->schema, td->table);
    buf_str(&sql, " LIMIT 0");
    duckdb_result types, details;
    e = run(c, &types, sql.s, 0, NULL);
    free(sql.s);
    /* The engine keeps a column's collation only in the table's CREATE statement. */
    const char *values[] = { td->db, td->schema, td->table };
    if (!e) e = run(c, &details,
        "SELECT c.is_nullable, coalesce(regexp_extract(t.sql, '[(,] ?(?:' || regexp_escape(c.column_name) || '|\"' || "
        "regexp_escape(replace(c.column_name, '\"', '\"\"')) || '\") VARCHAR COLLATE ([^ ,)]+)', 1), '') "
        "FROM duckdb_columns() c JOIN duckdb_tables() t USING (database_name, schema_name, table_name) "
        "WHERE database_name = $1 AND schema_name = $2 AND table_name = $3 ORDER BY c.column_index", 3, values);
    if (e) {
        hyper_destroy_table_definition(td);
        return e;
    }
    for (idx_t i = 0; i < duckdb_column_count(&types); i++) {
        char *collation = duckdb_value_varchar(&details, 1, i);
        column_t *column = add_column(td, duckdb_column_name(&types, i), TAG_TEXT, -1, collation,
                                      duckdb_value_boolean(&details, 0, i));
        duckdb_free(collation);
        map_engine_type(&types, i, column);
    }
    duckdb_destroy_result(&types);
    duckdb_destroy_result(&details);
    *out = td;
    return NULL;
}

hyper_error_t *hyper_create_table(connection_t *c, table_definition_t *td, int fail_if_exists) {
    buf_t sql = {0};
    buf_str(&sql, td->persistence == 1 ? "CREATE TEMP TABLE " : "CREATE TABLE ");
    if (!fail_if_exists) buf_str(&sql, "IF NOT EXISTS ");
    buf_qualified(&sql, td->db, td->schema, td->table);
    buf_str(&sql, " (");
    buf_columns(&sql, td, true);
    buf_str(&sql, ")");
    return run_buf(c, &sql);
}

/* ---- Queries, commands and their rowsets ---- */

typedef struct {
    duckdb_result result;
    table_definition_t *td;
    int64_t affected;
} rowset_t;

typedef struct {
    size_t rows, columns;
    void **values;
    size_t *sizes;
    int8_t *nulls;
    char *data;
} rowset_chunk_t;

static bool changes_rows(duckdb_result *r) {
    int type = duckdb_result_statement_type(*r);
    return type == DDB_STATEMENT_INSERT || type == DDB_STATEMENT_UPDATE || type == DDB_STATEMENT_DELETE;
}

hyper_error_t *hyper_execute_command(connection_t *c, const char *sql, int *affected_rows) {
    duckdb_result res;
    hyper_error_t *e = run(c, &res, sql, 0, NULL);
    if (e) return e;
    if (changes_rows(&res)) *affected_rows = (int)duckdb_rows_changed(&res);
    duckdb_destroy_result(&res);
    return NULL;
}

/* The engine gives nested and other types no flat layout, so a query with such columns is read
 * again with the engine casting them to VARCHAR. Without that, their values read as empty. */
static void render_as_text(connection_t *c, rowset_t *rowset, const char *query) {
    size_t length = strlen(query);
    while (length > 0 && strchr("; \t\n", query[length - 1])) length--;
    buf_t sql = {0}, names = {0};
    buf_str(&sql, "SELECT ");
    for (int i = 0; i < rowset->td->count; i++) {
        column_t *column = &rowset->td->columns[i];
        char name[32];
        snprintf(name, sizeof name, "%sc%d", i ? ", " : "", i);
        buf_str(&names, name);
        buf_str(&sql, name);
        if (column->tag == TAG_TEXT && column->engine_type != DDB_VARCHAR) buf_str(&sql, "::VARCHAR");
        buf_str(&sql, " AS ");
        buf_ident(&sql, column->name);
    }
    buf_str(&sql, " FROM (");
    buf_add(&sql, query, length);
    buf_str(&sql, ") AS q(");
    buf_str(&sql, names.s);
    buf_str(&sql, ")");
    duckdb_result text;
    hyper_error_t *e = run(c, &text, sql.s, 0, NULL);
    free(sql.s);
    free(names.s);
    if (e) {
        hyper_error_destroy(e);
        return;
    }
    duckdb_destroy_result(&rowset->result);
    rowset->result = text;
    for (int i = 0; i < rowset->td->count; i++)
        if (rowset->td->columns[i].tag == TAG_TEXT) rowset->td->columns[i].engine_type = DDB_VARCHAR;
}

hyper_error_t *hyper_execute_query(connection_t *c, const char *sql, rowset_t **out) {
    rowset_t *rowset = calloc(1, sizeof *rowset);
    hyper_error_t *e = run(c, &rowset->result, sql, 0, NULL);
    if (e) {
        free(rowset);
        return e;
    }
    rowset->td = hyper_create_table_definition(NULL, NULL, NULL, 0, 0);
    rowset->affected = -1;
    if (changes_rows(&rowset->result)) {
        /* a command has no result table, only its count */
        rowset->affected = (int64_t)duckdb_rows_changed(&rowset->result);
    } else {
        bool rendered = false;
        for (idx_t i = 0; i < duckdb_column_count(&rowset->result); i++)
            rendered |= map_engine_type(&rowset->result, i, add_column(rowset->td, duckdb_column_name(&rowset->result, i), TAG_TEXT, -1, "", 1));
        if (rendered && duckdb_result_statement_type(rowset->result) == DDB_STATEMENT_SELECT) render_as_text(c, rowset, sql);
    }
    *out = rowset;
    return NULL;
}

table_definition_t *hyper_rowset_get_table_definition(rowset_t *rowset) { return rowset->td; }
int64_t hyper_rowset_get_affected_row_count(rowset_t *rowset) { return rowset->affected; }

void hyper_close_rowset(rowset_t *rowset) {
    duckdb_destroy_result(&rowset->result);
    hyper_destroy_table_definition(rowset->td);
    free(rowset);
}

/* Appends the value at a row of an engine vector in the layout the Java Result reads; returns its
 * size. */
static size_t put_value(buf_t *data, const void *vector, column_t *column, idx_t row) {
    union { int8_t b; int16_t s; int32_t i; uint32_t u; int64_t l; float f; double d; int64_t pair[2]; } v;
    size_t size = 8;
    switch (column->engine_type) {
        case DDB_BOOLEAN: v.b = ((const int8_t *)vector)[row] != 0; size = 1; break;
        case DDB_TINYINT: v.s = ((const int8_t *)vector)[row]; size = 2; break;
        case DDB_UTINYINT: v.s = ((const uint8_t *)vector)[row]; size = 2; break;
        case DDB_SMALLINT: v.s = ((const int16_t *)vector)[row]; size = 2; break;
        case DDB_USMALLINT: v.i = ((const uint16_t *)vector)[row]; size = 4; break;
        case DDB_INTEGER: v.i = ((const int32_t *)vector)[row]; size = 4; break;
        case DDB_UINTEGER: v.u = ((const uint32_t *)vector)[row]; size = 4; break;
        case DDB_FLOAT: v.f = ((const float *)vector)[row]; size = 4; break;
        case DDB_DATE: v.i = ((const int32_t *)vector)[row] + JULIAN_DAY_OF_1970; size = 4; break;
        case DDB_BIGINT: case DDB_TIME: v.l = ((const int64_t *)vector)[row]; break;
        case DDB_DOUBLE: v.d = ((const double *)vector)[row]; break;
        case DDB_TIMESTAMP: case DDB_TIMESTAMP_TZ: case DDB_TIMESTAMP_S: case DDB_TIMESTAMP_MS: case DDB_TIMESTAMP_NS: {
            int64_t t = ((const int64_t *)vector)[row];
            t = column->engine_type == DDB_TIMESTAMP_S ? t * 1000000 : column->engine_type == DDB_TIMESTAMP_MS ? t * 1000
              : column->engine_type == DDB_TIMESTAMP_NS ? (t - ((t % 1000) + 1000) % 1000) / 1000 : t;
            v.l = t + JULIAN_DAY_OF_1970 * MICROS_PER_DAY;
            break;
        }
        case DDB_INTERVAL: {
            const duckdb_interval *interval = (const duckdb_interval *)vector + row;
            v.pair[0] = interval->micros;
            v.pair[1] = (int64_t)((uint64_t)(uint32_t)interval->months << 32 | (uint32_t)interval->days);
            size = 16;
            break;
        }
        case DDB_UBIGINT: v.pair[0] = (int64_t)((const uint64_t *)vector)[row]; v.pair[1] = 0; size = 16; break;
        case DDB_HUGEINT: case DDB_UHUGEINT: memcpy(v.pair, (const int64_t *)vector + 2 * row, 16); size = 16; break;
        case DDB_DECIMAL: /* stored in the narrowest integer that holds its width */
            if (column->precision <= 4) v.l = ((const int16_t *)vector)[row];
            else if (column->precision <= 9) v.l = ((const int32_t *)vector)[row];
            else if (column->precision <= 18) v.l = ((const int64_t *)vector)[row];
            else memcpy(v.pair, (const int64_t *)vector + 2 * row, 16);
            if (column->precision > 18) size = 16;
            break;
        case DDB_VARCHAR: case DDB_BLOB: {
            /* 16 bytes: the length, then up to 12 bytes inline or a 4-byte prefix and a pointer */
            const char *s = (const char *)vector + 16 * row;
            uint32_t length;
            memcpy(&length, s, 4);
            const char *text = s + 4;
            if (length > 12) memcpy(&text, s + 8, sizeof text);
            buf_add(data, text, length);
            return length;
        }
        default: return 0;
    }
    buf_add(data, (const char *)&v, size);
    return size;
}

hyper_error_t *hyper_rowset_get_next_chunk(rowset_t *rowset, rowset_chunk_t **out) {
    *out = NULL;
    duckdb_data_chunk rows = duckdb_fetch_chunk(rowset->result);
    while (rows && duckdb_data_chunk_get_size(rows) == 0) {
        duckdb_destroy_data_chunk(&rows);
        rows = duckdb_fetch_chunk(rowset->result);
    }
    if (!rows) return NULL;
    rowset_chunk_t *chunk = calloc(1, sizeof *chunk);
    chunk->columns = rowset->td->count;
    chunk->rows = duckdb_data_chunk_get_size(rows);
    size_t fields = chunk->rows * chunk->columns;
    size_t *offsets = calloc(fields + 1, sizeof *offsets);
    chunk->values = calloc(fields + 1, sizeof *chunk->values);
    chunk->sizes = calloc(fields + 1, sizeof *chunk->sizes);
    chunk->nulls = calloc(fields + 1, 1);
    buf_t data = {0};
    buf_add(&data, "", 0);
    for (size_t col = 0; col < chunk->columns; col++) {
        duckdb_vector vector = duckdb_data_chunk_get_vector(rows, col);
        const void *values = duckdb_vector_get_data(vector);
        const uint64_t *validity = duckdb_vector_get_validity(vector);
        for (size_t row = 0; row < chunk->rows; row++) {
            size_t i = row * chunk->columns + col;
            offsets[i] = data.len;
            if (validity && !(validity[row / 64] >> (row % 64) & 1)) chunk->nulls[i] = 1;
            else chunk->sizes[i] = put_value(&data, values, &rowset->td->columns[col], row);
        }
    }
    duckdb_destroy_data_chunk(&rows);
    chunk->data = data.s;
    for (size_t i = 0; i < fields; i++)
        if (!chunk->nulls[i]) chunk->values[i] = chunk->data + offsets[i];
    free(offsets);
    *out = chunk;
    return NULL;
}

void hyper_destroy_rowset_chunk(rowset_chunk_t *chunk) {
    if (!chunk) return;
    free(chunk->values);
    free(chunk->sizes);
    free(chunk->nulls);
    free(chunk->data);
    free(chunk);
}

size_t hyper_rowset_chunk_row_count(rowset_chunk_t *chunk) { return chunk->rows; }

hyper_error_t *hyper_rowset_chunk_field_values(rowset_chunk_t *chunk, size_t *column_count, size_t *row_count,
                                               void ***values, size_t **sizes, int8_t **nulls) {
    *column_count = chunk->columns;
    *row_count = chunk->rows;
    *values = chunk->values;
    *sizes = chunk->sizes;
    if (nulls) *nulls = chunk->nulls;
    return NULL;
}

/* ---- Data chunks and inserters ---- */

typedef struct { unsigned char *data; size_t size; } data_chunk_t;

data_chunk_t *hyper_create_data_chunk(void) {
    data_chunk_t *chunk = calloc(1, sizeof *chunk);
    chunk->size = CHUNK_HEADER_SIZE;
    chunk->data = calloc(1, CHUNK_HEADER_SIZE);
    uint32_t magic = CHUNK_MAGIC;
    memcpy(chunk->data, &magic, sizeof magic);
    return chunk;
}

hyper_error_t *hyper_resize_data_chunk(data_chunk_t *chunk, size_t size) {
    if (size < CHUNK_HEADER_SIZE) return ERROR("22023", "A data chunk holds at least its %d byte header", CHUNK_HEADER_SIZE);
    unsigned char *data = realloc(chunk->data, size);
    if (!data) return ERROR("53200", "A data chunk of %zu bytes could not be allocated", size);
    chunk->data = data;
    chunk->size = size;
    return NULL;
}

unsigned char *hyper_get_chunk_data(data_chunk_t *chunk) { return chunk->data; }
size_t hyper_get_chunk_header_size(data_chunk_t *chunk) { (void)chunk; return CHUNK_HEADER_SIZE; }
size_t hyper_get_chunk_data_size(data_chunk_t *chunk) { return chunk->size; }

void hyper_destroy_data_chunk(data_chunk_t *chunk) {
    if (!chunk) return;
    free(chunk->data);
    free(chunk);
}

/* Rows go into a temporary staging table first; closing with ingest moves them into the target in
 * one INSERT ... SELECT, which also computes the mapped expressions. */
typedef struct {
    connection_t *connection;
    table_definition_t *target, *input;
    char staging[64];
    char *expressions;
    duckdb_prepared_statement insert;
} inserter_t;

hyper_error_t *hyper_create_inserter(connection_t *c, table_definition_t *target, inserter_t **out) {
    inserter_t *inserter = calloc(1, sizeof *inserter);
    inserter->connection = c;
    inserter->target = copy_table_definition(target);
    pthread_mutex_lock(&lock);
    snprintf(inserter->staging, sizeof inserter->staging, "stand_in_inserter_%lu", ++name_count);
    pthread_mutex_unlock(&lock);
    *out = inserter;
    return NULL;
}

hyper_error_t *hyper_init_bulk_insert(inserter_t *inserter, table_definition_t *input, const char *options) {
    (void)options; /* no bulk insert options are defined */
    inserter->input = copy_table_definition(input);
    buf_t sql = {0};
    buf_str(&sql, "CREATE TEMP TABLE ");
    buf_ident(&sql, inserter->staging);
    buf_str(&sql, " (");
    buf_columns(&sql, inserter->input, false);
    buf_str(&sql, ")");
    hyper_error_t *e = run_buf(inserter->connection, &sql);
    if (e) return e;
    buf_str(&sql, "INSERT INTO ");
    buf_ident(&sql, inserter->staging);
    buf_str(&sql, " VALUES (");
    for (int i = 0; i < inserter->input->count; i++) buf_str(&sql, i ? ", ?" : "?");
    buf_str(&sql, ")");
    if (duckdb_prepare(inserter->connection->con, sql.s, &inserter->insert))
        e = ERROR("XX000", "%s", duckdb_prepare_error(inserter->insert));
    free(sql.s);
    return e;
}

hyper_error_t *hyper_insert_computed_expressions(inserter_t *inserter, const char *expressions) {
    free(inserter->expressions);
    inserter->expressions = dup_or_null(expressions);
    return NULL;
}

/* Binds one value read from row data; returns its size, or 0 when the data ends inside it. */
static size_t bind_value(duckdb_prepared_statement s, idx_t i, column_t *column, const unsigned char *p, size_t left) {
    static const size_t SIZES[] = { 0, 1, 8, 2, 4, 8, 8, 4, 0, 0, 0, 0, 0, 4, 16, 8, 8, 8, 0, 4 };
    size_t size = SIZES[column->tag];
    if (column->tag == TAG_NUMERIC && hyper_get_precision_from_modifier(column->modifier) > 18) size = 16;
    if (size == 0) { /* text, JSON and bytes: a 4-byte length, then the bytes */
        uint32_t length;
        if (left < 4) return 0;
        memcpy(&length, p, 4);
        if (left - 4 < length) return 0;
        if (column->tag == TAG_BYTES || column->tag == TAG_GEOGRAPHY) duckdb_bind_blob(s, i, p + 4, length);
        else duckdb_bind_varchar_length(s, i, (const char *)p + 4, length);
        return 4 + length;
    }
    if (left < size) return 0;
    int64_t v[2] = { 0, 0 };
    memcpy(v, p, size);
    switch (column->tag) {
        case TAG_BOOL: duckdb_bind_boolean(s, i, *p != 0); break;
        case TAG_SMALL_INT: duckdb_bind_int16(s, i, (int16_t)v[0]); break;
        case TAG_INT: duckdb_bind_int32(s, i, (int32_t)v[0]); break;
        case TAG_OID: duckdb_bind_uint32(s, i, (uint32_t)v[0]); break;
        case TAG_BIG_INT: duckdb_bind_int64(s, i, v[0]); break;
        case TAG_FLOAT: { float f; memcpy(&f, p, 4); duckdb_bind_float(s, i, f); break; }
        case TAG_DOUBLE: { double d; memcpy(&d, p, 8); duckdb_bind_double(s, i, d); break; }
        case TAG_DATE: duckdb_bind_date(s, i, (duckdb_date){ (int32_t)v[0] - JULIAN_DAY_OF_1970 }); break;
        case TAG_TIME: duckdb_bind_time(s, i, (duckdb_time){ v[0] }); break;
        case TAG_TIMESTAMP: duckdb_bind_timestamp(s, i, (duckdb_timestamp){ v[0] - JULIAN_DAY_OF_1970 * MICROS_PER_DAY }); break;
        case TAG_TIMESTAMP_TZ: duckdb_bind_timestamp_tz(s, i, (duckdb_timestamp){ v[0] - JULIAN_DAY_OF_1970 * MICROS_PER_DAY }); break;
        case TAG_INTERVAL:
            duckdb_bind_interval(s, i, (duckdb_interval){ (int32_t)(v[1] >> 32), (int32_t)v[1], v[0] });
            break;
        case TAG_NUMERIC: {
            duckdb_decimal d = { (uint8_t)hyper_get_precision_from_modifier(column->modifier),
                                 (uint8_t)hyper_get_scale_from_modifier(column->modifier),
                                 { (uint64_t)v[0], size == 16 ? v[1] : (v[0] < 0 ? -1 : 0) } };
            duckdb_bind_decimal(s, i, d);
            break;
        }
    }
    return size;
}

hyper_error_t *hyper_inserter_insert_chunk(inserter_t *inserter, data_chunk_t *chunk, size_t chunk_size) {
    uint32_t magic;
    memcpy(&magic, chunk->data, sizeof magic);
    if (magic != CHUNK_MAGIC || chunk_size > chunk->size)
        return ERROR("22023", "The data chunk's header or size is damaged");
    size_t at = CHUNK_HEADER_SIZE;
    connection_t *c = inserter->connection;
    while (at < chunk_size) {
        for (int i = 0; i < inserter->input->count; i++) {
            column_t *column = &inserter->input->columns[i];
            if (column->nullable && at < chunk_size && chunk->data[at++]) {
                duckdb_bind_null(inserter->insert, i + 1);
                continue;
            }
            size_t size = at < chunk_size ? bind_value(inserter->insert, i + 1, column, chunk->data + at, chunk_size - at) : 0;
            if (size == 0) return ERROR("22023", "The data chunk ends inside a row");
            at += size;
        }
        duckdb_result res;
        c->busy = 1;
        int failed = duckdb_execute_prepared(inserter->insert, &res);
        c->busy = 0;
        hyper_error_t *e = failed ? engine_error(__LINE__, &res) : NULL;
        duckdb_destroy_result(&res);
        if (e) return e;
    }
    return NULL;
}

hyper_error_t *hyper_close_inserter(inserter_t *inserter, int do_ingest) {
    hyper_error_t *e = NULL;
    if (do_ingest && inserter->input) {
        buf_t sql = {0};
        buf_str(&sql, "INSERT INTO ");
        buf_qualified(&sql, inserter->target->db, inserter->target->schema, inserter->target->table);
        buf_str(&sql, " (");
        for (int i = 0; i < inserter->target->count; i++) {
            if (i) buf_str(&sql, ", ");
            buf_ident(&sql, inserter->target->columns[i].name);
        }
        buf_str(&sql, ") SELECT ");
        for (int i = 0; !inserter->expressions && i < inserter->input->count; i++) {
            if (i) buf_str(&sql, ", ");
            buf_ident(&sql, inserter->input->columns[i].name);
        }
        if (inserter->expressions) buf_str(&sql, inserter->expressions);
        buf_str(&sql, " FROM ");
        buf_ident(&sql, inserter->staging);
        e = run_buf(inserter->connection, &sql);
    }
    if (inserter->input) {
        duckdb_destroy_prepare(&inserter->insert);
        buf_t sql = {0};
        buf_str(&sql, "DROP TABLE IF EXISTS ");
        buf_qualified(&sql, "temp", "main", inserter->staging);
        hyper_error_destroy(run_buf(inserter->connection, &sql));
    }
    hyper_destroy_table_definition(inserter->target);
    hyper_destroy_table_definition(inserter->input);
    free(inserter->expressions);
    free(inserter);
    return e;
}

/* ---- OpenSSL: a library context of the system's OpenSSL 3 ---- */

static OSSL_LIB_CTX *openssl_context;

static hyper_error_t *openssl_error(int context_id, const char *what) {
    char detail[256] = "";
    ERR_error_string_n(ERR_get_error(), detail, sizeof detail);
    ERR_clear_error();
    return make_error(context_id, "58000", NULL, "%s: %s", what, detail);
}

void hyper_openssl_unload(void) {
    OSSL_LIB_CTX_free(openssl_context);
    openssl_context = NULL;
}

hyper_error_t *hyper_openssl_initialize(const char *modules_dir, const char *config_path, int force_fips) {
    OSSL_LIB_CTX *context = OSSL_LIB_CTX_new();
    hyper_error_t *e = NULL;
    if (modules_dir && *modules_dir && !OSSL_PROVIDER_set_default_search_path(context, modules_dir))
        e = openssl_error(__LINE__, "The OpenSSL modules directory could not be set");
    else if (config_path && *config_path && !OSSL_LIB_CTX_load_config(context, config_path))
        e = openssl_error(__LINE__, "The OpenSSL config file could not be loaded");
    else if (force_fips && !OSSL_PROVIDER_load(context, "fips"))
        e = openssl_error(__LINE__, "The OpenSSL FIPS module could not be loaded");
    if (e) {
        OSSL_LIB_CTX_free(context);
        return e;
    }
    hyper_openssl_unload();
    openssl_context = context;
    return NULL;
}

static int add_provider(OSSL_PROVIDER *provider, void *list) {
    list_add(list, OSSL_PROVIDER_get0_name(provider));
    return 1;
}

void hyper_openssl_get_loaded_modules(string_list_t **out) {
    *out = NULL;
    if (!openssl_context) return;
    *out = calloc(1, sizeof **out);
    OSSL_PROVIDER_do_all(openssl_context, add_provider, *out);
}
