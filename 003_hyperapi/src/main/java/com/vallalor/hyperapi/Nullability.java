package com.vallalor.hyperapi;

/**
 * The enumeration {@code Nullability} defines whether it is valid to supply a {@code null} value in a column.
 */
public enum Nullability {
    /**
     * Nullable column.
     */
    NULLABLE,

    /**
     * Non-nullable column.
     */
    NOT_NULLABLE,
}
