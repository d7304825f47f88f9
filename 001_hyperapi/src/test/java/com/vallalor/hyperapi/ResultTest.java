/*
 * Reads values of several types back through Result: a real, a timestamp with time zone, two
 * numeric literals wider than a long and a geography value, each through its typed getter and,
 * where checked, getObject. The second test checks that tabgeography and geography are one SqlType
 * in equality, hash, ordering and string form, and checks the tag and OID lookups.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import static org.junit.jupiter.api.Assertions.*;

/** 001's own Result, SqlType and TypeTag. */
class ResultTest {

    @Test
    void readsRealsZonedTimestampsWideNumericsAndGeography(@TempDir Path folder) {
        try (HyperProcess process = new HyperProcess(Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU);
             Connection connection = new Connection(process.getEndpoint(), folder.resolve("001.hyper").toString(), CreateMode.CREATE)) {
            connection.getCatalog().createTable(new TableDefinition(new TableName("r"))
                    .addColumn("f", SqlType.real()).addColumn("g", SqlType.tabgeography()));
            assertEquals(SqlType.real(), connection.getCatalog().getTableDefinition(new TableName("r")).getColumn(0).getType());
            // The BLOB literal holds one byte, which getByteArray later returns as {42}.
            connection.executeCommand("INSERT INTO r VALUES (-0.25, '\\x2A'::BLOB)");
            try (Result result = connection.executeQuery("SELECT f, TIMESTAMPTZ '1999-12-31 23:00:00-03' tz, "
                    + "-123456789012345678901234.5678::DECIMAL(30,4) neg, 98765432109876543210.1::DECIMAL(38,1) big, g FROM r")) {
                assertTrue(result.nextRow());
                assertEquals(-0.25f, result.getFloat(0));
                assertEquals(-0.25f, result.getObject(0));
                // The literal 23:00 at offset -03 is 02:00 UTC on the next day, so the value comes
                // back normalized to UTC.
                ZonedDateTime expected = ZonedDateTime.of(2000, 1, 1, 2, 0, 0, 0, ZoneId.of("UTC"));
                assertEquals(expected, result.getZonedDateTime(1));
                // For this column getObject returns an OffsetDateTime, not a ZonedDateTime.
                assertEquals(expected.toOffsetDateTime(), result.getObject(1));
                // Both decimals have more unscaled digits than a long can hold (28 and 21), and
                // the first is negative.
                assertEquals(new BigDecimal("-123456789012345678901234.5678"), result.getBigDecimal(2));
                assertEquals(new BigDecimal("98765432109876543210.1"), result.getBigDecimal(3));
                assertArrayEquals(new byte[]{42}, result.getByteArray(4));
            }
        }
    }

    @Test
    void tabgeographyAndGeographyAreOneType() {
        assertEquals(SqlType.geography(), SqlType.tabgeography());
        assertEquals(SqlType.geography().hashCode(), SqlType.tabgeography().hashCode());
        assertEquals(0, SqlType.tabgeography().compareTo(SqlType.geography()));
        assertEquals(SqlType.tabgeography().toString(), SqlType.geography().toString());
        assertTrue(SqlType.geography().toString().endsWith("." + TypeTag.TABGEOGRAPHY));
        assertEquals(TypeTag.GEOGRAPHY, TypeTag.valueOf(18));
        assertEquals(TypeTag.FLOAT, SqlType.real().getTag());
        assertEquals(700, SqlType.real().getInternalOid());
    }
}
