/*
 * Checks how query results are read: every typed getter and getObject on one row covering each
 * type, the column schema and lookup by name, and iteration across many rows. It also covers
 * affected-row counts of data-changing queries, the errors getters raise for wrong types and
 * nulls, and executeScalarQuery's rule of exactly one value.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.OptionalLong;

import static org.junit.jupiter.api.Assertions.*;

class ResultTest extends HyperTestBase {

    @Test
    void everyTypeReadsBackThroughItsGetterAndGetObject() {
        try (Connection connection = connect("types.hyper");
             Result result = connection.executeQuery("SELECT true b, 7::TINYINT ti, -3::SMALLINT si, 65000::USMALLINT us, "
                     + "42 i, 123::UINTEGER o, 9000000000 bi, -12.34::DECIMAL(18,2) n, 2.5::DOUBLE d, 'héllo'::VARCHAR(9) t, "
                     + "'{\"a\":1}'::JSON j, '\\x01\\x02'::BLOB bl, DATE '2024-02-29' dt, TIME '13:14:15.5' tm, "
                     + "TIMESTAMP '1969-07-20 20:17:40.25' ts, TIMESTAMPTZ '2024-02-29 13:14:15+02' tz, "
                     + "INTERVAL '1 year 2 months 3 days 04:05:06' iv, [1, 2] l, NULL::INT nul, "
                     + "-123456789012345678901234.5678::DECIMAL(30,4) wide")) {
            assertTrue(result.nextRow());
            assertTrue(result.getBool(0));
            // TINYINT and SMALLINT come back as short. USMALLINT and UINTEGER come back as int,
            // which is needed since 65000 exceeds a short.
            assertEquals(7, result.getShort(1));
            assertEquals(-3, result.getShort(2));
            assertEquals(65000, result.getInt(3));
            assertEquals(42, result.getInt(4));
            assertEquals(123, result.getInt(5));
            assertEquals(9000000000L, result.getLong(6));
            assertEquals(new BigDecimal("-12.34"), result.getBigDecimal(7));
            assertEquals(2.5, result.getDouble(8));
            assertEquals("héllo", result.getString(9));
            assertEquals("{\"a\":1}", result.getString(10));
            assertArrayEquals(new byte[]{1, 2}, result.getByteArray(11));
            assertEquals(LocalDate.of(2024, 2, 29), result.getLocalDate(12));
            assertEquals(LocalTime.of(13, 14, 15, 500_000_000), result.getLocalTime(13));
            assertEquals(LocalDateTime.of(1969, 7, 20, 20, 17, 40, 250_000_000), result.getLocalDateTime(14));
            // The +02 timestamptz is returned in UTC, so 13:14 reads as 11:14. getZonedDateTime
            // gives that same instant in zone UTC.
            assertEquals(OffsetDateTime.of(2024, 2, 29, 11, 14, 15, 0, ZoneOffset.UTC), result.getOffsetDateTime(15));
            assertEquals(result.getOffsetDateTime(15).atZoneSameInstant(ZoneId.of("UTC")), result.getZonedDateTime(15));
            assertEquals(new Interval(1, 2, 3, 4, 5, 6, 0), result.getInterval(16));
            // The list column is read as text in the form [1, 2].
            assertEquals("[1, 2]", result.getString(17));
            assertTrue(result.isNull(18));
            assertEquals(new BigDecimal("-123456789012345678901234.5678"), result.getBigDecimal(19));

            // The expected objects stop before the null column and the wide decimal. getObject's
            // type for each column matches the getter used above, and the blob at index 11 is
            // checked apart from the others because arrays lack value equality.
            Object[] expected = {true, (short) 7, (short) -3, 65000, 42, 123, 9000000000L, new BigDecimal("-12.34"), 2.5,
                    "héllo", "{\"a\":1}", null, LocalDate.of(2024, 2, 29), LocalTime.of(13, 14, 15, 500_000_000),
                    LocalDateTime.of(1969, 7, 20, 20, 17, 40, 250_000_000), result.getOffsetDateTime(15),
                    new Interval(1, 2, 3, 4, 5, 6, 0), "[1, 2]"};
            for (int i = 0; i < expected.length; i++) {
                if (i != 11) assertEquals(expected[i], result.getObject(i), "column " + i);
            }
            assertArrayEquals(new byte[]{1, 2}, (byte[]) result.getObject(11));
            assertFalse(result.nextRow());
        }
    }

    @Test
    void schemaDescribesTheColumns() {
        try (Connection connection = connect("schema.hyper");
             Result result = connection.executeQuery("SELECT 1 AS \"First\", 'x' AS second, 1.5::DECIMAL(5,1) AS third")) {
            ResultSchema schema = result.getSchema();
            assertEquals(3, schema.getColumnCount());
            assertEquals(new Name("First"), schema.getColumn(0).getName());
            assertEquals(SqlType.integer(), schema.getColumn(0).getType());
            assertEquals(TypeTag.TEXT, schema.getColumnByName("second").get().getTypeTag());
            assertEquals(SqlType.numeric(5, 1), schema.getColumns().get(2).getType());
            assertEquals(2, schema.getColumnPositionByName("third").getAsInt());
            // Lookup by string matches the stored name exactly; the column was created as quoted
            // First, so "first" finds nothing.
            assertFalse(schema.getColumnByName("first").isPresent());
            assertFalse(schema.getColumnPositionByName(new Name("fourth")).isPresent());
            // A plain SELECT reports no affected-row count.
            assertEquals(OptionalLong.empty(), result.getAffectedRowCount());
        }
    }

    @Test
    void rowsAreReadAcrossChunks() {
        try (Connection connection = connect("chunks.hyper");
             Result result = connection.executeQuery("SELECT i FROM range(2500) t(i) ORDER BY i")) {
            long expected = 0;
            // The values must run from 0 to 2499 in order, with none skipped or repeated, across
            // every chunk.
            while (result.nextRow()) {
                assertEquals(expected++, result.getLong(0));
            }
            assertEquals(2500, expected);
            // Once nextRow returns false the result is already closed, before try-with-resources
            // closes it.
            assertFalse(result.isOpen());
        }
    }

    @Test
    void queriesThatChangeRowsReportTheirCount() {
        try (Connection connection = connect("affected.hyper")) {
            connection.executeCommand("CREATE TABLE t (i INT)");
            try (Result result = connection.executeQuery("INSERT INTO t VALUES (1), (2)")) {
                assertEquals(OptionalLong.of(2), result.getAffectedRowCount());
                // A data-changing query run through executeQuery reports its count and a schema
                // with no columns.
                assertEquals(0, result.getSchema().getColumnCount());
            }
        }
    }

    @Test
    void gettersRejectOtherTypesAndNulls() {
        try (Connection connection = connect("mismatch.hyper");
             Result result = connection.executeQuery("SELECT 'x' AS t, NULL::INT AS n")) {
            assertTrue(result.nextRow());
            IllegalStateException wrongType = assertThrows(IllegalStateException.class, () -> result.getInt(0));
            // The message names the getter, the column and its type, then suggests the fitting
            // getter directly after the period with no space.
            assertEquals("\"getInt\" cannot be used for column \"t\" which is of type TEXT.'getString()' could be used to read this column.",
                    wrongType.getMessage());
            IllegalStateException isNull = assertThrows(IllegalStateException.class, () -> result.getInt(1));
            // Reading a null through a primitive getter throws instead of returning a default such
            // as 0.
            assertTrue(isNull.getMessage().startsWith("Value is null for column \"n\""));
        }
    }

    @Test
    void scalarQueriesReturnOneValueOrFail() {
        try (Connection connection = connect("scalar.hyper")) {
            assertEquals(Optional.of("a"), connection.executeScalarQuery("SELECT 'a'"));
            // A single NULL value yields an empty Optional rather than an error.
            assertEquals(Optional.empty(), connection.executeScalarQuery("SELECT NULL::INT"));
            // Each failing shape (no rows, two columns, more than one row) gets its own suffix
            // after a common message prefix.
            String[][] failures = {{"SELECT 1 WHERE false", "The query result is empty."},
                    {"SELECT 1, 2", "The query result has 2 columns."},
                    {"SELECT * FROM range(2)", "The query result has more than one row."}};
            for (String[] failure : failures) {
                HyperException e = assertThrows(HyperException.class, () -> connection.executeScalarQuery(failure[0]));
                assertEquals("The query did not return a scalar value: " + failure[1], e.getMainMessage());
            }
        }
    }
}
