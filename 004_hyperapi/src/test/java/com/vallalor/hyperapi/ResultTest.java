/*
 * Writes a REAL column through the catalog, reads it back beside wider literal values in one
 * query, and checks how Result converts each column and rejects a getter that does not fit.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import static org.junit.jupiter.api.Assertions.*;

/** 004's own Result, SqlType and TypeTag. */
class ResultTest {

    @Test
    void readsRealsZonedTimestampsAndWideNumerics(@TempDir Path folder) {
        // Resources close in reverse order, so the connection ends before the Hyper process it
        // talks to.
        try (HyperProcess process = new HyperProcess(Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU);
             Connection connection = new Connection(process.getEndpoint(), folder.resolve("004.hyper").toString(), CreateMode.CREATE)) {
            connection.getCatalog().createTable(new TableDefinition(new TableName("r")).addColumn("f", SqlType.real()));
            // The stored definition must report REAL again, not a widened type.
            assertEquals(SqlType.real(), connection.getCatalog().getTableDefinition(new TableName("r")).getColumn(0).getType());
            connection.executeCommand("INSERT INTO r VALUES (1.5)");
            try (Result result = connection.executeQuery("SELECT f, TIMESTAMPTZ '2024-02-29 13:14:15+02' tz, "
                    + "123456789012345678901234.5678::DECIMAL(30,4) big, -98765432109876543210.1::DECIMAL(38,1) neg FROM r")) {
                assertTrue(result.nextRow());
                assertEquals(1.5f, result.getFloat(0));
                // getObject yields the boxed float itself, while getDouble widens it.
                assertEquals(1.5f, result.getObject(0));
                assertEquals(1.5, result.getDouble(0));
                // The literal's +02 offset is removed, so 13:14:15 comes back as 11:14:15 in UTC.
                ZonedDateTime expected = ZonedDateTime.of(2024, 2, 29, 11, 14, 15, 0, ZoneId.of("UTC"));
                assertEquals(expected, result.getZonedDateTime(1));
                assertEquals(expected.toOffsetDateTime(), result.getOffsetDateTime(1));
                // These values have more digits than a long holds, so they must come back as exact
                // BigDecimals without loss.
                assertEquals(new BigDecimal("123456789012345678901234.5678"), result.getBigDecimal(2));
                assertEquals(new BigDecimal("-98765432109876543210.1"), result.getObject(3));
                IllegalStateException wrongType = assertThrows(IllegalStateException.class, () -> result.getFloat(1));
                // The error message names the getter that fits this column.
                assertTrue(wrongType.getMessage().endsWith("'getOffsetDateTime()' could be used to read this column."));
            }
        }
    }
}
