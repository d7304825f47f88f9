/*
 * Checks what a HyperException carries: SQLSTATE, hint, cause, main message and context id, and
 * how getMessage composes them. This is shown for engine errors on a live connection and for a
 * failed connect whose cause is chained.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ErrorTest extends HyperTestBase {

    @Test
    void engineErrorsCarryMessageStateAndContext() {
        try (Connection connection = connect("errors.hyper")) {
            HyperException missing = assertThrows(HyperException.class, () -> connection.executeCommand("DROP TABLE nowhere"));
            assertEquals("42P01", missing.getSqlState());
            assertNull(missing.getHint());
            assertNull(missing.getCause());
            // getMessage indents each continuation line of the main message with a tab, then
            // appends the context id as at least two lowercase hex digits.
            assertEquals(missing.getMainMessage().replace("\n", "\n\t") + "\nContext: 0x" + String.format("%02x", missing.getContextId().getValue()),
                    missing.getMessage());
            HyperException syntax = assertThrows(HyperException.class, () -> connection.executeCommand("SELEKT 1"));
            assertEquals("42601", syntax.getSqlState());
            assertTrue(syntax.getMainMessage().contains("SELEKT"));
        }
    }

    @Test
    void causesAreChainedIntoTheMessage() {
        HyperException e = assertThrows(HyperException.class,
                () -> new Connection(process.getEndpoint(), path("no-such-folder/x.hyper"), CreateMode.CREATE));
        HyperException cause = e.getCause();
        assertNotNull(cause.getMainMessage());
        assertNull(cause.getCause());
        // A chained cause follows a blank line and a CAUSED BY marker, so the full text ends with
        // the cause's own message.
        assertTrue(e.getMessage().endsWith("\n\nCAUSED BY:\n" + cause.getMessage()));
    }
}
