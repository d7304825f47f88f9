/*
 * Checks how the bundled native library is extracted. Before the test, a half-length copy is
 * planted where extraction puts the file: a temp folder named after the checksum of the bundled
 * bytes. The test then requires a file at that path whose checksum equals the full library's, so
 * the truncated copy must have been replaced rather than reused.
 */
package com.vallalor.hyperapi;

import com.sun.jna.Platform;
import com.vallalor.hyperapi.impl.ExternalHyperAPISharedLibraryProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in a JVM of its own, so that the library is extracted after the copy below is planted. */
class LoadingTest {

    /** An earlier extraction cut short leaves part of the library at its path. */
    @BeforeAll
    static void plantAPartialCopy() throws IOException {
        // The library is read from the classpath under JNA's resource prefix for the current
        // platform, the same path the test later checksums.
        String fileName = System.mapLibraryName(new ExternalHyperAPISharedLibraryProvider().getSharedLibraryBaseName());
        byte[] bundled;
        try (InputStream stream = LoadingTest.class.getClassLoader().getResourceAsStream(Platform.RESOURCE_PREFIX + "/" + fileName)) {
            bundled = stream.readAllBytes();
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "extracted-hapi-" + HyperAPIUtil.checksum(new ByteArrayInputStream(bundled)));
        dir.mkdirs();
        File partial = new File(dir, fileName);
        partial.delete();
        // The copy keeps the first half of the bytes, as an extraction cut short would leave it.
        Files.write(partial.toPath(), Arrays.copyOf(bundled, bundled.length / 2));
    }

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
            // Equal checksums show that the planted partial copy was overwritten with the complete
            // library.
            assertEquals(checksum, HyperAPIUtil.checksum(new FileInputStream(extracted)));
        }
        assertEquals("'x'", Sql.escapeStringLiteral("x"));
        assertEquals(16, new HyperAPI.hyper_value_t().size());
    }
}
