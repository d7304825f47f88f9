package com.vallalor.hyperapi.impl;

/**
 * This provides the base name of the shared library we wish to load.
 */
public interface SharedLibraryProvider {
    /**
     * Returns the base name of the shared library.
     * Typically, in UNIX it is libBASE_NAME.so and Windows it is BASE_NAME.dll
     */
    String getSharedLibraryBaseName();
}
