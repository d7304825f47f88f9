package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.vallalor.hyperapi.impl.BoolByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to schema and metadata information of a Hyper file or Hyper database.
 */
public final class Catalog {

    /**
     * Not owned here: the Connection creates this Catalog in its constructor and alone disconnects
     * the handle.
     */
    private Connection connection;

    Catalog(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns whether the current database contains a table with the specified name.
     */
    public boolean hasTable(TableName tableName) {
        // No explicit closed check is needed, because connection.handle() throws InternalError
        // when the connection is closed.
        BoolByReference existsByRef = new BoolByReference();
        Pointer error = HyperAPI.hyper_has_table(connection.handle(), tableName.getDatabaseNameOrNull(), tableName.getSchemaNameOrNull(),
            tableName.getName().getUnescaped(), existsByRef);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        return existsByRef.getValue();
    }

    /**
     * Retrieves the table definition of the requested table.
     */
    public TableDefinition getTableDefinition(TableName tableName) {
        final Pointer tableHandle = getNativeTableDefinitionHandleForName(tableName);
        // The Java definition must be built before the native handle is destroyed, since it is
        // read from that handle.
        try {
            return TableDefinition.constructFromNativeHandle(tableHandle);
        } finally {
            // Freed here because getNativeTableDefinitionHandleForName hands ownership of the handle
            // to its caller.
            HyperAPI.hyper_destroy_table_definition(tableHandle);
        }
    }

    /**
     * Creates a new table using the given table definition in the database associated with this connection.
     * Throws an error if a table with the same name already exists.
     */
    public void createTable(TableDefinition tableDefinition) {
        createTableInternal(tableDefinition, true);
    }

    /**
     * Creates a new table using the given table definition in the database associated with this connection
     * without raising an error if a table with the same name already exists. Nothing happens if the table
     * already exists, and no exception is thrown in this case.
     */
    public void createTableIfNotExists(TableDefinition tableDefinition) {
        createTableInternal(tableDefinition, false);
    }

    private void createTableInternal(TableDefinition schema, boolean failIfExists) {
        connection.throwIfClosed();
        final Pointer schemaHandle = schema.createNativeTableDefinition();
        // The native definition is destroyed before the error is checked, so it is released
        // whether or not creation failed.
        Pointer error = HyperAPI.hyper_create_table(connection.handle(), schemaHandle, failIfExists);
        HyperAPI.hyper_destroy_table_definition(schemaHandle);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    // Converts a hyper_string_list_t to a java List, and destroys the string list.
    List<Name> convertStringList(Pointer stringList) {
        final int size = HyperAPI.hyper_string_list_size(stringList);
        assert size >= 0;
        List<Name> result = new ArrayList<Name>(size);
        for (int i = 0; i != size; ++i) {
            // Each entry is copied into a Name before the list is destroyed below.
            result.add(new Name(HyperAPI.hyper_string_list_at(stringList, i)));
        }
        HyperAPI.hyper_string_list_destroy(stringList);
        return result;
    }

    /**
     * Creates a new schema in the database associated with this connection.
     * Throws an exception if a schema with the same name already exists.
     */
    public void createSchema(SchemaName schema) {
        createSchemaInternal(schema, true);
    }

    /**
     * Creates a new schema with the provided name in the database associated with this connection
     * without raising an exception if a schema with the same name already exists.
     * Nothing happens if the schema already exists, and no exception is thrown in this case.
     */
    public void createSchemaIfNotExists(SchemaName schema) {
        createSchemaInternal(schema, false);
    }

    private void createSchemaInternal(SchemaName schema, boolean failIfExists) {
        connection.throwIfClosed();
        final Pointer error = HyperAPI.hyper_create_schema(connection.handle(), schema.getDatabaseNameOrNull(), schema.getName().getUnescaped(), failIfExists);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /** Returns the names of all schemas in the database associated with this connection. */
    public List<SchemaName> getSchemaNames() {
        // Null means the current database, and the returned SchemaNames then carry a null database
        // part.
        return getSchemaNames(null);
    }

    /** Returns the names of all schemas in the specified database */
    public List<SchemaName> getSchemaNames(Name database) {
        final PointerByReference stringListRef = new PointerByReference();
        Pointer error = HyperAPI.hyper_get_schema_names(connection.handle(), database == null? null : database.getUnescaped(), stringListRef);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        final List<Name> unqualifiedNames = convertStringList(stringListRef.getValue());
        final List<SchemaName> qualifiedNames = new ArrayList<SchemaName>(unqualifiedNames.size());
        for (Name name : unqualifiedNames) {
            // Each name is qualified with the database exactly as passed, including null.
            qualifiedNames.add(new SchemaName(database, name));
        }
        return qualifiedNames;
    }

    /**
     * Returns the names of all the tables in a specified schema in the database associated
     * with this connection.
     */
    public List<TableName> getTableNames(SchemaName schema) {
        final PointerByReference stringListRef = new PointerByReference();
        Pointer error = HyperAPI.hyper_get_table_names(connection.handle(), schema.getDatabaseNameOrNull(), schema.getName().getUnescaped(), stringListRef);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        final List<Name> unqualifiedNames = convertStringList(stringListRef.getValue());
        final List<TableName> qualifiedNames = new ArrayList<TableName>(unqualifiedNames.size());
        for (Name name : unqualifiedNames) {
            // Each table name is qualified with the given schema, so its database part matches the
            // one queried.
            qualifiedNames.add(new TableName(schema, name));
        }
        return qualifiedNames;
    }

    /**
     * Creates a new Hyper database with the provided database name.
     * Throws an exception if a database with the same name already exists in the same location.
     */
    public void createDatabase(String databasePath) {
        createDatabaseInternal(databasePath, true);
    }

    /**
     * Creates a new Hyper database with the provided database name without raising an exception if a database with the same name already exists in the same location.
     * Nothing happens if the Hyper database already exists at the same location and no exception is thrown in this case.
     */
    public void createDatabaseIfNotExists(String databasePath) {
        createDatabaseInternal(databasePath, false);
    }

    private void createDatabaseInternal(String path, boolean failIfExists) {
        // Unlike table and schema creation there is no explicit closed check. handle() still
        // throws if the connection is closed.
        final Pointer error = HyperAPI.hyper_create_database(connection.handle(), path, failIfExists);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Attaches an existing database specified by 'databasePath' to the session.
     */
    public void attachDatabase(String databasePath) {
        // A null alias is passed to the native call in place of an alias name.
        final Pointer error = HyperAPI.hyper_attach_database(connection.handle(), databasePath, null);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Attaches an existing database specified by 'databasePath' to the session and
     * associates it with the 'databaseAlias' name.
     */
    public void attachDatabase(String databasePath, Name databaseAlias) {
        final Pointer error =
            HyperAPI.hyper_attach_database(connection.handle(), databasePath, databaseAlias.getUnescaped());
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Detaches the database associated with the provided database name from the session.
     */
    public void detachDatabase(Name databaseAlias) {
        final Pointer error = HyperAPI.hyper_detach_database(connection.handle(), databaseAlias.getUnescaped());
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Detaches all the attached databases from the session.
     */
    public void detachAllDatabases() {
        final Pointer error = HyperAPI.hyper_detach_all_databases(connection.handle());
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Removes the Hyper database specified by 'databasePath'. Throws an exception if the Hyper database doesn't exist.
     */
    public void dropDatabase(String databasePath) {
        dropDatabaseInternal(databasePath, true);
    }

    /**
     * Removes the Hyper database specified by 'databasePath'. Does nothing if the Hyper database doesn't exist at the specified location.
     */
    public void dropDatabaseIfExists(String databasePath) {
        dropDatabaseInternal(databasePath, false);
    }

    private void dropDatabaseInternal(String databasePath, boolean failIfNotExists) {
        final Pointer error = HyperAPI.hyper_drop_database(connection.handle(), databasePath, failIfNotExists);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Returns the connection associated with the catalog
     */
    public Connection getConnection() {
        connection.throwIfClosed();
        return connection;
    }


    /* ACTUAL IMPLEMENTATION DETAILS */


    /**
     * Retrieves the native table definition handle of the requested table.
     * The caller has to destroy the result using hyper_destroy_table_definition
     * when they're done.
     */
    private Pointer getNativeTableDefinitionHandleForName(TableName table) {
        // The caller owns the returned handle and must free it with
        // hyper_destroy_table_definition, including when later steps throw.
        PointerByReference schemaHandleRef = new PointerByReference();
        Pointer error = HyperAPI.hyper_get_table_definition(connection.handle(),
            table.getDatabaseNameOrNull(), table.getSchemaNameOrNull(), table.getName().getUnescaped(), schemaHandleRef);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        return schemaHandleRef.getValue();
    }
}
