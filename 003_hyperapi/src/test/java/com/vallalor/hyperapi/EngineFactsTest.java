/*
 * Checks facts read from the engine through a Connection: the service version against the
 * one-entry range an endpoint reports, the names of active capabilities, and that cancel
 * interrupts a query running on another thread. After the cancel the connection must still be
 * usable. Each test opens its own database through the shared process from HyperTestBase.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class EngineFactsTest extends HyperTestBase {

    @Test
    void serviceVersionIsTheOneSupported() {
        try (Connection connection = connect("version.hyper")) {
            HyperServiceVersion version = connection.getHyperServiceVersion();
            assertTrue(version.getMajor() > 0 || version.getMinor() > 0);
            List<HyperServiceVersion> supported = Connection.querySupportedHyperServiceVersionRange(process.getEndpoint());
            // The endpoint reports exactly one supported version, and it equals the version the
            // open connection reports.
            assertEquals(1, supported.size());
            assertEquals(version.getMajor(), supported.get(0).getMajor());
            assertEquals(version.getMinor(), supported.get(0).getMinor());
        }
        // An endpoint whose descriptor reaches no process must fail with HyperException instead of
        // returning an empty list.
        assertThrows(HyperException.class,
                () -> Connection.querySupportedHyperServiceVersionRange(new Endpoint("nowhere", null)));
    }

    @Test
    void capabilitiesAreTheEnginesLoadedExtensions() {
        try (Connection connection = connect("capabilities.hyper")) {
            assertTrue(connection.isCapabilityActive("json"));
            assertFalse(connection.isCapabilityActive("no_such_capability"));
        }
    }

    @Test
    void cancelStopsARunningQuery() throws Exception {
        try (Connection connection = connect("cancel.hyper")) {
            CompletableFuture<Object> query = CompletableFuture.supplyAsync(() ->
                    connection.executeScalarQuery("SELECT count(*) FROM range(100000) a(i), range(1000000) b(j) WHERE i + j = -1"));
            // The loop polls until the connection stops being ready, meaning the query is in
            // flight, or until the future ends early. The later sleep lets the query keep running
            // before the check that it has not finished.
            while (connection.isReady() && !query.isDone()) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            assertFalse(query.isDone());
            connection.cancel();
            // After cancel, the future wraps the query's HyperException, which must carry the
            // SQLSTATE expected for a cancelled query. The 30-second bound keeps a missed cancel
            // from hanging the test.
            ExecutionException e = assertThrows(ExecutionException.class, () -> query.get(30, TimeUnit.SECONDS));
            assertEquals("57014", ((HyperException) e.getCause()).getSqlState());
            assertTrue(connection.isReady());
            assertEquals(Optional.of(1), connection.executeScalarQuery("SELECT 1"));
        }
    }
}
