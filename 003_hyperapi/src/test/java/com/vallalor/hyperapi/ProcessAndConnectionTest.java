/*
 * Covers HyperProcess and Connection lifecycles. This includes starting a process with a user
 * agent, or with a given directory and parameters, and shutting it down. It also covers the create
 * modes that decide whether a database file must exist, and opening and closing connections.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ProcessAndConnectionTest extends HyperTestBase {

    @Test
    void processStartsQueriesAndShutsDown() {
        HyperProcess started = new HyperProcess(Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "agent");
        Endpoint endpoint = started.getEndpoint();
        assertEquals("agent", endpoint.getUserAgent());
        try (Connection connection = new Connection(endpoint)) {
            assertEquals(Optional.of(2), connection.executeScalarQuery("SELECT 1 + 1"));
        }
        // After shutdown the process reports closed, getEndpoint fails with InternalError, and the
        // saved endpoint refuses connections. The close afterwards must not throw.
        started.shutdown(1000);
        assertFalse(started.isOpen());
        assertThrows(InternalError.class, started::getEndpoint);
        assertThrows(HyperException.class, () -> new Connection(endpoint));
        started.close();
    }

    @Test
    void processTakesAGivenDirectoryAndParameters(@TempDir Path empty) {
        // A second process started with its own directory, an empty user agent and a log_config
        // parameter gets a descriptor distinct from the shared process's.
        try (HyperProcess given = new HyperProcess(Path.of("target", "hyper"), Telemetry.SEND_USAGE_DATA_TO_TABLEAU,
                "", Map.of("log_config", ""))) {
            assertTrue(given.isOpen());
            assertNotEquals(process.getEndpoint().getConnectionDescriptor(), given.getEndpoint().getConnectionDescriptor());
        }
        // An empty directory cannot start a process; the error names the directory and carries a
        // cause.
        HyperException e = assertThrows(HyperException.class, () -> new HyperProcess(empty, Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU));
        assertTrue(e.getMainMessage().contains(empty.toString()));
        assertNotNull(e.getCause());
    }

    @Test
    void createModesDecideWhetherTheDatabaseMustExist() {
        Endpoint endpoint = process.getEndpoint();
        String database = path("modes.hyper");
        // The constructor without a create mode fails while the file does not yet exist.
        assertThrows(HyperException.class, () -> new Connection(endpoint, database));
        try (Connection connection = new Connection(endpoint, database, CreateMode.CREATE)) {
            connection.executeCommand("CREATE TABLE kept (i INT)");
            connection.executeCommand("INSERT INTO kept VALUES (1)");
        }
        // CREATE refuses an existing file. CREATE_IF_NOT_EXISTS and NONE open it with its table
        // intact, while CREATE_AND_REPLACE starts it over empty.
        assertThrows(HyperException.class, () -> new Connection(endpoint, database, CreateMode.CREATE));
        try (Connection connection = new Connection(endpoint, database, CreateMode.CREATE_IF_NOT_EXISTS, Map.of())) {
            assertEquals(Optional.of(1L), connection.executeScalarQuery("SELECT count(*) FROM kept"));
        }
        try (Connection connection = new Connection(endpoint, new String[]{database}, CreateMode.NONE, Map.of())) {
            assertEquals(Optional.of(1L), connection.executeScalarQuery("SELECT count(*) FROM kept"));
        }
        try (Connection connection = new Connection(endpoint, database, CreateMode.CREATE_AND_REPLACE)) {
            assertFalse(connection.getCatalog().hasTable(new TableName("kept")));
        }
    }

    @Test
    void connectionOpensAndCloses() {
        Connection connection = new Connection(process.getEndpoint(), Map.of());
        assertTrue(connection.isOpen());
        assertTrue(connection.isReady());
        connection.close();
        // A second close is accepted. After closing, a command fails with InternalError.
        connection.close();
        assertFalse(connection.isOpen());
        assertThrows(InternalError.class, () -> connection.executeCommand("SELECT 1"));
        // Attaching two databases at once is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> new Connection(process.getEndpoint(), new String[]{path("a.hyper"), path("b.hyper")}));
    }
}
