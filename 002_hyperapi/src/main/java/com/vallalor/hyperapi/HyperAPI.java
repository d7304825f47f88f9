/*
 * Binds static native methods to a shared C library through JNA direct mapping, and declares the
 * structures those calls pass. The static initializer registers the library the first time the
 * class is used. Its name comes from the single SharedLibraryProvider that ServiceLoader finds.
 * Many entry points return a Pointer that callers such as Connection treat as an error handle when
 * it is non-null, and they hand back results through ByReference out parameters. HyperException
 * reads those error handles field by field through hyper_error_get_field and the error structures
 * at the end.
 */
package com.vallalor.hyperapi;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.vallalor.hyperapi.impl.BoolByReference;
import com.vallalor.hyperapi.impl.SharedLibraryProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Wrapper around the Native C API
 * 
 * This wrapper uses some facilities of the Java Native Access (JNA) library to
 * ease mapping between C and Java. Most of this is invisible in the code here
 * but knowing the basic JNA facilities is helpful if it's necessary to add or
 * modify the interface.
 */
class HyperAPI
{

	/**
	 * Native.register binds every native method declared in this class to the named library, and
	 * it runs only once, on class initialization. If getLibraryBaseName throws, the
	 * IllegalStateException surfaces as an ExceptionInInitializerError on first use, and later
	 * uses of the class fail with NoClassDefFoundError.
	 */
	static 
	{
		Native.register(getLibraryBaseName());
	}

	/**
	 * Requires exactly one provider on the class path. With none it throws at once. With one, that
	 * provider's base name is returned. With two or more it throws after reading the first name.
	 */
	protected static String getLibraryBaseName()
	{
		Iterator<SharedLibraryProvider> sharedLibraryProviders = ServiceLoader.load(SharedLibraryProvider.class).iterator();

		if (!sharedLibraryProviders.hasNext())
		{
			throw new IllegalStateException("A shared library provider must be provided.");
		}

		// Only the first provider is asked for a name, so the next check decides whether that name
		// is used at all.
		String baseName = sharedLibraryProviders.next().getSharedLibraryBaseName();

		if (sharedLibraryProviders.hasNext())
		{
			throw new IllegalStateException("Only a single shared library provider may be provided.");
		}

		return baseName;
	}

	/**
	 * Error Handling
	 */
	protected static native Pointer hyper_error_create(int category);
	/**
	 * Frees a native error. HyperException calls this in a finally block after copying the fields,
	 * and Connection.cancel calls it to discard a cancel error without reporting it.
	 */
	protected static native void hyper_error_destroy(Pointer error_handle);
	/**
	 * Fills out_field_value for field_key, which is a hyper_error_field_key value. A non-null
	 * return means the lookup itself failed, and HyperException.getField turns that into an
	 * InternalError.
	 */
	protected static native Pointer hyper_error_get_field(Pointer error_handle, int field_key, hyper_error_field_value.ByReference out_field_value);
	protected static native Pointer hyper_error_set_field(Pointer error_handle, int key, hyper_error_field_value.ByValue field_value);

	/**
	 * Server
	 */
	protected static native Pointer hyper_instance_create(String hyper_path, int options, Pointer parameters, PointerByReference instance);
	protected static native void hyper_instance_close(Pointer instance);
	protected static native Pointer hyper_instance_shutdown(Pointer instance, int timeout);
	protected static native String hyper_instance_get_endpoint_descriptor(Pointer instance);

	/**
	 * Parameters
	 */
	protected static native Pointer hyper_create_instance_parameters(PointerByReference parameters, boolean automatic_logging);
	/**
	 * Connection passes null for instance_parameters and receives the new handle through
	 * connection_parameters. It sets key/value pairs with hyper_parameters_set and always frees
	 * the handle with hyper_parameters_destroy in a finally block, whether or not the connect
	 * succeeds.
	 */
	protected static native Pointer hyper_create_connection_parameters(Pointer instance_parameters, PointerByReference connection_parameters);
	protected static native void hyper_parameters_destroy(Pointer parameters);
	protected static native Pointer hyper_parameters_set(Pointer parameters, String name, String value);

	/**
	 * - Connection
	 */
	protected static native int hyper_connection_status(Pointer connection);
	protected static native boolean hyper_connection_is_ready(Pointer connection);
	protected static native Pointer hyper_cancel(Pointer connection);
	/**
	 * connection_creation_mode is CreateMode.getValue(). On failure Connection expects a non-null
	 * error and a null connection, and on success a null error and a filled connection.
	 */
	protected static native Pointer hyper_connect(Pointer parameters, PointerByReference connection, int connection_creation_mode);
	/**
	 * Connection.close calls this once under its semaphore and then nulls its handle, so no
	 * connection is disconnected twice through that path.
	 */
	protected static native void hyper_disconnect(Pointer connection);

	/**
	 * Data Values
	 */
	protected static native int hyper_encode_numeric_modifier(int precision, int scale);
	protected static native int hyper_encode_string_modifier(int max_len);
	protected static native int hyper_get_max_length_from_modifier(int modifier);
	protected static native int hyper_get_precision_from_modifier(int modifier);
	protected static native int hyper_get_scale_from_modifier(int modifier);

	/**
	 *  :: Databases
	 */
	protected static native Pointer hyper_create_database(Pointer connection, String path, boolean fail_if_any_exists);
	protected static native Pointer hyper_drop_database(Pointer connection, String path, boolean fail_if_any_missing);
	protected static native Pointer hyper_attach_database(Pointer connection, String path, String alias);
	protected static native Pointer hyper_detach_database(Pointer connection, String alias);
	protected static native Pointer hyper_detach_all_databases(Pointer connection);

	/**
	 * Definitions
	 */
	protected static native Pointer hyper_create_table_definition(String unescaped_database_name, String unescaped_schema_name, String unescaped_table_name, int persistence,
			boolean fail_if_exists);
	protected static native void hyper_destroy_table_definition(Pointer table_def);
	protected static native Pointer hyper_get_table_definition(Pointer connection, String unescaped_database_name, String unescaped_schema_name, String unescaped_table_name,
			PointerByReference hyper_table_definition);
	protected static native String hyper_table_definition_database_name(Pointer table_def);
	protected static native String hyper_table_definition_schema_name(Pointer table_def);
	protected static native String hyper_table_definition_table_name(Pointer table_def);
	protected static native int hyper_table_definition_table_persistence(Pointer table_def);
	protected static native Pointer hyper_table_definition_add_column(Pointer table_def, String name, int data_type_tag, int data_type_modifier, String collation, boolean is_nullable);
	protected static native String hyper_table_definition_column_collation(Pointer table_def, int column_index);
	protected static native int hyper_table_definition_column_count(Pointer table_def);
	protected static native String hyper_table_definition_column_name(Pointer table_def, int column_index);
	protected static native int hyper_table_definition_column_type_tag(Pointer table_def, int column_index);
	protected static native int hyper_table_definition_column_type_oid(Pointer table_def, int column_index);
	protected static native int hyper_table_definition_column_index(Pointer table_def, String column_name);
	protected static native int hyper_table_definition_column_type_modifier(Pointer table_def, int column_index);
	protected static native boolean hyper_table_definition_column_is_nullable(Pointer table_def, int column_index);

	/**
	 * - String List
	 */
	protected static native void hyper_string_list_destroy(Pointer list_handle);
	protected static native int hyper_string_list_size(Pointer list_handle);
	protected static native String hyper_string_list_at(Pointer list_handle, int index);

	/**
	 * :: Schemas
	 */
	protected static native Pointer hyper_get_schema_names(Pointer connection, String unescaped_database_name, PointerByReference hyper_schema_list);
	protected static native Pointer hyper_create_schema(Pointer connection, String unescaped_database_name, String unescaped_schema_name, boolean fail_if_exists);

	/**
	 *  :: Tables
	 */
	protected static native Pointer hyper_get_table_names(Pointer connection, String unescaped_database_name, String unescaped_schema_name, PointerByReference table_list_handle);
	protected static native Pointer hyper_has_table(Pointer connection, String unescaped_database_name, String unescaped_schema_name, String unescaped_table_name, BoolByReference exists);
	protected static native int hyper_quote_sql_identifier(byte[] buffer, int buffer_size, String ident, int length);
	protected static native int hyper_quote_sql_literal(byte[] buffer, int buffer_size, String literal, int length);
	protected static native Pointer hyper_create_table(Pointer connection, Pointer table_definition, boolean fail_if_exists);

	/**
	 * -- Inserters
	 */
	protected static native Pointer hyper_create_inserter(Pointer connection, Pointer table_definition, PointerByReference out_inserter_handle);
	protected static native Pointer hyper_init_bulk_insert(Pointer inserter, Pointer table_definition, String target_table);
	protected static native Pointer hyper_insert_computed_expressions(Pointer inserter, String expressions);
	protected static native Pointer hyper_inserter_insert_chunk(Pointer inserter, Pointer row_data_chunk, long chunk_size);
	protected static native Pointer hyper_close_inserter(Pointer inserter, boolean commit);

	protected static native Pointer hyper_create_data_chunk();
	protected static native Pointer hyper_resize_data_chunk(Pointer row_data_chunk, long byte_size);
	protected static native Pointer hyper_get_chunk_data(Pointer row_data_chunk);
	protected static native long hyper_get_chunk_header_size(Pointer row_data_chunk);
	protected static native long hyper_get_chunk_data_size(Pointer row_data_chunk);
	protected static native void hyper_destroy_data_chunk(Pointer row_data_chunk);

	/**
	 * -- Result
	 */
	protected static native Pointer hyper_execute_query(Pointer connection, String query, PointerByReference out_result);
	/**
	 * Connection presets out_affected_row_count to -1 before the call. A value still -1 afterwards
	 * is reported as an empty OptionalLong, so a native side that writes no count yields no count.
	 */
	protected static native Pointer hyper_execute_command(Pointer connection, String command, IntByReference out_affected_row_count);
	protected static native Pointer hyper_rowset_get_table_definition(Pointer rowset);
	protected static native long hyper_rowset_get_affected_row_count(Pointer rowset);
	protected static native void hyper_close_rowset(Pointer rowset);
	protected static native Pointer hyper_rowset_get_next_chunk(Pointer rowset, PointerByReference out_chunk_handle);
	protected static native void hyper_destroy_rowset_chunk(Pointer rowset_chunk);
	protected static native long hyper_rowset_chunk_row_count(Pointer rowset_chunk);
	protected static native Pointer hyper_rowset_chunk_field_values(Pointer rowset_chunk, LongByReference out_col_count, LongByReference out_row_count,
			PointerByReference out_raw_values_buffer, PointerByReference out_value_sizes, PointerByReference out_null_flags);

	/**
	 * Structure definitions
	 */

	/**
	 * C Corresponding Name: hyper_error_field_key
	 */
	protected enum hyper_error_field_key
	{
		/**
		 * The explicit codes, not the enum ordinals, are what getValue passes as field_key.
		 * HyperException reads only CAUSE, MESSAGE, HINT_MESSAGE and CONTEXT_ID, and each constant
		 * must keep its number for these lookups to read the right field.
		 */
		HYPER_ERROR_FIELD_ERROR_CATEGORY(0),
		HYPER_ERROR_FIELD_ERROR_CODE(1),
		HYPER_ERROR_FIELD_MESSAGE(2),
		HYPER_ERROR_FIELD_HINT_MESSAGE(3),
		HYPER_ERROR_FIELD_SEVERITY(4),
		HYPER_ERROR_FIELD_SQL_STATE(5),
		HYPER_ERROR_FIELD_CAUSE(6),
		HYPER_ERROR_FIELD_CONTEXT_ID(7);

		private final int value;
	
		private hyper_error_field_key(int value)
		{
			this.value = value;
		}
	
		public int getValue()
		{
			return this.value;
		}
	}

	/**
	 * As a JNA Union, the three members share one storage slot. Only the member chosen with
	 * setType and readField holds a meaningful value, and HyperException.getField makes that
	 * choice from the enclosing discriminator.
	 */
	public static class hyper_error_field_value_union extends Union
	{
		public static class ByValue extends hyper_error_field_value_union implements Structure.ByValue
		{
		}

		public static class ByReference extends hyper_error_field_value_union implements Structure.ByReference
		{
		}

		/**
		 * The members are read according to the discriminator. For example, a discriminator of 1
		 * makes getField call setType(String.class) and readField("string"), and integer and
		 * pointer are then not read.
		 */
		public int integer;
		public String string;
		public Pointer pointer;

	}

	/**
	 * A pointer-and-size pair mapped as a C struct. The ByValue and ByReference subclasses let JNA
	 * pass it either inline or by address.
	 */
	protected static class hyper_value_t extends Structure
	{
		public static class ByValue extends hyper_value_t implements Structure.ByValue
		{
		}

		public static class ByReference extends hyper_value_t implements Structure.ByReference
		{
		}

		public Pointer value = null;
		public long size = 0;

		/**
		 * JNA lays out the struct in exactly this order, so it must match the C declaration.
		 * Swapping the names would read size bytes as the pointer.
		 */
		protected List<String> getFieldOrder()
		{
			return Arrays.asList("value", "size");
		}
	}

	/**
	 * C Corresponding Name: hyper_error_field_value
	 */
	public static class hyper_error_field_value extends Structure
	{
		public static class ByValue extends hyper_error_field_value implements Structure.ByValue
		{
		}

		public static class ByReference extends hyper_error_field_value implements Structure.ByReference
		{
		}

		/**
		 * HyperException.getField reads 0 as integer, 1 as string and 2 as pointer. Any other
		 * value leaves the union unread.
		 */
		public int discriminator;
		public hyper_error_field_value_union value;

		protected List<String> getFieldOrder()
		{
			// The discriminator must precede the union here as in C, because JNA computes the
			// union's offset from this order.
			return Arrays.asList("discriminator", "value");
		}
	}
}
