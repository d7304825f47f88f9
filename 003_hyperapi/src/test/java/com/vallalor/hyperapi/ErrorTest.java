package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ErrorTest extends HyperTestBase {

    @Test
    void engineErrorsCarryMessageStateAndContext() {
        try (Connection connection = connect("errors.hyper")) {
            HyperException missing = assertThrows(HyperException.class, () -> connection.executeCommand("DROP TABLE nowhere"));
            assertEquals("42P01", missing.getSqlState());
            assertNull(missing.getHint());
            assertNull(missing.getCause());
            assertEquals(missing.getMainMessage().replace("\n", "\n\t") + "\nContext: 0x" + String.format("%02x", missing.getContextId().getValue()),
                    missing.getMessage());
            HyperException syntax = assertThrows(HyperException.class, () -> connection.executeCommand("SELEKT 1"));
            assertEquals("42601", syntax.getSqlState());
            assertTrue(syntax.getMainMessage().contains("SELEKT"));
        }
    }

    @Test
    void causesAreChainedIntoTheMessage(@TempDir Path empty) {
        HyperException e = assertThrows(HyperException.class, () -> new HyperProcess(empty, Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU));
        HyperException cause = e.getCause();
        assertNotNull(cause.getMainMessage());
        assertNull(cause.getCause());
        assertTrue(e.getMessage().endsWith("\n\nCAUSED BY:\n" + cause.getMessage()));
    }
}
