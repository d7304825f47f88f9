/*
 * Runs SQL over a connection built from an Endpoint that carries only a connection descriptor. DDL
 * returns an empty OptionalLong and an insert returns its affected row count. Queries and scalar
 * queries return rows, and failing statements throw HyperException, whose text and context id are
 * checked.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import static org.junit.jupiter.api.Assertions.*;

/** 002's own Connection, HyperException and HyperAPI, which loads the library by name through JNA's search. */
class ConnectionTest {

    @Test
    void connectsRunsSqlAndReportsErrors(@TempDir Path folder) {
        try (HyperProcess process = new HyperProcess(Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU);
             Connection connection = new Connection(new Endpoint(process.getEndpoint().getConnectionDescriptor(), null),
                     folder.resolve("own.hyper").toString(), CreateMode.CREATE)) {
            assertTrue(connection.isOpen());
            assertEquals(OptionalLong.empty(), connection.executeCommand("CREATE TABLE t (i INT, s TEXT)"));
            assertEquals(OptionalLong.of(2), connection.executeCommand("INSERT INTO t VALUES (1, 'a'), (2, NULL)"));
            try (Result result = connection.executeQuery("SELECT i, s FROM t ORDER BY i")) {
                assertTrue(result.nextRow());
                assertEquals("a", result.getString(1));
                assertTrue(result.nextRow());
                assertEquals(2, result.getInt(0));
                assertTrue(result.isNull(1));
            }
            assertEquals(Optional.of(2L), connection.executeScalarQuery("SELECT count(*) FROM t"));
            HyperException e = assertThrows(HyperException.class, () -> connection.executeCommand("SELECT * FROM nowhere"));
            assertTrue(e.getMainMessage().contains("nowhere"));
            // getMessage indents each further line of the main message with a tab and then appends
            // a Context line, so a main message "a\nb" starts "a\n\tb\nContext: 0x".
            assertTrue(e.getMessage().startsWith(e.getMainMessage().replace("\n", "\n\t") + "\nContext: 0x"));
            // A scalar query must yield a single column, so two columns fail with a fixed context
            // id.
            HyperException scalar = assertThrows(HyperException.class, () -> connection.executeScalarQuery("SELECT 1, 2"));
            assertEquals(0xd4eda709, scalar.getContextId().getValue());
            // Pins the size of the JNA structure at 16 bytes.
            assertEquals(16, new HyperAPI.hyper_value_t().size());
        }
    }
}
