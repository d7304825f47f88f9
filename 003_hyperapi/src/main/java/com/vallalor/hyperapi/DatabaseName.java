/*
 * Wraps a Name as a database name, and equality, hashing, ordering and text all come from that
 * wrapped Name, so two instances built from equal names behave as one key.
 */
package com.vallalor.hyperapi;

import java.util.Comparator;
import java.util.Objects;

/**
 * Name of a database.
 */
public final class DatabaseName implements Comparable<DatabaseName> {

    /**
     * Puts null before any name, so lists holding nulls can be sorted, while compareTo itself
     * rejects a null argument.
     */
    public static Comparator<DatabaseName> nullSafeDatabaseNameComparator = Comparator.nullsFirst(DatabaseName::compareTo);

    private Name databaseName;

    public DatabaseName(String databaseName) {
        this(new Name(databaseName));
    }

    public DatabaseName(Name databaseName) {
        // Checked only when assertions are enabled; otherwise a null is stored.
        assert(databaseName != null);
        this.databaseName = databaseName;
    }

    /** The database name's string representation, as given by its {@link Name} */
    @Override
    public String toString() {
        return databaseName.toString();
    }

    public Name getName() { return databaseName; }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof DatabaseName) {
            final DatabaseName other = (DatabaseName) that;
            return databaseName.equals(other.databaseName);
        }
        return false;
    }

    @Override
    public int compareTo(DatabaseName other) {
        if (other == null) throw new IllegalArgumentException();
        // Order follows Name's natural ordering.
        return Comparator.comparing((DatabaseName name) -> name.databaseName).compare(this, other);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, keeping equal names hash-equal.
        return Objects.hash(databaseName);
    }
}
