package com.vallalor.hyperapi;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * Representation of a table's {@code [database_name.][schema_name.]table_name}.
 * <p>
 * Instances of this class are immutable.
 * The database-, schema- and table-name parts are (case-sensitive) {@link Name} objects so escaping/unescaping
 * needs to be applied consistently.
 */
public final class TableName implements Comparable<TableName> {
    private static Comparator<TableName> tableNameComparator = initTableNameComparator();

    /**
     * a table name comparator that is null-safe
     */
    public static Comparator<TableName> nullSafeTableNameComparator = Comparator.nullsFirst(TableName::compareTo);

    /**
     * Orders by schema name with null schemas first, then by table name. Because SchemaName orders
     * by database first, missing parts sort before present ones at each level. For example, t <
     * s.t < db.s.t.
     */
    private static Comparator<TableName> initTableNameComparator() {
      return Comparator.comparing( (TableName name) -> name.schemaName, SchemaName.nullSafeSchemaNameComparator)
      .thenComparing( name -> name.tableName);
    }
    /**
     * tableName must be non-null, because equals, toString and the comparator use it unguarded. A
     * null schemaName leaves schema and database to the connection's defaults.
     */
    private Name tableName;
    private SchemaName schemaName;

    /**
     * Creates a table name consisting of {@code "tableName"}
     * using the default database and schema of the corresponding connection.
     *
     * @param tableName a name of a table
     */
    public TableName(Name tableName) {
        // Leaves schemaName null.
        this.tableName = tableName;
    }

    /**
     * Creates a table name {@code "tableName"}
     * using the default database and schema of the corresponding connection.
     *
     * @param tableName a name of a table
     */
    public TableName(String tableName) {
        this(new Name(tableName));
    }

    /**
     * Creates a table name {@code "schemaName"."tableName"}
     *
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(SchemaName schemaName, Name tableName) {
        this.tableName = tableName;
        this.schemaName = schemaName;
    }

    /**
     * Creates a table name consisting of {@code "schemaName"."tableName"}
     *
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(SchemaName schemaName, String tableName) {
        this(schemaName, new Name(tableName));
    }

    /**
     * Creates a table name consisting of {@code "schemaName"."tableName"} in the default database.
     *
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(Name schemaName, Name tableName) {
        // SchemaName(Name) leaves its database part null, so only schema and table are set.
        this(new SchemaName(schemaName), tableName);
    }

    /**
     * Creates a table name consisting of {@code "schemaName"."tableName"} in the default database.
     *
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(Name schemaName, String tableName) {
        this(new SchemaName(schemaName), new Name(tableName));
    }

    /**
     * Creates a table name consisting of {@code "schemaName"."tableName"} in the default database.
     *
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(String schemaName, String tableName) {
        this(new SchemaName(schemaName), new Name(tableName));
    }

    /**
     * Creates a table name consisting of {@code "schemaName"."tableName"} in the default database.
     *
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(String schemaName, Name tableName) {
        this(new SchemaName(schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(DatabaseName databaseName, Name schemaName, Name tableName) {
        // SchemaName(DatabaseName, Name) asserts that the schema name is non-null when assertions
        // are enabled.
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(DatabaseName databaseName, Name schemaName, String tableName) {
        this(new SchemaName(databaseName, schemaName), new Name(tableName));
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(DatabaseName databaseName, String schemaName, Name tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(DatabaseName databaseName, String schemaName, String tableName) {
        // Delegates to SchemaName(DatabaseName, String) and then to TableName(SchemaName, String).
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(Name databaseName, Name schemaName, Name tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(Name databaseName, Name schemaName, String tableName) {
        this(new SchemaName(databaseName, schemaName), new Name(tableName));
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(Name databaseName, String schemaName, Name tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(Name databaseName, String schemaName, String tableName) {
        this(new SchemaName(databaseName, schemaName), new Name(tableName));
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(String databaseName, Name schemaName, Name tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(String databaseName, Name schemaName, String tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(String databaseName, String schemaName, Name tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Creates a fully qualified table name consisting of {@code "databaseName"."schemaName"."tableName"}
     *
     * @param databaseName the database of the table
     * @param schemaName the schema of the table
     * @param tableName a name of a table
     */
    public TableName(String databaseName, String schemaName, String tableName) {
        this(new SchemaName(databaseName, schemaName), tableName);
    }

    /**
     * Gets the SQL string for the uniquely-qualified table name.
     *
     * @return the SQL string for the unique (maybe fully qualified) table name
     */
    @Override
    public String toString() {
        // Joins schema and table with a dot. The schema's own toString adds the database part when
        // present, which gives three dotted parts.
        if (schemaName != null) {
            return schemaName.toString() + "." + tableName.toString();
        } else {
            return tableName.toString();
        }
    }

    /**
     * The unqualified name of this table
     *
     * @return the name part of the table itself as a {@link Name} object.
     */
    public Name getName() {
        return tableName;
    }

    public Optional<SchemaName> getSchemaName() {
        return Optional.ofNullable(schemaName);
    }

    public Optional<DatabaseName> getDatabaseName() {
        // A table name without a schema cannot carry a database, so the result is empty then.
        return schemaName != null ? schemaName.getDatabaseName() : Optional.empty();
    }

    String getSchemaNameOrNull() {
        if (schemaName != null) {
            // Returns the unescaped text for the native API, or null when there is no schema.
            return schemaName.getName().getUnescaped();
        } else {
            return null;
        }
    }

    String getDatabaseNameOrNull() {
        if (schemaName != null) {
            return schemaName.getDatabaseNameOrNull();
        } else {
            return null;
        }
    }

    /**
     * Is this table name fully-qualified?
     */
    public boolean isFullyQualified() {
        // Needs both a schema and a database; a schema-only name is not fully qualified.
        return schemaName != null && schemaName.isFullyQualified();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof TableName) {
            final TableName other = (TableName) that;
            // schemaName may be null, hence Objects.equals; tableName is compared directly.
            return  Objects.equals(schemaName, other.schemaName) && tableName.equals(other.tableName);
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(TableName other) {
        // Null is rejected here. Use nullSafeTableNameComparator when entries may be null.
        if (other == null) {
            throw new IllegalArgumentException();
        }
      return tableNameComparator.compare(this, other);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so hash codes stay consistent with equality.
        return Objects.hash(schemaName, tableName);
    }
}
