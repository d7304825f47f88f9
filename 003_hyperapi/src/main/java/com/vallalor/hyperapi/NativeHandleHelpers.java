/*
 * Static checks on native pointers: a null handle either trips an assertion or raises
 * IllegalArgumentException, and a non-null error pointer becomes a thrown HyperException.
 */
package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

/**
 * Various helper methods to work with native resource handles.
 */
class NativeHandleHelpers {

    static void assertHandleNotNull(Pointer handle) {
        // Checked only when the JVM runs with assertions enabled; otherwise a null handle passes
        // through unnoticed.
        assert handle != null;
    }

    static void checkHandleNotNull(Pointer handle) {
        if (handle == null) {
            throw new IllegalArgumentException("handle can't be null");
        }
    }

    static void throwHyperExceptionOnError(Pointer error) {
        if (error != null) {
            throw new HyperException(error);
        }
    }
}
