package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.util.Comparator;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * The type of a column, attribute, etc. supported by the database.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SqlType implements Comparable<SqlType> {
    // Marks a type that carries no modifier; getInternalTypeModifier reports it as empty.
    static int HYPER_UNUSED_MODIFIER   = -1;

    static int HYPER_BOOL_OID       = 16;
    static int HYPER_BIG_INT_OID    = 20;
    static int HYPER_SMALL_INT_OID  = 21;
    static int HYPER_INT_OID        = 23;
    static int HYPER_NUMERIC_OID    = 1700;
    static int HYPER_FLOAT_OID      = 700;
    static int HYPER_DOUBLE_OID     = 701;
    static int HYPER_OID_OID        = 26;
    static int HYPER_BYTES_OID      = 17;
    static int HYPER_TEXT_OID       = 25;
    static int HYPER_VARCHAR_OID    = 1043;
    static int HYPER_CHAR1_OID      = 18;
    static int HYPER_CHAR_OID       = 1042;
    static int HYPER_JSON_OID       = 114;
    static int HYPER_DATE_OID       = 1082;
    static int HYPER_INTERVAL_OID   = 1186;
    static int HYPER_TIME_OID       = 1083;
    static int HYPER_TIMESTAMP_OID  = 1114;
    static int HYPER_TIMESTAMP_TZ_OID = 1184;

    // TABGEOGRAPHY and GEOGRAPHY share this OID, and their tags share a value too, so
    // tabgeography() and geography() compare equal.
    static int HYPER_TABGEOGRAPHY_OID = 5003;
    static int HYPER_GEOGRAPHY_OID = 5003;

    private TypeTag tag;
    private int oid;
    private int modifier;

    SqlType(TypeTag tag, int oid, int modifier) {
        this.tag = tag;
        this.oid = oid;
        this.modifier = modifier;
    }

    // Reads the column type at the given position from a native table definition. The handle is
    // checked before it is passed to any native call.
    SqlType(Pointer handle, int position) {
        NativeHandleHelpers.checkHandleNotNull(handle);
        this.tag = TypeTag.valueOf(HyperAPI.hyper_table_definition_column_type_tag(handle, position));
        this.oid = HyperAPI.hyper_table_definition_column_type_oid(handle, position);
        this.modifier = HyperAPI.hyper_table_definition_column_type_modifier(handle, position);
    }

    // Types built here carry the unused modifier, so every modifier getter reports empty for them.
    SqlType(TypeTag tag, int oid) {
        this(tag, oid, HYPER_UNUSED_MODIFIER);
    }

    /**
     * Constructs an SqlType for BOOL.
     */
    public static SqlType bool() {
        return new SqlType(TypeTag.BOOL, HYPER_BOOL_OID);
    }

    /**
     * Constructs an SqlType for BIG_INT.
     */
    public static SqlType bigInt() {
        return new SqlType(TypeTag.BIG_INT, HYPER_BIG_INT_OID);
    }

    /**
     * Constructs an SqlType for SMALL_INT.
     */
    public static SqlType smallInt() {
        return new SqlType(TypeTag.SMALL_INT, HYPER_SMALL_INT_OID);
    }

    /**
     * Constructs an SqlType for INT.
     */
    public static SqlType integer() {
        return new SqlType(TypeTag.INT, HYPER_INT_OID);
    }

    /**
     * Constructs an SqlType for NUMERIC.
     */
    public static SqlType numeric(int precision, int scale) {
        // Precision and scale are packed into one native-encoded modifier. getPrecision and
        // getScale decode it again.
        return new SqlType(TypeTag.NUMERIC, HYPER_NUMERIC_OID, HyperAPI.hyper_encode_numeric_modifier(precision, scale));
    }

    /**
     * Constructs an SqlType for FLOAT
     */
    public static SqlType real() {
        return new SqlType(TypeTag.FLOAT, HYPER_FLOAT_OID);
    }

    /**
     * Constructs an SqlType for DOUBLE.
     */
    public static SqlType doublePrecision() {
        return new SqlType(TypeTag.DOUBLE, HYPER_DOUBLE_OID);
    }

    /**
     * Constructs an SqlType for OID.
     */
    public static SqlType oid() {
        return new SqlType(TypeTag.OID, HYPER_OID_OID);
    }

    /**
     * Constructs an SqlType for BYTES.
     */
    public static SqlType bytes() {
        return new SqlType(TypeTag.BYTES, HYPER_BYTES_OID);
    }

    /**
     * Constructs an SqlType for TEXT.
     */
    public static SqlType text() {
        return new SqlType(TypeTag.TEXT, HYPER_TEXT_OID);
    }

    /**
     * Constructs an SqlType for VARCHAR.
     *
     * @param maxLength The maximum length of the string
     */
    public static SqlType varchar(int maxLength) {
        return new SqlType(TypeTag.VARCHAR, HYPER_VARCHAR_OID, HyperAPI.hyper_encode_string_modifier(maxLength));
    }

    /**
     * Constructs an SqlType for CHAR.
     *
     * @param maxLength The length of the string
     */
    public static SqlType character(int maxLength) {
        // A length of 1 gets its own OID. So character(1) differs from longer CHAR types in OID as
        // well as in modifier, while the tag stays CHAR.
        return new SqlType(TypeTag.CHAR, maxLength == 1 ? HYPER_CHAR1_OID : HYPER_CHAR_OID, HyperAPI.hyper_encode_string_modifier(maxLength));
    }

    /**
     * Constructs an SqlType for JSON.
     */
    public static SqlType json() {
        return new SqlType(TypeTag.JSON, HYPER_JSON_OID);
    }

    /**
     * Constructs an SqlType for DATE.
     */
    public static SqlType date() {
        return new SqlType(TypeTag.DATE, HYPER_DATE_OID);
    }

    /**
     * Constructs an SqlType for INTERVAL.
     */
    public static SqlType interval() {
        return new SqlType(TypeTag.INTERVAL, HYPER_INTERVAL_OID);
    }

    /**
     * Constructs an SqlType for TIME.
     */
    public static SqlType time() {
        return new SqlType(TypeTag.TIME, HYPER_TIME_OID);
    }

    /**
     * Constructs an SqlType for TIMESTAMP.
     */
    public static SqlType timestamp() {
        return new SqlType(TypeTag.TIMESTAMP, HYPER_TIMESTAMP_OID);
    }

    /**
     * Constructs an SqlType for TIMESTAMP_TZ.
     */
    public static SqlType timestampTz() {
        return new SqlType(TypeTag.TIMESTAMP_TZ, HYPER_TIMESTAMP_TZ_OID);
    }

    /**
     * Constructs an SqlType for TABGEOGRAPHY.
     */
    public static SqlType tabgeography() {
        return new SqlType(TypeTag.TABGEOGRAPHY, HYPER_TABGEOGRAPHY_OID);
    }

    /**
     * Constructs an SqlType for GEOGRAPHY.
     */
    public static SqlType geography() {
        return new SqlType(TypeTag.GEOGRAPHY, HYPER_GEOGRAPHY_OID);
    }

    /**
     * Returns the tag of this SqlType.
     */
    public TypeTag getTag() { return tag; }

    /**
     * Returns the internal 'OID' of this SqlType as defined by Hyper.
     */
    public int getInternalOid() { return oid; }

    /**
     * Returns the internal type modifier of this SqlType as defined by Hyper, if one is defined.
     */
    public OptionalInt getInternalTypeModifier() {
        return modifier == HYPER_UNUSED_MODIFIER ? OptionalInt.empty() : OptionalInt.of(modifier);
    }

    /**
     * Returns the maximum number of decimal digits stored in a numeric type.
     */
    public OptionalInt getPrecision() {
        // Only NUMERIC modifiers hold a precision. Other tags report empty rather than decoding an
        // unrelated modifier.
        return tag == TypeTag.NUMERIC ? OptionalInt.of(HyperAPI.hyper_get_precision_from_modifier(modifier)) : OptionalInt.empty();
    }

    /**
     * Returns the number of digits to the right of the decimal point.
     */
    public OptionalInt getScale() {
        return tag == TypeTag.NUMERIC ? OptionalInt.of(HyperAPI.hyper_get_scale_from_modifier(modifier)) : OptionalInt.empty();
    }

    /**
     * Returns the maximum length of a varchar or char.
     */
    public OptionalInt getMaxLength() {
        // Only CHAR and VARCHAR modifiers hold a length. Other tags report empty.
        return (tag == TypeTag.CHAR || tag == TypeTag.VARCHAR) ? OptionalInt.of(HyperAPI.hyper_get_max_length_from_modifier(modifier))
                                                                     : OptionalInt.empty();
    }

    /**
     * Returns a value stating whether or not this SqlType is equal to the supplied
     * object.
     *
     * @param that The object to compare to this SqlType.
     *
     * @return A boolean signifying whether or not the two objects are equal.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof SqlType) {
            SqlType otherObject = (SqlType) that;
            // Tags are compared by numeric value, not enum identity, so GEOGRAPHY and TABGEOGRAPHY
            // with the same OID and modifier are equal.
            return tag.getValue() == otherObject.tag.getValue()
                && oid == otherObject.oid
                && modifier == otherObject.modifier;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, including the numeric tag value, so equal types
        // always hash alike.
        return Objects.hash(tag.getValue(), oid, modifier);
    }

    @Override
    public int compareTo(SqlType that) {
        // Orders by tag value, then modifier, then OID. It returns zero only when all three match,
        // which is consistent with equals.
        return Comparator.comparing((SqlType ct) -> ct.tag.getValue())
                         .thenComparing(ct -> ct.modifier)
                         .thenComparing(ct -> ct.oid).compare(this, that);
    }

    @Override
    public String toString() {
        String result;
        switch (tag) {
            case CHAR: case VARCHAR:
                // The tag is CHAR or VARCHAR here, so getMaxLength is present and the 0 fallback
                // is not reached.
                result = tag.toString() + '(' + getMaxLength().orElse(0) + ')';
                break;
            case NUMERIC:
                // The tag is NUMERIC here, so both values are present. This prints as
                // NUMERIC(precision, scale).
                result = tag.toString() + '(' + getPrecision().orElse(0) + ", " + getScale().orElse(0) + ')';
                break;
            case TABGEOGRAPHY:
            case GEOGRAPHY:
                // Both geography tags print the same name, matching their shared tag value and
                // OID.
                result = "TABLEAU." + TypeTag.TABGEOGRAPHY;
                break;
            default:
                result = tag.toString();
                break;
        }
        return result;
    }
}
