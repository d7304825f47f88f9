/*
 * Exercises Inserter, which collects rows value by value against a TableDefinition and writes them
 * to the table only when execute is called. The tests cover each supported column type read back
 * through getObject, inserting into a subset of columns, and column mappings whose SQL expressions
 * compute targets from extra input columns. They also cover rows spread over many chunks and the
 * checks that reject a value, a null or a row before it reaches the table. people() supplies a
 * shared three-column definition whose id is non-nullable.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class InserterTest extends HyperTestBase {

    private static TableDefinition people() {
        return new TableDefinition(new TableName("people"))
                .addColumn("id", SqlType.integer(), Nullability.NOT_NULLABLE)
                .addColumn("name", SqlType.text())
                .addColumn("score", SqlType.doublePrecision());
    }

    @Test
    void everyTypeReadsBackAsAdded() {
        try (Connection connection = connect("all.hyper")) {
            // Seventeen columns, one per type, and only t is non-nullable, which is why the
            // otherwise all-null second row still supplies a value for it.
            TableDefinition all = new TableDefinition(new TableName("all"))
                    .addColumn("b", SqlType.bool()).addColumn("si", SqlType.smallInt()).addColumn("i", SqlType.integer())
                    .addColumn("o", SqlType.oid()).addColumn("bi", SqlType.bigInt()).addColumn("n", SqlType.numeric(10, 2))
                    .addColumn("w", SqlType.numeric(30, 3)).addColumn("d", SqlType.doublePrecision())
                    .addColumn("t", SqlType.text(), Nullability.NOT_NULLABLE).addColumn("v", SqlType.varchar(5))
                    .addColumn("j", SqlType.json()).addColumn("by", SqlType.bytes()).addColumn("dt", SqlType.date())
                    .addColumn("tm", SqlType.time()).addColumn("ts", SqlType.timestamp()).addColumn("tz", SqlType.timestampTz())
                    .addColumn("iv", SqlType.interval());
            connection.getCatalog().createTable(all);
            OffsetDateTime tz = OffsetDateTime.of(2020, 5, 6, 7, 8, 9, 123_000, ZoneOffset.ofHours(3));
            // values mirrors the add chain and is what the first row should read back as. The
            // numeric(10,2) value is added as -12345678.9 but expected as -12345678.90, so it must
            // come back with scale 2, because BigDecimal.equals compares scale.
            Object[] values = {true, (short) -5, 7, 9, -9_000_000_000L, new BigDecimal("-12345678.90"),
                    new BigDecimal("-123456789012345678901234567.891"), 0.25, "tëxt", "short", "[1]", new byte[]{0, 7},
                    LocalDate.of(1900, 3, 1), LocalTime.of(23, 59, 59, 999_999_000), LocalDateTime.of(2038, 1, 19, 3, 14, 8),
                    tz, new Interval(0, 13, 2, 3, 4, 5, 6)};
            try (Inserter inserter = new Inserter(connection, all)) {
                // Each add is checked against the next column of the definition, so the calls must
                // follow the table's column order.
                inserter.add(true).add((short) -5).add(7).add(9).add(-9_000_000_000L).add(new BigDecimal("-12345678.9"))
                        .add(new BigDecimal("-123456789012345678901234567.891")).add(0.25).add("tëxt").add("short")
                        .add("[1]").add(new byte[]{0, 7}).add(LocalDate.of(1900, 3, 1)).add(LocalTime.of(23, 59, 59, 999_999_000))
                        .add(LocalDateTime.of(2038, 1, 19, 3, 14, 8)).add(tz).add(new Interval(0, 13, 2, 3, 4, 5, 6)).endRow();
                for (int i = 0; i < values.length; i++) {
                    // The second row puts "second" into t at index 8 and null everywhere else.
                    if (i == 8) inserter.add("second"); else inserter.addNull();
                }
                inserter.endRow().execute();
            }
            // Sorting t descending puts "tëxt" before "second", so the filled row is read first.
            // by and all are quoted because BY and ALL are SQL keywords.
            try (Result result = connection.executeQuery("SELECT b, si, i, o, bi, n, w, d, t, v, j, \"by\", dt, tm, ts, tz, iv FROM \"all\" ORDER BY t DESC")) {
                assertTrue(result.nextRow());
                for (int i = 0; i < values.length; i++) {
                    Object value = result.getObject(i);
                    // byte[] lacks value equality, so column 11 is compared by content. The
                    // timestamptz may come back at another offset, so column 15 is compared as an
                    // instant.
                    if (i == 11) assertArrayEquals((byte[]) values[i], (byte[]) value);
                    else if (i == 15) assertTrue(tz.isEqual((OffsetDateTime) value));
                    else assertEquals(values[i], value, "column " + i);
                }
                assertTrue(result.nextRow());
                for (int i = 0; i < values.length; i++) {
                    assertEquals(i != 8, result.isNull(i), "column " + i);
                }
                assertFalse(result.nextRow());
            }
        }
    }

    @Test
    void aColumnSubsetLeavesTheOthersNull() {
        try (Connection connection = connect("subset.hyper")) {
            connection.getCatalog().createTable(people());
            // The column list picks a subset in its own order, and the add calls follow that list.
            // So "Ann" goes to name, 1 goes to id, and the omitted score stays null.
            try (Inserter inserter = new Inserter(connection, people(), new String[]{"name", "id"})) {
                inserter.add("Ann").add(1).endRow().execute();
            }
            try (Result result = connection.executeQuery("SELECT id, name, score FROM people")) {
                assertTrue(result.nextRow());
                assertEquals(1, result.getInt(0));
                assertEquals("Ann", result.getString(1));
                assertTrue(result.isNull(2));
            }
            assertThrows(IllegalArgumentException.class, () -> new Inserter(connection, people(), new String[]{"nope"}));
        }
    }

    @Test
    void columnMappingsComputeTheTargetColumns() {
        try (Connection connection = connect("mapped.hyper")) {
            connection.getCatalog().createTable(people());
            // Each ColumnMapping names a target column, optionally with a SQL expression over the
            // input columns listed last; "id" has no expression. The add calls follow the input
            // columns id, first, last and points, not the table's columns.
            try (Inserter inserter = new Inserter(connection, people(),
                    Arrays.asList(new Inserter.ColumnMapping("id"), new Inserter.ColumnMapping("name", "upper(first) || ' ' || last"),
                            new Inserter.ColumnMapping("score", "points / 2.0")),
                    Arrays.asList(new TableDefinition.Column("id", SqlType.integer()), new TableDefinition.Column("first", SqlType.text()),
                            new TableDefinition.Column("last", SqlType.text()), new TableDefinition.Column("points", SqlType.integer())))) {
                inserter.add(4).add("bo").add("Lee").add(9).endRow().execute();
            }
            try (Result result = connection.executeQuery("SELECT id, name, score FROM people")) {
                assertTrue(result.nextRow());
                assertEquals(4, result.getInt(0));
                // upper('bo') || ' ' || 'Lee' gives "BO Lee", and 9 / 2.0 gives 4.5 rather than
                // the integer 4.
                assertEquals("BO Lee", result.getString(1));
                assertEquals(4.5, result.getDouble(2));
            }
        }
    }

    @Test
    void rowsSpanningChunksAllArriveAndCloseWithoutExecuteKeepsNone() {
        try (Connection connection = connect("chunks.hyper")) {
            connection.getCatalog().createTable(people());
            // With 1000-character names, 3000 rows come to about three million characters, the
            // volume the test relies on to spread rows over several chunks.
            String padding = "x".repeat(1000);
            try (Inserter inserter = new Inserter(connection, people())) {
                for (int i = 0; i < 3000; i++) {
                    inserter.add(i).add(padding).add(i / 2.0).endRow();
                }
            }
            // Closing an inserter without calling execute discards its rows, so the table is still
            // empty.
            assertEquals(Optional.of(0L), connection.executeScalarQuery("SELECT count(*) FROM people"));
            try (Inserter inserter = new Inserter(connection, people())) {
                for (int i = 0; i < 3000; i++) {
                    inserter.add(i).add(padding).add(i / 2.0).endRow();
                }
                inserter.execute();
            }
            // Counting distinct ids among full-length names shows that every row arrived once and
            // whole.
            assertEquals(Optional.of(3000L), connection.executeScalarQuery("SELECT count(DISTINCT id) FROM people WHERE length(name) = 1000"));
        }
    }

    @Test
    void badRowsAreRejectedBeforeTheyReachTheTable() {
        try (Connection connection = connect("rejected.hyper")) {
            connection.getCatalog().createTable(people());
            try (Inserter inserter = new Inserter(connection, people())) {
                // A failed add leaves the position on id, as the later add(1) shows.
                IllegalArgumentException wrongType = assertThrows(IllegalArgumentException.class, () -> inserter.add("1"));
                assertEquals("A String cannot be inserted into column \"id\" which is of type INT.", wrongType.getMessage());
                assertThrows(IllegalArgumentException.class, inserter::addNull);
                inserter.add(1).add("one");
                // endRow with two of three values is refused, but the row stays open, so add(1.0)
                // then fills score.
                assertThrows(IllegalStateException.class, inserter::endRow);
                inserter.add(1.0);
                // A fourth value is refused. execute is refused as well while the next row holds
                // only its id.
                assertThrows(IllegalStateException.class, () -> inserter.add(2.0));
                inserter.endRow().add(2);
                assertThrows(IllegalStateException.class, inserter::execute);
            }
            // No row built here reached the table, because the inserter closed without a
            // successful execute.
            assertEquals(Optional.of(0L), connection.executeScalarQuery("SELECT count(*) FROM people"));
        }
        try (Connection connection = connect("numeric.hyper")) {
            TableDefinition prices = new TableDefinition(new TableName("prices")).addColumn("p", SqlType.numeric(4, 2));
            connection.getCatalog().createTable(prices);
            try (Inserter inserter = new Inserter(connection, prices)) {
                // numeric(4,2) allows two digits before and two after the point, so 1.234 fails on
                // scale, 100 fails on precision, and -99.99 fits.
                assertThrows(IllegalArgumentException.class, () -> inserter.add(new BigDecimal("1.234")));
                assertThrows(IllegalArgumentException.class, () -> inserter.add(new BigDecimal("100")));
                inserter.add(new BigDecimal("-99.99")).endRow().execute();
            }
            assertEquals(Optional.of(new BigDecimal("-99.99")), connection.executeScalarQuery("SELECT p FROM prices"));
        }
    }
}
