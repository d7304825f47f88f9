/*
 * Checks how OpenSSL modules are loaded. One test writes a config that activates the default and
 * base providers and expects exactly those two modules, with getLoadedModules throwing
 * HyperException whenever nothing is loaded. The other expects forced FIPS mode to fail when the
 * module folder holds no FIPS module.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class OpenSSLTest {

    @Test
    void loadsTheProvidersOfItsConfig(@TempDir Path folder) throws IOException {
        Path config = Files.writeString(folder.resolve("openssl.cnf"), String.join("\n",
                "openssl_conf = openssl_init", "[openssl_init]", "providers = provider_sect", "[provider_sect]",
                "default = default_sect", "base = base_sect", "[default_sect]", "activate = 1", "[base_sect]", "activate = 1", ""));
        // Unloading first clears whatever an earlier test loaded, so the throw proves an empty
        // state.
        OpenSSL.unload();
        assertThrows(HyperException.class, OpenSSL::getLoadedModules);
        OpenSSL.initialize(folder.toString(), config.toString(), false);
        String[] modules = OpenSSL.getLoadedModules();
        Arrays.sort(modules);
        assertArrayEquals(new String[]{"base", "default"}, modules);
        OpenSSL.unload();
        assertThrows(HyperException.class, OpenSSL::getLoadedModules);
    }

    @Test
    void forcedFipsFailsWithoutAFipsModule(@TempDir Path folder) {
        HyperException e = assertThrows(HyperException.class, () -> OpenSSL.initialize(folder.toString(), null, true));
        assertTrue(e.getMainMessage().contains("FIPS"), e.getMainMessage());
    }
}
