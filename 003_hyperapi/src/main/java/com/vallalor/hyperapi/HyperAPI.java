/*
 * Binds the static native methods declared here to the Hyper shared library through JNA direct
 * mapping, and declares Java types whose memory layout must match the native structs and union.
 * The binding runs once, when the class is initialized: the library's base name comes from the
 * single registered SharedLibraryProvider. The library is then either loaded by that name from
 * JNA's own search path, or copied out of the class path into the temp folder and loaded from
 * there. Most native calls return an error handle as a Pointer, where null means success, which
 * HyperException and HyperProcess check before they use any out parameter.
 */
package com.vallalor.hyperapi;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.vallalor.hyperapi.impl.BoolByReference;
import com.vallalor.hyperapi.impl.SharedLibraryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

@SuppressWarnings("unused")
class HyperAPI {

    // These enum values must match the constants used by the native library
    protected enum hyper_error_field_key {
        /**
         * Callers pass getValue() as the native field key rather than ordinal(), so reordering
         * these constants does not change the numbers sent to the library.
         */
        HYPER_ERROR_FIELD_ERROR_CATEGORY(0),
        HYPER_ERROR_FIELD_ERROR_CODE(1),
        HYPER_ERROR_FIELD_MESSAGE(2),
        HYPER_ERROR_FIELD_HINT_MESSAGE(3),
        HYPER_ERROR_FIELD_SEVERITY(4),
        HYPER_ERROR_FIELD_SQL_STATE(5),
        HYPER_ERROR_FIELD_CAUSE(6),
        HYPER_ERROR_FIELD_CONTEXT_ID(7);

        hyper_error_field_key(int value) { this.value = value; }
        public int getValue() { return this.value; }
        private final int value;
    }

    // These struct definitions must match the layouts used by the native library

    protected static class hyper_value_t extends Structure {
        /**
         * A buffer address and its length. JNA maps Java long to a 64-bit integer on every
         * platform, so the native size field must be 64 bits wide.
         */
        public Pointer value = null;
        public long size = 0;

        @Override
        protected List<String> getFieldOrder() {
            // JNA lays out fields in this listed order, not in reflection order, so the list must
            // follow the native declaration order.
            return Arrays.asList("value", "size");
        }

        /**
         * The nested subclasses only tag how JNA passes the struct: ByValue copies it into the
         * call, and ByReference passes its address.
         */
        public static class ByValue extends hyper_value_t implements Structure.ByValue { }
        public static class ByReference extends hyper_value_t implements Structure.ByReference { }
    }

    /**
     * All three members share the same memory, and JNA cannot tell which one is valid.
     * HyperException.getField therefore picks the member from the discriminator (0 int, 1 string,
     * 2 pointer) and calls setType and readField before reading it.
     */
    public static class hyper_error_field_value_union extends Union {
        public int integer;
        /**
         * Read as a native C string and decoded with the library's string encoding. The UTF-8
         * option in getJNAOptions applies only when the library is loaded from the extracted file.
         */
        public String string;
        public Pointer pointer;

        public static class ByValue extends hyper_error_field_value_union implements Structure.ByValue { }
        public static class ByReference extends hyper_error_field_value_union implements Structure.ByReference { }
    }

    /**
     * A tagged union: the union is embedded inline after the int tag. hyper_error_set_field takes
     * it by value, and hyper_error_get_field fills it through a reference.
     */
    public static class hyper_error_field_value extends Structure {
        public int discriminator;
        public hyper_error_field_value_union value;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("discriminator", "value");
        }

        public static class ByValue extends hyper_error_field_value implements Structure.ByValue { }
        public static class ByReference extends hyper_error_field_value implements Structure.ByReference { }
    }

    protected static class hyper_service_version_t extends Structure {
        /**
         * 8 is the byte size of the two 4-byte int fields major and minor.
         */
        static final int csize = 8;
        public int major;
        public int minor;

        public hyper_service_version_t() {
            super();
        }

        /**
         * Lays the fields over existing native memory at p instead of allocating new memory.
         */
        public hyper_service_version_t(Pointer p) {
            super(p);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("major", "minor");
        }

        public static class ByValue extends hyper_service_version_t implements Structure.ByValue { }
        public static class ByReference extends hyper_service_version_t implements Structure.ByReference { }
    }

    // C API function declarations

    protected static native Pointer hyper_error_create(int category);
    /**
     * HyperException calls this in a finally block after copying every field of the error, so the
     * handle is invalid once the exception exists.
     */
    protected static native void hyper_error_destroy(Pointer error_handle);
    /**
     * Fills field_out. A non-null return is itself an error handle, and HyperException then throws
     * InternalError instead of reading the field.
     */
    protected static native Pointer hyper_error_get_field(Pointer error_handle, int field_key, hyper_error_field_value.ByReference field_out);
    protected static native Pointer hyper_error_set_field(Pointer error_handle, int field_key, hyper_error_field_value.ByValue field_value);

    /**
     * On success process_handle_out receives the process handle. HyperProcess passes
     * Telemetry.getValue() as the opt-out bits, and it destroys instance_parameters itself after
     * this call returns.
     */
    protected static native Pointer hyper_instance_create(String hyper_path, int telemetry_opt_outs, Pointer instance_parameters, PointerByReference process_handle_out);
    protected static native void hyper_instance_close(Pointer process_handle);
    /**
     * HyperProcess clears its handle before checking the returned error, so a failed shutdown
     * still counts as closed on the Java side.
     */
    protected static native Pointer hyper_instance_shutdown(Pointer process_handle, int timeout_in_ms);

    protected static native String hyper_instance_get_endpoint_descriptor(Pointer process_handle);

    /**
     * The handle is returned through result, while the return value carries the error.
     * HyperProcess passes true for with_defaults and then sets each user parameter on top of the
     * defaults.
     */
    protected static native Pointer hyper_create_instance_parameters(PointerByReference result, boolean with_defaults);

    protected static native Pointer hyper_create_connection_parameters(Pointer instance_parameters, PointerByReference result);

    protected static native void hyper_parameters_destroy(Pointer parameters);
    protected static native Pointer hyper_parameters_set(Pointer parameters, String key, String value);

    protected static native int hyper_connection_status(Pointer connection);
    protected static native boolean hyper_connection_is_ready(Pointer connection);

    protected static native Pointer hyper_cancel(Pointer connection);

    protected static native Pointer hyper_connect(Pointer connection_parameters, PointerByReference result, int timeout);
    protected static native Pointer hyper_connection_get_hyper_service_version(Pointer connection_handle, Pointer result);
    protected static native Pointer hyper_query_supported_hyper_service_version_range(Pointer connection_handle, PointerByReference result, IntByReference daily_refresh);

    protected static native void hyper_disconnect(Pointer connection);

    protected static native boolean hyper_connection_is_capability_active(Pointer connection_handle, String capability);

    /**
     * Each encode function has decode functions below that extract the packed values from the
     * returned modifier int.
     */
    protected static native int hyper_encode_numeric_modifier(int precision, int scale);
    protected static native int hyper_encode_string_modifier(int max_length);

    protected static native int hyper_get_max_length_from_modifier(int modifier);
    protected static native int hyper_get_precision_from_modifier(int modifier);
    protected static native int hyper_get_scale_from_modifier(int modifier);

    protected static native  Pointer hyper_create_database(Pointer connection_handle, String db_path, boolean fail_if_exists);
    protected static native  Pointer hyper_drop_database(Pointer connection_handle, String db_path, boolean fail_if_not_exists);

    protected static native  Pointer hyper_attach_database(Pointer connection_handle, String db_path, String alias);
    protected static native  Pointer hyper_detach_database(Pointer connection_handle, String alias);
    protected static native  Pointer hyper_detach_all_databases(Pointer connection_handle);

    /**
     * Returns the new definition handle directly rather than an error, and it must be released
     * with hyper_destroy_table_definition.
     */
    protected static native Pointer hyper_create_table_definition(String db_name, String schema_name, String table_name, int persistence, boolean uses_default_collating);
    protected static native void hyper_destroy_table_definition(Pointer table_definition);
    protected static native Pointer hyper_get_table_definition(Pointer connection_handle, String db_name, String schema_name, String table_name, PointerByReference table_definition_out);
    protected static native String hyper_table_definition_database_name(Pointer table_definition_handle);
    protected static native String hyper_table_definition_schema_name(Pointer table_definition_handle);
    protected static native String hyper_table_definition_table_name(Pointer table_definition_handle);
    protected static native int hyper_table_definition_table_persistence(Pointer table_definition_handle);
    protected static native Pointer hyper_table_definition_add_column(Pointer table_definition_handle, String column_name, int type_tag, int type_modifier, String collation, boolean nullable);
    protected static native String hyper_table_definition_column_collation(Pointer table_definition_handle, int col_index);
    protected static native int hyper_table_definition_column_count(Pointer table_definition_handle);
    protected static native String hyper_table_definition_column_name(Pointer table_definition_handle, int col_index);
    protected static native int hyper_table_definition_column_type_tag(Pointer table_definition_handle, int col_index);
    protected static native int hyper_table_definition_column_type_oid(Pointer table_definition_handle, int col_index);
    protected static native int hyper_table_definition_column_index(Pointer table_definition_handle, String col_name);
    protected static native int hyper_table_definition_column_type_modifier(Pointer table_definition_handle, int col_index);
    protected static native boolean hyper_table_definition_column_is_nullable(Pointer table_definition_handle, int col_index);

    protected static native void hyper_string_list_destroy(Pointer string_list);
    protected static native int hyper_string_list_size(Pointer string_list);
    protected static native String hyper_string_list_at(Pointer string_list, int idx);

    protected static native Pointer hyper_get_schema_names(Pointer connection_handle, String database_name, PointerByReference result_handle_out);
    protected static native Pointer hyper_create_schema(Pointer connection_handle, String database_name, String schema_name, boolean fail_if_exists);
    protected static native Pointer hyper_get_table_names(Pointer connection_handle, String database_name, String schema_name, PointerByReference result_handle_out);
    protected static native Pointer hyper_has_table(Pointer connection_handle, String database_name, String schema_name, String table_name, BoolByReference result);

    protected static native int hyper_quote_sql_identifier(byte[] dst, int dst_size, String ident, int ident_size);
    protected static native int hyper_quote_sql_literal(byte[] dst, int dst_size, String lit, int lit_size);

    protected static native Pointer hyper_create_table(Pointer connection_handle, Pointer table_definition_handle, boolean fail_if_table_exists);

    /**
     * The inserter lifecycle runs as create, optionally init_bulk_insert or
     * insert_computed_expressions, insert_chunk for each chunk, then close_inserter, where
     * do_ingest chooses whether the inserted data is kept.
     */
    protected static native Pointer hyper_create_inserter(Pointer connection_handle, Pointer table_definition, PointerByReference inserter_out);
    protected static native Pointer hyper_init_bulk_insert(Pointer inserter, Pointer table_definition, String options);
    protected static native Pointer hyper_insert_computed_expressions(Pointer inserter, String options);
    protected static native Pointer hyper_inserter_insert_chunk(Pointer inserter, Pointer chunk, long chunk_size);
    protected static native Pointer hyper_close_inserter(Pointer inserter, boolean do_ingest);

    /**
     * A data chunk is created once, resized to the needed byte count, filled through the pointer
     * from hyper_get_chunk_data, and freed with hyper_destroy_data_chunk.
     */
    protected static native Pointer hyper_create_data_chunk();
    protected static native Pointer hyper_resize_data_chunk(Pointer chunk, long count);
    protected static native Pointer hyper_get_chunk_data(Pointer chunk);
    protected static native long hyper_get_chunk_header_size(Pointer chunk);
    protected static native long hyper_get_chunk_data_size(Pointer chunk);
    protected static native void hyper_destroy_data_chunk(Pointer chunk);

    protected static native Pointer hyper_execute_query(Pointer connection, String query, PointerByReference result);
    protected static native Pointer hyper_execute_command(Pointer connection, String query, IntByReference affected_rows);

    protected static native Pointer hyper_rowset_get_table_definition(Pointer result_handle);
    protected static native long hyper_rowset_get_affected_row_count(Pointer result_handle);
    protected static native void hyper_close_rowset(Pointer result_handle);

    /**
     * Each call delivers the next result chunk through result. Each chunk is released with
     * hyper_destroy_rowset_chunk, and the rowset with hyper_close_rowset.
     */
    protected static native Pointer hyper_rowset_get_next_chunk(Pointer result_handle, PointerByReference result);
    protected static native void hyper_destroy_rowset_chunk(Pointer hyper_result_chunk);
    protected static native long hyper_rowset_chunk_row_count(Pointer chunk_handle);
    /**
     * Writes the column and row counts plus addresses of the value, size and null arrays for the
     * chunk, all through the out references.
     */
    protected static native Pointer hyper_rowset_chunk_field_values(Pointer chunk_handle,
                                                                    LongByReference column_count_out,
                                                                    LongByReference row_count_out,
                                                                    PointerByReference values_out,
                                                                    PointerByReference sizes_out,
                                                                    PointerByReference nulls_out);

    protected static native Pointer hyper_openssl_initialize(String modules_dir, String config_path, boolean force_fips);
    protected static native void hyper_openssl_unload();
    protected static native void hyper_openssl_get_loaded_modules(PointerByReference modules_out);

    // Helpers to register JNA

    static {
        // Runs before any native method of this class can be called. An exception here fails class
        // initialization, and later uses of HyperAPI then throw NoClassDefFoundError.
        registerJNA();
    }

    private static Map<String, Object> getJNAOptions() {
        // The classloader option makes JNA look up resources through HyperAPI's own loader.
        // string-encoding sets how String arguments and results cross the native boundary.
        Map<String, Object> options = new HashMap<>();
        options.put("classloader", HyperAPI.class.getClassLoader());
        options.put("string-encoding", "UTF-8");
        return options;
    }

    private static File getTempDir() {
        // The JVM's shared temp folder, which holds the per-checksum extraction folders.
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Copies the bundled library into a directory named after its checksum, or into a new one
     * where another user made that directory. Different library builds therefore never share a
     * path, and an already extracted file with the same content is reused instead of rewritten.
     */
    private static String extractHapiLibrary() {
        try {
            InputStream libAsStream = getHapiLibAsInputStream();
            if (libAsStream == null) {
                throw new IllegalStateException("HyperAPI native lib not found");
            }

            // The checksum reads the whole stream, which is why a second stream is opened for the
            // copy below.
            String checkSum = HyperAPIUtil.checksum(libAsStream);
            File extractedHyperLibDir = new File(getTempDir(), "extracted-hapi-" + checkSum);
            // System.mapLibraryName adds the platform prefix and suffix: a base name foo becomes
            // libfoo.so on Linux and foo.dll on Windows.
            File extractedHyperLib = new File(extractedHyperLibDir, getNativeLibFileName());

            // mkdirs returns false when the folder already exists, so its result is ignored. If
            // creation really failed, Files.getOwner below throws an IOException.
            extractedHyperLibDir.mkdirs();
            // The shared temp folder is open to every local user: a directory that another user
            // made is not used, and a file is reused only if this user owns it and it holds the
            // bundled bytes.
            String user = System.getProperty("user.name");
            if (!Files.getOwner(extractedHyperLibDir.toPath()).getName().equals(user)) {
                // The random-suffix folder is new on every run, so the file inside it never exists
                // yet and the copy branch below always runs.
                extractedHyperLibDir = Files.createTempDirectory(getTempDir().toPath(), "extracted-hapi-").toFile();
                extractedHyperLib = new File(extractedHyperLibDir, extractedHyperLib.getName());
            }
            // Short-circuit order matters here. The existence check comes first, because
            // Files.getOwner on a missing file throws NoSuchFileException. The checksum is
            // computed only for an existing file owned by this user.
            if (!extractedHyperLib.exists() || !Files.getOwner(extractedHyperLib.toPath()).getName().equals(user)
                    || !checkSum.equals(HyperAPIUtil.checksum(new FileInputStream(extractedHyperLib)))) {
                // Copied to a new file first and moved into place in one step, so no process sees a
                // half-written file, and processes starting at once each put a whole copy there.
                Path copy = Files.createTempFile(extractedHyperLibDir.toPath(), "hapi", ".tmp");
                // A fresh stream, since the first one was consumed by the checksum.
                try (InputStream copyStream = getHapiLibAsInputStream()) {
                    Files.copy(copyStream, copy, StandardCopyOption.REPLACE_EXISTING);
                }
                // If the file system cannot move atomically, AtomicMoveNotSupportedException, an
                // IOException, ends in the IllegalStateException below.
                Files.move(copy, extractedHyperLib.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }

            // An absolute path makes NativeLibrary.getInstance load this exact file rather than
            // search for a name.
            return extractedHyperLib.getAbsolutePath();

        } catch (IOException e) {
            // Any IOException from ownership lookup, checksum, copy or move ends here and fails
            // class initialization through registerJNA.
            throw new IllegalStateException("Unable to set searchPath for hyperapi");
        }
    }

    private static InputStream getHapiLibAsInputStream() {
        // The resource sits under JNA's platform prefix folder, found through the current thread's
        // context class loader. That loader can differ from the loader given to JNA in
        // getJNAOptions.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(Platform.RESOURCE_PREFIX + "/" + getNativeLibFileName());
    }

    private static void registerJNA() {
        // Boolean.getBoolean is true only when the system property jna.nounpack is set to "true".
        // In that case extraction is skipped, and JNA resolves the base name on its own search
        // path and registers the calling class.
        if (Boolean.getBoolean("jna.nounpack")) {
            Native.register(getLibraryBaseName());
        } else {
            // Binds every native method of HyperAPI to the library loaded from the extracted file
            // with the UTF-8 and class loader options.
            Native.register(HyperAPI.class, NativeLibrary.getInstance(extractHapiLibrary(), getJNAOptions()));
        }
    }

    protected static String getLibraryBaseName() {
        // Exactly one provider must be registered through ServiceLoader: zero providers throws the
        // first exception, and two or more throw the second.
        Iterator<SharedLibraryProvider> sharedLibraryProviders = ServiceLoader.load(SharedLibraryProvider.class).iterator();
        if (!sharedLibraryProviders.hasNext()) {
            throw new IllegalStateException("A shared library provider must be provided.");
        }
        String baseName = sharedLibraryProviders.next().getSharedLibraryBaseName();
        if (sharedLibraryProviders.hasNext()) {
            throw new IllegalStateException("Only a single shared library provider may be provided.");
        }
        return baseName;
    }

    /** The file name of the native lib for the current platform. */
    static String getNativeLibFileName() {
        // Each call runs the provider lookup again, and extraction calls this more than once.
        return System.mapLibraryName(getLibraryBaseName());
    }
}
