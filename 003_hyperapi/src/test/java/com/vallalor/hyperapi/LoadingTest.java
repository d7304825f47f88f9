package com.vallalor.hyperapi;

import com.sun.jna.Platform;
import com.vallalor.hyperapi.impl.ExternalHyperAPISharedLibraryProvider;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.*;

class LoadingTest {

    @Test
    void theProvidersLibraryIsExtractedIntoAFolderNamedByItsChecksum() throws IOException {
        assertEquals(new ExternalHyperAPISharedLibraryProvider().getSharedLibraryBaseName(), HyperAPI.getLibraryBaseName());
        String fileName = HyperAPI.getNativeLibFileName();
        assertEquals(System.mapLibraryName(HyperAPI.getLibraryBaseName()), fileName);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream(Platform.RESOURCE_PREFIX + "/" + fileName)) {
            String checksum = HyperAPIUtil.checksum(bundled);
            assertEquals(64, checksum.length());
            File extracted = new File(new File(System.getProperty("java.io.tmpdir"), "extracted-hapi-" + checksum), fileName);
            assertTrue(extracted.isFile(), extracted.toString());
        }
        assertEquals("'x'", Sql.escapeStringLiteral("x"));
    }
}
