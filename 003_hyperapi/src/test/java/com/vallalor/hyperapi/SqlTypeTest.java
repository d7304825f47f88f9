/*
 * Checks SqlType factories, modifiers, equality and ordering, then how Interval normalises, prints
 * and compares its parts, ending with one engine query whose result must equal a locally built
 * Interval.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.*;

class SqlTypeTest extends HyperTestBase {

    @Test
    void factoriesGiveTagAndOid() {
        // These three arrays are parallel: entry i of types must match entry i of tags and oids,
        // so a new type needs one entry in each.
        SqlType[] types = {SqlType.bool(), SqlType.bigInt(), SqlType.smallInt(), SqlType.integer(), SqlType.doublePrecision(),
                SqlType.oid(), SqlType.bytes(), SqlType.text(), SqlType.json(), SqlType.date(), SqlType.interval(),
                SqlType.time(), SqlType.timestamp(), SqlType.timestampTz(), SqlType.geography()};
        TypeTag[] tags = {TypeTag.BOOL, TypeTag.BIG_INT, TypeTag.SMALL_INT, TypeTag.INT, TypeTag.DOUBLE, TypeTag.OID,
                TypeTag.BYTES, TypeTag.TEXT, TypeTag.JSON, TypeTag.DATE, TypeTag.INTERVAL, TypeTag.TIME, TypeTag.TIMESTAMP,
                TypeTag.TIMESTAMP_TZ, TypeTag.GEOGRAPHY};
        int[] oids = {16, 20, 21, 23, 701, 26, 17, 25, 114, 1082, 1186, 1083, 1114, 1184, 5003};
        for (int i = 0; i < types.length; i++) {
            assertEquals(tags[i], types[i].getTag());
            assertEquals(oids[i], types[i].getInternalOid());
            // None of these unparameterised types carries a type modifier.
            assertEquals(OptionalInt.empty(), types[i].getInternalTypeModifier());
            assertEquals(tags[i].toString(), types[i].toString());
        }
    }

    @Test
    void modifiersRoundTrip() {
        SqlType numeric = SqlType.numeric(18, 3);
        assertEquals(OptionalInt.of(18), numeric.getPrecision());
        assertEquals(OptionalInt.of(3), numeric.getScale());
        assertEquals(OptionalInt.empty(), numeric.getMaxLength());
        assertEquals("NUMERIC(18, 3)", numeric.toString());
        assertEquals(OptionalInt.of(10), SqlType.varchar(10).getMaxLength());
        assertEquals("VARCHAR(10)", SqlType.varchar(10).toString());
        // character chooses its internal OID by length, so lengths one and two map to different
        // OIDs.
        assertEquals("CHAR(1)", SqlType.character(1).toString());
        assertEquals(18, SqlType.character(1).getInternalOid());
        assertEquals(1042, SqlType.character(2).getInternalOid());
        assertEquals(OptionalInt.empty(), SqlType.text().getPrecision());
    }

    @Test
    void equalityAndOrderFollowTagModifierAndOid() {
        assertEquals(SqlType.numeric(18, 3), SqlType.numeric(18, 3));
        assertEquals(SqlType.numeric(18, 3).hashCode(), SqlType.numeric(18, 3).hashCode());
        assertNotEquals(SqlType.numeric(18, 3), SqlType.numeric(18, 2));
        assertNotEquals(SqlType.varchar(1), SqlType.character(1));
        assertTrue(SqlType.bool().compareTo(SqlType.bigInt()) < 0);
        assertTrue(SqlType.varchar(5).compareTo(SqlType.varchar(10)) < 0);
        // TEXT sorts ahead of even the shortest VARCHAR, so the tag is compared before any length
        // modifier.
        assertTrue(SqlType.text().compareTo(SqlType.varchar(1)) < 0);
    }

    @Test
    void intervalsEqualTheEnginesIntervals() {
        // Months carry into years: 1 year plus 14 months reads back as 2 years and 2 months, while
        // days and time fields keep their own signs.
        Interval interval = new Interval(1, 14, -3, 4, 5, 6, 7);
        assertEquals(2, interval.getYears());
        assertEquals(2, interval.getMonths());
        assertEquals(-3, interval.getDays());
        assertEquals(4, interval.getHours());
        assertEquals(5, interval.getMinutes());
        assertEquals(6, interval.getSeconds());
        assertEquals(7, interval.getMicroseconds());
        assertEquals("P2Y2M-3DT4H5M6.000007S", interval.toString());
        // Negative time parts are not borrowed into each other: -1 minute and -30 seconds read
        // back unchanged.
        assertEquals(-1, new Interval(0, 0, 0, 0, -1, -30, 0).getMinutes());
        assertEquals(-30, new Interval(0, 0, 0, 0, -1, -30, 0).getSeconds());
        // One month ranks above forty days, so months are not converted into a fixed count of
        // days.
        assertTrue(new Interval(0, 1, 0, 0, 0, 0, 0).compareTo(new Interval(0, 0, 40, 0, 0, 0, 0)) > 0);
        try (Connection connection = connect("intervals.hyper")) {
            // 26 months equals the 1 year plus 14 months above, so the engine's sum must match
            // exactly.
            assertEquals(Optional.of(interval), connection.executeScalarQuery(
                    "SELECT INTERVAL '26 months' + INTERVAL '-3 days' + INTERVAL '04:05:06.000007'"));
        }
    }
}
