/*
 * Holds a boolean in one native byte, 1 for true and 0 for false, which native calls can read or
 * write through the pointer.
 */
package com.vallalor.hyperapi.impl;

import com.sun.jna.ptr.ByReference;

/**
 * Define a boolean by reference type.
 */
public class BoolByReference extends ByReference {

    public BoolByReference() {
        this(false);
    }

    public BoolByReference(boolean initialValue) {
        // Reserves one byte of native memory for the flag.
        super(1);
        setValue(initialValue);
    }

    public void setValue(boolean value) {
        getPointer().setByte(0, (byte) (value ? 1 : 0));
    }

    public boolean getValue() {
        // Only a byte of exactly 1 reads as true, so a stored 2 reads as false.
        return getPointer().getByte(0) == 1;
    }
}
