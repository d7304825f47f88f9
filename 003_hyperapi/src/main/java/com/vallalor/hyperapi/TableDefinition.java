package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A table definition describes a tables structure.
 * <p>
 * It consists of a qualified {@link TableName}, a list of columns, and persistence information
 */
public final class TableDefinition {

    /**
     * Contains all the information for a column. This consists of column name, SQL type,
     * collation information and nullability.
     */
    public static final class Column {
        /**
         * Column has no setters, so all four fields are fixed at construction.
         */
        private Name name;
        private SqlType type;
        private Nullability nullability;
        private String collation;

        /**
         * Creates a Column.
         *
         * @param columnName  the column's name
         * @param type        the column's SQL type
         * @param collation   the collation's name
         * @param nullability the column's nullability setting
         * @throws IllegalArgumentException when the column type does not support collation and the collation is non-empty
         */
        public Column(Name columnName, SqlType type, String collation, Nullability nullability) {
            this.name = columnName;
            this.type = type;
            this.nullability = nullability;
            this.collation = collation;
            // type must be non-null. collation must also be non-null because isEmpty is called on
            // it; pass "" for no collation.
            TypeTag tag = type.getTag();
            // Only TEXT, VARCHAR and CHAR accept a collation. An empty collation is accepted for
            // any type.
            if (!collation.isEmpty()
                    && tag != TypeTag.TEXT
                    && tag != TypeTag.VARCHAR
                    && tag != TypeTag.CHAR
            ) {
                throw new IllegalArgumentException("Collation is not supported for data type " + tag + ".");
            }
        }

        /**
         * Creates a Column with the given nullability and collation.
         *
         * @param columnName  the column's name
         * @param type        the column's SQL type
         * @param collation   the collation's name
         * @param nullability the column's nullability setting
         * @throws IllegalArgumentException when the column type does not support collation and the collation is non-empty
         */
        public Column(String columnName, SqlType type, String collation, Nullability nullability) {
            this(new Name(columnName), type, collation, nullability);
        }

        /**
         * Creates a Column with the given collation.
         *
         * @param columnName the column's name
         * @param type       the column's SQL type
         * @param collation  the collation's name
         * @throws IllegalArgumentException when the column type does not support collation and the collation is non-empty
         */
        public Column(String columnName, SqlType type, String collation) {
            this(new Name(columnName), type, collation);
        }

        /**
         * Creates a Column with the given collation.
         *
         * @param columnName the column's name
         * @param type       the column's SQL type
         * @param collation  the collation's name
         * @throws IllegalArgumentException when the column type does not support collation and the collation is non-empty
         */
        public Column(Name columnName, SqlType type, String collation) {
            // Nullability defaults to NULLABLE.
            this(columnName, type, collation, Nullability.NULLABLE);
        }

        /**
         * Creates a Column with the given nullability and empty collation.
         *
         * @param columnName  the column's name
         * @param type        the column's SQL type
         * @param nullability the column's nullability setting
         */
        public Column(String columnName, SqlType type, Nullability nullability) {
            this(new Name(columnName), type, nullability);
        }

        /**
         * Creates a Column with the given nullability and empty collation.
         *
         * @param columnName  the column's name
         * @param type        the column's SQL type
         * @param nullability the column's nullability setting
         */
        public Column(Name columnName, SqlType type, Nullability nullability) {
            // "" means no collation, so this overload never fails the collation check.
            this(columnName, type, "", nullability);
        }

        /**
         * Creates a Column with default nullability and empty collation.
         *
         * @param columnName the column's name
         * @param type       the column's SQL type
         */
        public Column(String columnName, SqlType type) {
            this(new Name(columnName), type);
        }

        /**
         * Creates a Column with default nullability and empty collation.
         *
         * @param columnName the column's name
         * @param type       the column's SQL type
         */
        public Column(Name columnName, SqlType type) {
            this(columnName, type, "", Nullability.NULLABLE);
        }

        /**
         * Gets the column's name
         *
         * @return the column's name
         */
        public Name getName() {
            return name;
        }

        /**
         * Gets the column's SQL type
         *
         * @return the column's SQL type
         */
        public SqlType getType() {
            return type;
        }

        /**
         * Gets the column's nullability
         *
         * @return the column's nullability
         */
        public Nullability getNullability() {
            return nullability;
        }

        /**
         * Gets the column's collation
         *
         * @return the column's collation
         */
        public String getCollation() {
            return collation;
        }

    }

    private TableName tableName;
    private List<Column> columns;
    private Persistence persistence;

    /**
     * Creates a table definition with the given columns and persistence that belongs into the given table.
     *
     * @param tableName   the table's name
     * @param columns     the table's columns
     * @param persistence the persistence setting
     */
    public TableDefinition(TableName tableName, List<Column> columns, Persistence persistence) {
        this.tableName = tableName;
        // The list is stored as given, not copied. addColumn therefore appends to the caller's
        // list and needs a mutable one, and getColumns hands out this same list.
        this.columns = columns;
        this.persistence = persistence;
    }

    /**
     * Creates a table definition with the given columns that belongs into the given table and is permanent.
     *
     * @param tableName the table's name
     * @param columns   the table's columns
     */
    public TableDefinition(TableName tableName, List<Column> columns) {
        this(tableName, columns, Persistence.PERMANENT);
    }

    /**
     * Constructs an empty table definition for a table with the given name and persistence
     * (either {@link Persistence#PERMANENT} or {@link Persistence#TEMPORARY}).
     *
     * @param tableName   the table's name
     * @param persistence the persistence setting
     */
    public TableDefinition(TableName tableName, Persistence persistence) {
        // Gets a fresh mutable list, so addColumn works on this definition.
        this(tableName, new ArrayList<>(), persistence);
    }

    /**
     * Constructs an empty table definition for a table with the given name that is permanent.
     *
     * @param tableName the table's name
     */
    public TableDefinition(TableName tableName) {
        this(tableName, new ArrayList<>(), Persistence.PERMANENT);
    }

    /**
     * Constructs a table definition from the given table_definition created by the Hyper C API
     *
     * @param handle a table_definition object created by the Hyper C API
     * @return a TableDefinition object equivalent to the native table_definition
     */
    static TableDefinition constructFromNativeHandle(Pointer handle) {
        NativeHandleHelpers.assertHandleNotNull(handle);

        // These native strings are unescaped names. They are read first so the code can decide how
        // qualified the TableName is.
        String dbName = HyperAPI.hyper_table_definition_database_name(handle);
        String schemaName = HyperAPI.hyper_table_definition_schema_name(handle);
        String tableName = HyperAPI.hyper_table_definition_table_name(handle);

        TableName name;
        // A null or empty name counts as absent. A database name gives a three-part name;
        // otherwise a schema gives two parts; otherwise the table name stands alone.
        if (dbName != null && !dbName.isEmpty()) {
            name = new TableName(dbName, schemaName, tableName);
        } else if (schemaName != null && !schemaName.isEmpty()) {
            name = new TableName(schemaName, tableName);
        } else {
            name = new TableName(tableName);
        }
        // Persistence.valueOf receives the native int value.
        Persistence persistence = Persistence.valueOf(HyperAPI.hyper_table_definition_table_persistence(handle));
        return new TableDefinition(name, getColumnsFromNativeHandle(handle), persistence);
    }

    /**
     * Gets the columns from the given table_definition created by the Hyper C API
     *
     * @param handle a table_definition object created by the Hyper C API
     * @return a List of Column objects matching the native columns
     */
    static List<Column> getColumnsFromNativeHandle(Pointer handle) {
        // Columns are read by position from 0 to columnCount - 1, so the native order is kept.
        int columnCount = HyperAPI.hyper_table_definition_column_count(handle);
        List<Column> columns = new ArrayList<>(columnCount);

        for (int position = 0; position < columnCount; position++) {
            String name = HyperAPI.hyper_table_definition_column_name(handle, position);
            SqlType type = new SqlType(handle, position);
            // The native collation goes through the Column check, so a collation on a non-string
            // type throws IllegalArgumentException here.
            String collation = HyperAPI.hyper_table_definition_column_collation(handle, position);
            boolean nullable = HyperAPI.hyper_table_definition_column_is_nullable(handle, position);
            Nullability nullability = nullable ? Nullability.NULLABLE : Nullability.NOT_NULLABLE;

            Column column = new Column(name, type, collation, nullability);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Gets the columns of this table definition
     *
     * @return the columns of this table definition
     */
    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Creates a new table definition which has the same table name and persistence but only contains the specified
     * columns of this table definition.
     * The specified columns will be in the order of the input.
     *
     * @param columnNames the columns to take as subset of this table definition.
     * @return new table definition with the specified column subset.
     */
    TableDefinition getSubset(String[] columnNames) {
        // The new definition shares the table name and persistence with this one. It gets its own
        // list but holds the same Column objects.
        TableDefinition result = new TableDefinition(this.tableName, this.getPersistence());

        // Column order follows columnNames, and a repeated name adds the same column twice. An
        // unknown name throws IllegalArgumentException.
        for (String columnName : columnNames) {
            result.addColumn(this.getColumnByName(columnName)
                    .orElseThrow(() -> new IllegalArgumentException("There is no column named " + columnName)));
        }
        return result;
    }

    /**
     * Creates a new table definition which has the same table name and persistence but only contains the specified
     * columns of this table definition.
     * The specified columns will be in the order of the input.
     *
     * @param columnMappings the columns to take as subset of this table definition.
     * @return new table definition with the specified column subset.
     */
    TableDefinition getSubset(List<Inserter.ColumnMapping> columnMappings) {
        TableDefinition result = new TableDefinition(this.tableName, this.getPersistence());

        // Same rules as the String[] overload, keyed by each mapping's column name.
        for (Inserter.ColumnMapping columnMapping : columnMappings) {
            result.addColumn(this.getColumnByName(columnMapping.getColumnName())
                    .orElseThrow(() -> new IllegalArgumentException("There is no column named " + columnMapping.getColumnName())));
        }
        return result;
    }

    /**
     * Gets the column at the given position
     *
     * @param position the position of the column within the list of columns
     */
    public Column getColumn(int position) {
        // An out-of-range position throws IndexOutOfBoundsException from List.get.
        return columns.get(position);
   }

    /**
     * Gets the column with the given name
     *
     * @param columnName the name of the column
     * @return the column or {@code Optional.empty()} if no such column exists
     */
    public Optional<Column> getColumnByName(String columnName) {
        // The string is wrapped in a Name and matched with Name.equals, so matching is
        // case-sensitive.
        return getColumnByName(new Name(columnName));
    }

    /**
     * Gets the column with the given name
     *
     * @param columnName the name of the column
     * @return the column or {@code Optional.empty()} if no such column exists
     */
    public Optional<Column> getColumnByName(Name columnName) {
        // Linear scan that returns the first match. If names are duplicated, the later columns are
        // never found.
        for (Column column : columns) {
            if (column.name.equals(columnName)) {
                return Optional.of(column);
            }
        }
        return Optional.empty();
    }

    /**
     * Gets the position of the column with the given name or {@code Optional.empty()} if there is no such column
     *
     * @param columnName the name of the column
     * @return position of column with the given name or empty if no such column exists
     */
    public OptionalInt getColumnPositionByName(String columnName) {
        return getColumnPositionByName(new Name(columnName));
    }

    /**
     * Gets the position of the column with the given name or {@code Optional.empty()} if there is no such column
     *
     * @param columnName the name of the column
     * @return position of column with the given name or empty if no such column exists
     */
    public OptionalInt getColumnPositionByName(Name columnName) {
        // Follows the same first-match rule as getColumnByName. The result is the index into
        // getColumns().
        for (int position = 0; position < columns.size(); position++) {
            if (columns.get(position).name.equals(columnName)) {
                return OptionalInt.of(position);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Gets the number of columns in this table definition
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Gets the name of the table (potentially fully qualified)
     *
     * @return the name of the table
     */
    public TableName getTableName() {
        return tableName;
    }

    /**
     * Sets (or overwrites) the name of this table
     *
     * @param tableName a (potentially fully qualified) name of the table
     */
    public TableDefinition setTableName(TableName tableName) {
        // Returns this so calls can be chained; setPersistence and addColumn do the same.
        this.tableName = tableName;
        return this;
    }

    /**
     * Gets the persistence setting
     *
     * @return the persistence setting
     */
    public Persistence getPersistence() {
        return persistence;
    }

    /**
     * Sets the table persistence
     *
     * @param persistence the persistence setting
     */
    public TableDefinition setPersistence(Persistence persistence) {
        this.persistence = persistence;
        return this;
    }

    /**
     * Appends a column to this table definition. Names must be unique.
     *
     * @param column the column to be appended to the table definition
     */
    public TableDefinition addColumn(Column column) {
        // Uniqueness is not checked here. A duplicate is appended, and lookups by name return the
        // earlier column.
        columns.add(column);
        return this;
    }

    /**
     * Appends a column to this table with the given name, SQL type, collation and nullability. Names must be unique.
     *
     * @param columnName  the named of the column to be added to the table definition
     * @param type        the SQL type of the column to be added to the table definition
     * @param collation   the collation of the column to be added to the table definition
     * @param nullability the nullability of the column to be added to the table definition
     */
    public TableDefinition addColumn(String columnName, SqlType type, String collation, Nullability nullability) {
        columns.add(new Column(columnName, type, collation, nullability));
        return this;
    }

    /**
     * Appends a column to this table with the given name, SQL type and collation. Names must be unique.
     *
     * @param columnName the named of the column to be added to the table definition
     * @param type       the SQL type of the column to be added to the table definition
     * @param collation  the collation of the column to be added to the table definition
     */
    public TableDefinition addColumn(String columnName, SqlType type, String collation) {
        columns.add(new Column(columnName, type, collation));
        return this;
    }

    /**
     * Appends a column to this table definition with the given name, SQL type and nullability. Names must be unique.
     *
     * @param columnName  the named of the column to be added to the table definition
     * @param type        the SQL type of the column to be added to the table definition
     * @param nullability the nullability of the column to be added to the table definition
     */
    public TableDefinition addColumn(String columnName, SqlType type, Nullability nullability) {
        columns.add(new Column(columnName, type, nullability));
        return this;
    }

    /**
     * Appends a column to this table definition with the given name and SQL type. Names must be unique.
     * The column collation is an empty string and the nullability is NULLABLE
     *
     * @param columnName the named of the column to be added to the table definition
     * @param type       the SQL type of the column to be added to the columns list
     */
    public TableDefinition addColumn(String columnName, SqlType type) {
        columns.add(new Column(columnName, type));
        return this;
    }

    /**
     * Creates a native table definition handle from this Java object
     */
    Pointer createNativeTableDefinition() {
        // Passes the unescaped parts. Database and schema are null when the table name lacks them.
        Pointer schemaHandle = HyperAPI.hyper_create_table_definition(
                this.getTableName().getDatabaseNameOrNull(),
                this.getTableName().getSchemaNameOrNull(),
                this.getTableName().getName().getUnescaped(),
                this.getPersistence().getValue(),
                false);
        // A null handle is treated as an allocation failure.
        if (schemaHandle == null) {
            throw new OutOfMemoryError();
        }

        // Columns are added in list order, which becomes their position in the native definition.
        for (TableDefinition.Column column : this.getColumns()) {
            // Only the tag's int value and the modifier (-1 for none) describe the type; the OID
            // is not passed.
            Pointer error = HyperAPI.hyper_table_definition_add_column(
                    schemaHandle,
                    column.name.getUnescaped(),
                    column.type.getTag().getValue(),
                    column.type.getInternalTypeModifier().orElse(SqlType.HYPER_UNUSED_MODIFIER),
                    column.collation,
                    column.nullability == Nullability.NULLABLE);

            if (error != null) {
                // The handle is destroyed before throwing so a partly built definition is not
                // leaked. HyperException wraps the native error.
                HyperAPI.hyper_destroy_table_definition(schemaHandle);
                throw new HyperException(error);
            }
        }
        // On success, the caller takes ownership of the returned handle.
        return schemaHandle;
    }
}
