package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Provides a way to initialize the OpenSSL implementation used by Hyper.
 */
public final class OpenSSL {

    private OpenSSL() {
    }

    /**
     * Initialize the plugged in OpenSSL implementation.
     *
     * @param modulesDir Path to a directory where OpenSSL searches for its modules (dynamic libraries).
     * @param configPath Path to an OpenSSL config file.
     * @param forceFips  Flag whether to force FIPS mode.
     * @throws HyperException If the initialization failed.
     */
    public static void initialize(String modulesDir, String configPath, boolean forceFips) {
        // A non-null return is the native error, which becomes the exception; null means
        // initialization succeeded.
        Pointer error = HyperAPI.hyper_openssl_initialize(modulesDir, configPath, forceFips);
        if (error != null)
            throw new HyperException(error);
    }

    /**
     * Uninitializes OpenSSL.
     */
    public static void unload() {
        HyperAPI.hyper_openssl_unload();
    }

    /**
     * Returns a list of all OpenSSL modules currently loaded into an OpenSSL context.
     *
     * @return A list of names of all OpenSSL modules loaded into the context.
     */
    public static String[] getLoadedModules() {
        PointerByReference modulesRef = new PointerByReference();
        HyperAPI.hyper_openssl_get_loaded_modules(modulesRef);
        // A null list means the native call failed, so the exception is built from a newly created
        // error object.
        if (modulesRef.getValue() == null) {
            throw new HyperException(HyperAPI.hyper_error_create(0));
        }
        try {
            final int count = HyperAPI.hyper_string_list_size(modulesRef.getValue());
            String[] modules = new String[count];
            for (int i = 0; i < count; ++i) {
                modules[i] = HyperAPI.hyper_string_list_at(modulesRef.getValue(), i);
            }
            return modules;
        } finally {
            // Runs even if copying a name throws, so the native list is always released; the names
            // were already copied into Java strings.
            HyperAPI.hyper_string_list_destroy(modulesRef.getValue());
        }
    }
}
