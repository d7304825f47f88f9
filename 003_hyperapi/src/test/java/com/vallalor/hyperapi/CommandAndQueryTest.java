/*
 * Drives one table through create, insert, update and delete with executeCommand, checking the
 * optional row count each call returns. It then reads the surviving rows back through Result's
 * typed getters and null checks.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.util.OptionalLong;

import static org.junit.jupiter.api.Assertions.*;

class CommandAndQueryTest extends HyperTestBase {

    @Test
    void commandsReportTheirRowCounts() {
        try (Connection connection = connect("commands.hyper")) {
            // DDL yields an empty OptionalLong rather than zero, so "no count" can be told apart
            // from "zero rows changed".
            assertEquals(OptionalLong.empty(), connection.executeCommand("CREATE TABLE t (i INT, b BIGINT, s TEXT, f BOOL, d DOUBLE)"));
            assertEquals(OptionalLong.of(3), connection.executeCommand(
                    "INSERT INTO t VALUES (1, 10000000000, 'one', true, 1.5), (2, NULL, 'two', false, NULL), (3, 3, 'three', NULL, -2)"));
            assertEquals(OptionalLong.of(2), connection.executeCommand("UPDATE t SET s = upper(s) WHERE i < 3"));
            assertEquals(OptionalLong.of(1), connection.executeCommand("DELETE FROM t WHERE i = 3"));
            // ORDER BY i fixes the row order. After the delete only ids 1 and 2 remain, and the
            // update upper-cased both names, so a third nextRow returns false.
            try (Result result = connection.executeQuery("SELECT i, b, s, f, d FROM t ORDER BY i")) {
                assertTrue(result.nextRow());
                assertEquals(1, result.getInt(0));
                assertEquals(10000000000L, result.getLong(1));
                assertEquals("ONE", result.getString(2));
                assertTrue(result.getBool(3));
                assertEquals(1.5, result.getDouble(4));
                assertTrue(result.nextRow());
                assertTrue(result.isNull(1));
                assertFalse(result.getBool(3));
                assertTrue(result.isNull(4));
                assertFalse(result.isNull(2));
                assertFalse(result.nextRow());
            }
        }
    }
}
