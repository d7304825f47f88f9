package com.vallalor.hyperapi;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * Representation of a schema's {@code [database_name.]schema_name}
 * <p>
 * Instances of this class are immutable.
 * The database- and schema-name parts are (case-sensitive) {@link Name} objects so escaping/unescaping
 * needs to be applied consistently.
 */
public final class SchemaName implements Comparable<SchemaName> {
    private static Comparator<SchemaName> schemaNameComparator = initSchemaNameComparator();

    /**
     * A comparator for SchemaNames that is null-safe.
     */
    public static Comparator<SchemaName> nullSafeSchemaNameComparator = Comparator.nullsFirst(SchemaName::compareTo);

    /**
     * Orders by database name first, then by schema name. The database comparator puts null first,
     * so an unqualified schema name sorts before every qualified one.
     */
    private static Comparator<SchemaName> initSchemaNameComparator() {
      return Comparator.comparing( (SchemaName name) -> name.databaseName, DatabaseName.nullSafeDatabaseNameComparator)
      .thenComparing( name -> name.schemaName);
    }

    /**
     * schemaName must be non-null, because equals, toString and the comparator use it without a
     * check. databaseName is null for an unqualified name.
     */
    private Name schemaName;
    private DatabaseName databaseName;

    /**
     * Creates a schema name from a name (that is: not fully-qualified).
     *
     * @param schemaName the name of the schema
     */
    public SchemaName(Name schemaName) {
        // Leaves databaseName null, so the result is unqualified.
        this.schemaName = schemaName;
    }

    /**
     * Creates a schema name from a string (that is: not fully-qualified).
     *
     * @param schemaName the name of a schema
     */
    public SchemaName(String schemaName) {
        this(new Name(schemaName));
    }

    /**
     * Creates a fully qualified schema name
     *
     * @param databaseName the database name
     * @param schemaName   the name of a schema
     */
    public SchemaName(DatabaseName databaseName, Name schemaName) {
        // This check runs only when assertions are enabled.
        assert (schemaName != null);
        this.schemaName = schemaName;
        this.databaseName = databaseName;
    }

    /**
     * Creates a fully qualified schema name
     *
     * @param databaseName the database name
     * @param schemaName   the name of a schema
     */
    public SchemaName(Name databaseName, Name schemaName) {
        // A null database Name gives an unqualified schema name instead of a wrapped null.
        this((databaseName == null) ? null : new DatabaseName(databaseName), schemaName);
    }

    /**
     * Creates a fully qualified schema name
     *
     * @param databaseName the database name
     * @param schemaName   the name of a schema
     */
    public SchemaName(String databaseName, Name schemaName) {
        // Unlike the Name overload, there is no null check here; the string is always wrapped in a
        // DatabaseName.
        this(new DatabaseName(databaseName), schemaName);
    }

    /**
     * Creates a fully qualified schema name
     *
     * @param databaseName the database name
     * @param schemaName   the name of a schema
     */
    public SchemaName(DatabaseName databaseName, String schemaName) {
        this(databaseName, new Name(schemaName));
    }

    /**
     * Creates a fully qualified schema name
     *
     * @param databaseName the database name
     * @param schemaName   the name of a schema
     */
    public SchemaName(Name databaseName, String schemaName) {
        this(new DatabaseName(databaseName), new Name(schemaName));
    }

    /**
     * Creates a fully qualified schema name
     *
     * @param databaseName the database name
     * @param schemaName   the name of a schema
     */
    public SchemaName(String databaseName, String schemaName) {
        this(new DatabaseName(databaseName), new Name(schemaName));
    }

    /**
     * Gets the SQL string for the schema name
     *
     * @return the SQL string for the (maybe fully qualified) schema name
     */
    @Override
    public String toString() {
        if (databaseName != null) {
            // Each part is rendered by its own toString and the parts are joined with a dot.
            return databaseName.toString() + "." + schemaName.toString();
        } else {
            return schemaName.toString();
        }
    }

    /**
     * The unqualified name of this schema
     *
     * @return the name part of the schema itself as a {@link Name} object.
     */
    public Name getName() {
        return schemaName;
    }

    public Optional<DatabaseName> getDatabaseName() {
        return Optional.ofNullable(databaseName);
    }

    String getDatabaseNameOrNull() {
        if (databaseName != null) {
            // Returns the unescaped text, which is the form the native API takes, or null when the
            // name is unqualified.
            return databaseName.getName().getUnescaped();
        } else {
            return null;
        }
    }

    /**
     * Is this schema name fully-qualified?
     */
    public boolean isFullyQualified() {
        return databaseName != null;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof SchemaName) {
            final SchemaName other = (SchemaName) that;
            // databaseName may be null, hence Objects.equals; schemaName is compared directly.
            return Objects.equals(databaseName, other.databaseName) && schemaName.equals(other.schemaName);
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(SchemaName other) {
        // Null is rejected here. Use nullSafeSchemaNameComparator to order collections that
        // contain nulls.
        if (other == null) {
            throw new IllegalArgumentException();
        }
      return schemaNameComparator.compare(this, other);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so hash codes stay consistent with equality.
        return Objects.hash(databaseName, schemaName);
    }
}
