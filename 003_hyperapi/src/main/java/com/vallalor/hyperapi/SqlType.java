package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.util.Comparator;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * The type of a database column, consisting of a {@link TypeTag} and (optional) modifier
 */
public final class SqlType implements Comparable<SqlType> {
    /**
     * Marks a type without a modifier. getInternalTypeModifier reports it as empty.
     */
    static int HYPER_UNUSED_MODIFIER = -1;
    /**
     * These OIDs are stored next to the TypeTag. Tag, OID and modifier together decide equality.
     */
    static int HYPER_BOOL_OID = 16;
    static int HYPER_BIG_INT_OID = 20;
    static int HYPER_SMALL_INT_OID = 21;
    static int HYPER_INT_OID = 23;
    static int HYPER_NUMERIC_OID = 1700;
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

    /**
     * tag, oid and modifier together define equality, hashing and ordering.
     */
    private TypeTag tag;
    private int oid;
    private int modifier;

    SqlType(TypeTag tag, int oid, int modifier) {
        this.tag = tag;
        this.oid = oid;
        this.modifier = modifier;
    }

    SqlType(Pointer handle, int position) {
        // Reads the type of the column at the given position of a native table definition.
        // TypeTag.valueOf yields null for a tag value it does not know.
        NativeHandleHelpers.checkHandleNotNull(handle);
        this.tag = TypeTag.valueOf(HyperAPI.hyper_table_definition_column_type_tag(handle, position));
        this.oid = HyperAPI.hyper_table_definition_column_type_oid(handle, position);
        this.modifier = HyperAPI.hyper_table_definition_column_type_modifier(handle, position);
    }

    /**
     * Creates a SqlType without modifier
     */
    SqlType(TypeTag tag, int oid) {
        this(tag, oid, HYPER_UNUSED_MODIFIER);
    }

    /**
     * Gets the SQL type for a 8-bit boolean value
     *
     * @return the SqlType for an SQL boolean type
     */
    public static SqlType bool() {
        return new SqlType(TypeTag.BOOL, HYPER_BOOL_OID);
    }

    /**
     * Gets the SQL type for a 64-bit signed integer
     *
     * @return the SqlType for an 64-bit signed integer
     */
    public static SqlType bigInt() {
        return new SqlType(TypeTag.BIG_INT, HYPER_BIG_INT_OID);
    }

    /**
     * Gets the SQL type for a 16-bit signed integer
     *
     * @return the SqlType for an 16-bit signed integer
     */
    public static SqlType smallInt() {
        return new SqlType(TypeTag.SMALL_INT, HYPER_SMALL_INT_OID);
    }

    /**
     * Gets the SQL type for a 32-bit signed integer
     *
     * @return the SqlType for an 32-bit signed integer
     */
    public static SqlType integer() {
        return new SqlType(TypeTag.INT, HYPER_INT_OID);
    }

    /**
     * Gets the SQL type for a signed integer with arbitrary precision and scale
     * <p>
     * This type can store up to precision-number of digits.
     *
     * @param precision total number of digits that can be stored excluding decimal point
     * @param scale     number of digits that follow the decimal point
     * @return the SqlType for the numeric type
     */
    public static SqlType numeric(int precision, int scale) {
        // The native library packs precision and scale into one int modifier. getPrecision and
        // getScale unpack it again.
        return new SqlType(TypeTag.NUMERIC, HYPER_NUMERIC_OID,
                HyperAPI.hyper_encode_numeric_modifier(precision, scale));
    }

    /**
     * Gets the SQL type for a 64-bit IEEE 754 float
     *
     * @return the SqlType for a 64-bit IEEE 754 float
     */
    public static SqlType doublePrecision() {
        return new SqlType(TypeTag.DOUBLE, HYPER_DOUBLE_OID);
    }

    /**
     * Gets the SQL type for a 32-bit unsigned integer
     * <p>
     * It's just like an int, except that the values are interpreted as unsigned instead of signed.
     *
     * @return the SqlType for a 32-bit unsigned integer
     */
    public static SqlType oid() {
        return new SqlType(TypeTag.OID, HYPER_OID_OID);
    }

    /**
     * Gets the SQL type for an opaque byte array
     *
     * @return the SqlType for an opaque byte array
     */
    public static SqlType bytes() {
        return new SqlType(TypeTag.BYTES, HYPER_BYTES_OID);
    }

    /**
     * Gets the SQL type for an unlimited string type
     *
     * @return the SqlType for an unlimited string type
     */
    public static SqlType text() {
        return new SqlType(TypeTag.TEXT, HYPER_TEXT_OID);
    }

    /**
     * Gets the SQL type for a character varying (variable-length) string with a maximum length
     *
     * @param maxLength maximum number of Unicode characters (NOT bytes)
     * @return the SqlType for a character varying string with a maximum length
     */
    public static SqlType varchar(int maxLength) {
        // maxLength counts characters. The native call encodes it into the modifier that
        // getMaxLength decodes.
        return new SqlType(TypeTag.VARCHAR, HYPER_VARCHAR_OID, HyperAPI.hyper_encode_string_modifier(maxLength));
    }

    /**
     * Gets the SQL type for a character string with a maximum length
     *
     * @param maxLength maximum number of Unicode characters (NOT bytes)
     * @return the SqlType for a character string with a maximum length
     */
    public static SqlType character(int maxLength) {
        // A length of exactly 1 gets its own OID, so character(1) and character(2) differ in both
        // OID and modifier.
        return new SqlType(TypeTag.CHAR, maxLength == 1 ? HYPER_CHAR1_OID : HYPER_CHAR_OID,
                HyperAPI.hyper_encode_string_modifier(maxLength));
    }

    /**
     * Gets the SQL type for arbitrary JSON data
     *
     * @return the SqlType for arbitrary JSON data
     */
    public static SqlType json() {
        return new SqlType(TypeTag.JSON, HYPER_JSON_OID);
    }

    /**
     * Gets the SQL type for a date
     *
     * @return the SqlType for a date
     */
    public static SqlType date() {
        return new SqlType(TypeTag.DATE, HYPER_DATE_OID);
    }

    /**
     * Gets the SQL type for a time interval (duration)
     *
     * @return the SqlType for a time interval (duration)
     */
    public static SqlType interval() {
        return new SqlType(TypeTag.INTERVAL, HYPER_INTERVAL_OID);
    }

    /**
     * Gets the SQL type for a 24 hour time-of-day
     *
     * @return the SqlType for a 24 hour time-of-day
     */
    public static SqlType time() {
        return new SqlType(TypeTag.TIME, HYPER_TIME_OID);
    }

    /**
     * Gets the SQL type for a date and time of day but without timezone information
     *
     * @return the SqlType for a date and time of day but without timezone information
     */
    public static SqlType timestamp() {
        return new SqlType(TypeTag.TIMESTAMP, HYPER_TIMESTAMP_OID);
    }

    /**
     * Gets the SQL type for a date and time of day with timezone information
     *
     * @return the SqlType for a date and time of day with timezone information
     */
    public static SqlType timestampTz() {
        return new SqlType(TypeTag.TIMESTAMP_TZ, HYPER_TIMESTAMP_TZ_OID);
    }

    /**
     * Geo type for geography, contains spatial coordinates.
     *
     * @return the SqlType for Geography
     */
    public static SqlType geography() {
        return new SqlType(TypeTag.GEOGRAPHY, HYPER_GEOGRAPHY_OID);
    }

    /**
     * Gets the type tag of this SqlType
     *
     * @return the TypeTag of this SqlType
     */
    public TypeTag getTag() {
        return this.tag;
    }

    /**
     * Gets the internal OID of this type
     *
     * @return object id denoting the type.
     */
    public int getInternalOid() {
        return this.oid;
    }

    /**
     * Gets the internal modifier of this type if available
     *
     * @return modifier of the type if available.
     */
    public OptionalInt getInternalTypeModifier() {
        // Types built without a modifier, such as text() or date(), report empty.
        if (modifier == HYPER_UNUSED_MODIFIER) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(modifier);
    }

    /**
     * Gets the precision for numeric types
     *
     * @return the precision of this numeric SqlType.
     */
    public OptionalInt getPrecision() {
        if (tag == TypeTag.NUMERIC) {
            // The modifier is decoded only for NUMERIC; other tags report empty even when a
            // modifier is set.
            return OptionalInt.of(HyperAPI.hyper_get_precision_from_modifier(modifier));
        }
        return OptionalInt.empty();
    }

    /**
     * Gets the scale for numeric types
     *
     * @return the scale of this numeric SqlType.
     */
    public OptionalInt getScale() {
        if (tag == TypeTag.NUMERIC) {
            return OptionalInt.of(HyperAPI.hyper_get_scale_from_modifier(modifier));
        }
        return OptionalInt.empty();
    }

    /**
     * Gets the maximum length allowed for values of a given type
     *
     * @return the maximum length of this character SqlType.
     */
    public OptionalInt getMaxLength() {
        if(tag == TypeTag.CHAR || tag == TypeTag.VARCHAR) {
            // Only CHAR and VARCHAR carry a length. TEXT is unlimited and reports empty.
            return OptionalInt.of(HyperAPI.hyper_get_max_length_from_modifier(modifier));
        }
        return OptionalInt.empty();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof SqlType) {
            final SqlType other = (SqlType) that;
            // The OID is compared as well as the tag, so two types with the same tag and modifier
            // but different OIDs are unequal.
            return tag.equals(other.tag) && oid == other.oid && modifier == other.modifier;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, oid, modifier);
    }

    @Override
    public int compareTo(SqlType other) {
      // Sorts by tag in enum declaration order, then by modifier, then by OID. Within one tag, a
      // type without a modifier (-1) sorts before every larger modifier.
      return Comparator.comparing( (SqlType type) -> type.tag)
      .thenComparing( type -> type.modifier)
      .thenComparing( type -> type.oid)
      .compare(this, other);
    }

    /**
     * Gets the SQL string for the type
     *
     * @return An SQL string representation of the type
     */
    @Override
    public String toString() {
        if (tag == TypeTag.CHAR || tag == TypeTag.VARCHAR) {
            // The orElse fallbacks are never taken, because these branches run only for tags that
            // yield a value. For example, varchar(10) prints as VARCHAR(10) and numeric(18, 2) as
            // NUMERIC(18, 2), when the modifier decodes back to those values.
            return tag.toString() + '(' + getMaxLength().orElse(0) + ')';
        } else if (tag == TypeTag.NUMERIC) {
            return tag.toString() + '(' + getPrecision().orElse(0) + ", " + getScale().orElse(0) + ')';
        } else {
            // Prints the enum constant name, for example DOUBLE.
            return tag.toString();
        }
    }
}
