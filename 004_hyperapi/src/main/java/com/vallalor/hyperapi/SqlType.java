package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.util.Comparator;
import java.util.Objects;
import java.util.OptionalInt;

/** SQL type of a Hyper database column */
public final class SqlType implements Comparable<SqlType> {
    /**
     * Modifier value for types that take none. getInternalTypeModifier turns it into an empty
     * optional.
     */
    static int HYPER_UNUSED_MODIFIER = -1;
    /**
     * These OIDs are what getInternalOid returns. equals, hashCode and compareTo all include the
     * OID.
     */
    static int HYPER_BOOL_OID = 16;
    static int HYPER_BIG_INT_OID = 20;
    static int HYPER_SMALL_INT_OID = 21;
    static int HYPER_INT_OID = 23;
    static int HYPER_NUMERIC_OID = 1700;
    static int HYPER_FLOAT_OID = 700;
    static int HYPER_DOUBLE_OID = 701;
    static int HYPER_OID_OID = 26;
    static int HYPER_BYTES_OID = 17;
    static int HYPER_TEXT_OID = 25;
    static int HYPER_VARCHAR_OID = 1043;
    static int HYPER_CHAR1_OID = 18;
    static int HYPER_CHAR_OID = 1042;
    static int HYPER_JSON_OID = 114;
    static int HYPER_DATE_OID = 1082;
    static int HYPER_INTERVAL_OID = 1186;
    static int HYPER_TIME_OID = 1083;
    static int HYPER_TIMESTAMP_OID = 1114;
    static int HYPER_TIMESTAMP_TZ_OID = 1184;
    static int HYPER_GEOGRAPHY_OID = 5003;

    private TypeTag tag;
    private int oid;
    private int modifier;

    /**
     * The modifier is kept in its encoded form. Precision, scale and max length are decoded from
     * it only on request.
     */
    SqlType(TypeTag tag, int oid, int modifier) {
        this.tag = tag;
        this.oid = oid;
        this.modifier = modifier;
    }

    SqlType(Pointer handle, int position) {
        // The handle is a table definition, and position selects the column whose tag, OID and
        // modifier are read.
        NativeHandleHelpers.checkHandleNotNull(handle);

        tag = TypeTag.valueOf(HyperAPI.hyper_table_definition_column_type_tag(handle, position));
        oid = HyperAPI.hyper_table_definition_column_type_oid(handle, position);
        modifier = HyperAPI.hyper_table_definition_column_type_modifier(handle, position);
    }

    SqlType(TypeTag tag, int oid) {
        this(tag, oid, HYPER_UNUSED_MODIFIER);
    }

    /** Returns an {@link SqlType} for a boolean column. */
    public static SqlType bool() {
        return new SqlType(TypeTag.BOOL, HYPER_BOOL_OID);
    }

    /** Returns an {@link SqlType} for a large integer column. */
    public static SqlType bigInt() {
        return new SqlType(TypeTag.BIG_INT, HYPER_BIG_INT_OID);
    }

    /** Returns an {@link SqlType} for a small integer column. */
    public static SqlType smallInt() {
        return new SqlType(TypeTag.SMALL_INT, HYPER_SMALL_INT_OID);
    }

    /** Returns an {@link SqlType} for an integer column. */
    public static SqlType integer() {
        return new SqlType(TypeTag.INT, HYPER_INT_OID);
    }

    /** Returns an {@link SqlType} for a numeric column with the specified {@code precision} and {@code scale}. */
    public static SqlType numeric(int precision, int scale) {
        // The native library packs precision and scale into one modifier, and getPrecision and
        // getScale unpack it.
        return new SqlType(TypeTag.NUMERIC, HYPER_NUMERIC_OID, HyperAPI.hyper_encode_numeric_modifier(precision, scale));
    }

    /** Returns an {@link SqlType} for a single precision floating point number column. */
    public static SqlType real() {
        return new SqlType(TypeTag.FLOAT, HYPER_FLOAT_OID);
    }

    /** Returns an {@link SqlType} for a double precision floating point number column. */
    public static SqlType doublePrecision() {
        return new SqlType(TypeTag.DOUBLE, HYPER_DOUBLE_OID);
    }

    /**
     * Returns an {@link SqlType} for a 4-byte unsigned integer column.
     *
     * Numeric value must be between 0 and high (2^32 - 1).
     *
     * Note: We recommend to use integer() or bigInt() to get safe signed integer columns of larger widths.
     * */
    public static SqlType oid() {
        return new SqlType(TypeTag.OID, HYPER_OID_OID);
    }

    /** Returns an {@link SqlType} for a byte array column. */
    public static SqlType bytes() {
        return new SqlType(TypeTag.BYTES, HYPER_BYTES_OID);
    }

    /** Returns an {@link SqlType} for a text string column. */
    public static SqlType text() {
        return new SqlType(TypeTag.TEXT, HYPER_TEXT_OID);
    }

    /** Returns an {@link SqlType} for a text string with declared maximum length. */
    public static SqlType varchar(int maxLength) {
        // The maximum length is packed into the modifier, and getMaxLength decodes it again.
        return new SqlType(TypeTag.VARCHAR, HYPER_VARCHAR_OID, HyperAPI.hyper_encode_string_modifier(maxLength));
    }

    /**
     * Returns an {@link SqlType} for a text string with fixed maximum length.
     *
     * A maximum length of one uses a dedicated single-character OID.
     */
    public static SqlType character(int maxLength) {
        // Because the OID differs, character(1) is never equal to character(n) for any other n.
        return new SqlType(TypeTag.CHAR, maxLength == 1 ? HYPER_CHAR1_OID : HYPER_CHAR_OID,
            HyperAPI.hyper_encode_string_modifier(maxLength));
    }

    /** Returns an {@link SqlType} for a json column.  */
    public static SqlType json() {
        return new SqlType(TypeTag.JSON, HYPER_JSON_OID);
    }

    /** Returns an {@link SqlType} for a date column.  */
    public static SqlType date() {
        return new SqlType(TypeTag.DATE, HYPER_DATE_OID);
    }

    /** Returns an {@link SqlType} for a combined yearly, monthly, daily, and secondly time interval.   */
    public static SqlType interval() {
        return new SqlType(TypeTag.INTERVAL, HYPER_INTERVAL_OID);
    }

    /** Returns an {@link SqlType} for a secondly time of day column. */
    public static SqlType time() {
        return new SqlType(TypeTag.TIME, HYPER_TIME_OID);
    }

    /** Returns an {@link SqlType} for a column combining date and secondly time of day. */
    public static SqlType timestamp() {
        return new SqlType(TypeTag.TIMESTAMP, HYPER_TIMESTAMP_OID);
    }

    /** Returns an {@link SqlType} for a timestamp with time zone information column. */
    public static SqlType timestampTz() {
        return new SqlType(TypeTag.TIMESTAMP_TZ, HYPER_TIMESTAMP_TZ_OID);
    }

    /**
     * Returns an {@link SqlType} for a column storing geographic types
     *
     * You can read and write them using byte arrays.
     */
    public static SqlType geography() {
        return new SqlType(TypeTag.GEOGRAPHY, HYPER_GEOGRAPHY_OID);
    }

    /**
     * Returns the {@link TypeTag} of this type.
     *
     * In many cases this is what you need for processing column types.
     *
     * @return The {@link TypeTag} for this type.
     */
    public TypeTag getTag() {
        return tag;
    }

    /**
     * Returns the internal OID that uniquely identifies this type.
     *
     * @return The internal OID.
     */
    public int getInternalOid() {
        return oid;
    }

    /**
     * Returns the modifier field for this type.
     *
     * The modifier typically encodes additional constraints for the type, such as max length
     * for strings or precision and scale for numerics.
     *
     * @return The modifier.
     */
    public OptionalInt getInternalTypeModifier() {
        // -1 marks an unused modifier.
        if (modifier == HYPER_UNUSED_MODIFIER) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(modifier);
    }

    /**
     * Returns the type modifier for this type if this is a {@link TypeTag#NUMERIC} type.
     *
     * @return The precision of this numeric type or nothing if this is not a {@link TypeTag#NUMERIC} type.
     */
    public OptionalInt getPrecision() {
        if (tag == TypeTag.NUMERIC) {
            // Only NUMERIC modifiers are decoded. Other tags return empty without calling the
            // native decoder.
            return OptionalInt.of(HyperAPI.hyper_get_precision_from_modifier(modifier));
        } else {
            return OptionalInt.empty();
        }
    }

    /**
     * Returns the type modifier for this type if this is a {@link TypeTag#NUMERIC} type.
     *
     * @return The scale of this numeric type or nothing if this is not a {@link TypeTag#NUMERIC} type.
     */
    public OptionalInt getScale() {
        if (tag == TypeTag.NUMERIC) {
            return OptionalInt.of(HyperAPI.hyper_get_scale_from_modifier(modifier));
        } else {
            return OptionalInt.empty();
        }
    }

    /**
     * Returns the type modifier for this type if this is a {@link TypeTag#CHAR} or {@link TypeTag#VARCHAR} type.
     *
     * @return The max_length of this string type or nothing if this is not a {@link TypeTag#CHAR} or a {@link TypeTag#VARCHAR} type.
     */
    public OptionalInt getMaxLength() {
        if (tag == TypeTag.CHAR || tag == TypeTag.VARCHAR) {
            return OptionalInt.of(HyperAPI.hyper_get_max_length_from_modifier(modifier));
        } else {
            return OptionalInt.empty();
        }
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof SqlType) {
            SqlType other = (SqlType) that;
            // All three fields must match, so two VARCHAR types with different maximum lengths are
            // not equal.
            return tag.equals(other.tag) && oid == other.oid && modifier == other.modifier;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(tag, oid, modifier);
    }

    @Override
    public int compareTo(SqlType other) {
        // Orders by tag, then modifier, then OID, with tags in enum declaration order. Since all
        // three fields take part, compareTo returns 0 exactly when equals is true.
        return Comparator.comparing((SqlType type) -> type.tag)
            .thenComparing(type -> type.modifier)
            .thenComparing(type -> type.oid)
            .compare(this, other);
    }

    @Override
    public String toString() {
        if (tag == TypeTag.CHAR || tag == TypeTag.VARCHAR) {
            // Appends the maximum length in parentheses, e.g. (20). The 0 fallback is never used,
            // because this branch only runs for tags that have a maximum length.
            return tag.toString() + '(' + getMaxLength().orElse(0) + ')';
        } else if (tag == TypeTag.NUMERIC) {
            // Appends precision and scale, e.g. (18, 2).
            return tag.toString() + '(' + getPrecision().orElse(0) + ", " + getScale().orElse(0) + ')';
        }
        return tag.toString();
    }
}
