/*
 * Checks that with JNA unpacking switched off, the native library is still found by its base name
 * on jna.library.path when it is loaded through HyperAPI's class loader.
 */
package com.vallalor.hyperapi;

import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in a JVM of its own with -Djna.nounpack=true and jna.library.path naming the stand-in's folder. */
class LoadingByNameTest {

    @Test
    void withoutUnpackingTheLibraryIsFoundByNameOnTheLibraryPath() {
        assertTrue(Boolean.getBoolean("jna.nounpack"));
        assertEquals("\"Name\"", new Name("Name").toString());
        NativeLibrary library = NativeLibrary.getInstance(HyperAPI.getLibraryBaseName(),
                Map.of(Library.OPTION_CLASSLOADER, HyperAPI.class.getClassLoader()));
        // The loaded file's folder must be the configured library path, showing the lookup
        // resolved it there.
        assertEquals(new File(System.getProperty("jna.library.path")).getAbsoluteFile(), library.getFile().getParentFile());
    }
}
