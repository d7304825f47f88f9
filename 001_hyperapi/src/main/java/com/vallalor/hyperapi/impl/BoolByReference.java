package com.vallalor.hyperapi.impl;

import com.sun.jna.ptr.ByReference;

/**
 * This is used in places where we need to pass a bool by reference.
 */
public final class BoolByReference extends ByReference {
    public BoolByReference() {
        this(false);
    }

    public BoolByReference(boolean val) {
        // Allocates one byte of native memory to hold the flag.
        super(1);
        setValue(val);
    }

    public void setValue(boolean value) {
        getPointer().setByte(0, (byte) (value ? 1 : 0));
    }

    public boolean getValue() {
        // Only a byte of exactly 1 reads as true. Any other value, including other nonzero bytes,
        // reads as false.
        return getPointer().getByte(0) == 1;
    }
}
