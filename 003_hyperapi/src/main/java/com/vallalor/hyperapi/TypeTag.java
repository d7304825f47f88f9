package com.vallalor.hyperapi;

import java.util.HashMap;
import java.util.Map;

/**
 * The type tag of a database column
 * <p>
 * TypeTag is used without modifier to parametrize functions that can make a general distinction between data types.
 * The parameter structure of the SQL type of a column is an implementation detail of the Hyper API that should
 * not be exposed to the user.
 */
public enum TypeTag {

    /**
     * A non supported TypeTag
     */
    UNSUPPORTED(0),

    /**
     * 8-bit boolean value.
     */
    BOOL(1),

    /**
     * 64-bit signed integer.
     */
    BIG_INT(2),

    /**
     * 16-bit signed integer.
     */
    SMALL_INT(3),

    /**
     * 32-bit signed integer.
     */
    INT(4),

    /**
     * Signed integer with arbitrary precision and scale.
     */
    NUMERIC(5),

    /**
     * 64-bit IEEE 754 float.
     */
    DOUBLE(6),

    /**
     * 32-bit unsigned integer.
     * <p>
     * It's just like an int, except that the values are interpreted as unsigned instead of signed.
     */
    OID(7),

    /**
     * Opaque byte array.
     */
    BYTES(8),

    /**
     * Unlimited string type.
     */
    TEXT(9),

    /**
     * Character varying (variable-length) string with a maximum length.
     */
    VARCHAR(10),

    /**
     * Character string with a maximum length.
     */
    CHAR(11),

    /**
     * Arbitrary JSON data
     */
    JSON(12),

    /**
     * Date
     */
    DATE(13),

    /**
     * Time interval (duration)
     */
    INTERVAL(14),

    /**
     * 24 hour time-of-day
     */
    TIME(15),

    /**
     * Date and time of day but without timezone information
     */
    TIMESTAMP(16),

    /**
     * Date and time of day with timezone information
     */
    TIMESTAMP_TZ(17),

    /**
     * Geography
     */
    GEOGRAPHY(18);

    /**
     * Maps each native int value to its constant for valueOf.
     */
    private static final Map<Integer, TypeTag> map;

    static {
        // Enum constants are created before this static block runs, so values() is complete here.
        map = buildMap();
    }

    private static Map<Integer, TypeTag> buildMap() {
        final Map<Integer, TypeTag> map = new HashMap<>();
        for (TypeTag type : values()) {
            // Values must be unique, because a repeated value would overwrite the earlier constant
            // in the map.
            map.put(type.value, type);
        }
        return map;
    }

    private final int value;

    /**
     * SqlType.compareTo orders tags by declaration order, not by this value. Here the two run in
     * step from 0 to 18.
     */
    TypeTag(int value) {
        this.value = value;
    }

    static TypeTag valueOf(int value) {
        // Returns null for any value without a constant, such as 19 or -1. No exception is thrown
        // here.
        return map.get(value);
    }

    int getValue() {
        return value;
    }
}
