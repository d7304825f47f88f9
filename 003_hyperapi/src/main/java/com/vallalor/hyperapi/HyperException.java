package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Represents an error returned by the Hyper API.
 *
 * If a Hyper API function failed with an error, this error can be retrieved with {@link HyperException#getMessage} and
 * {@link HyperException#getSqlState}. If the error is caused by a previous error, then that error can be retrieved with
 * {@link HyperException#getCause}.
 */
public final class HyperException extends java.lang.RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Construct a HyperException from the given native error handle. ownership of the native error handle is taken and
     * the handle gets invalidated
     *
     * @param errorHandle The error handle from which to construct the exception
     */
    HyperException(Pointer errorHandle) {
        // The handle is destroyed in finally, so it is released even when reading its fields
        // throws.
        try {
            if (errorHandle == null)
                throw new AssertionError("HyperException, native handle can not be null");
            // Depth 0 marks the top of the cause chain.
            copyNativeError(errorHandle, 0);
        }
        finally {
            HyperAPI.hyper_error_destroy(errorHandle);
        }
    }

    /** The maximum number of chained errors that the HyperException constructor handles.
     * Errors with a longer chain result in an InternalError being thrown.
     */
    private static final int HYPER_MAX_EXCEPTION_DEPTH = 10;

    /**
     * Builds an exception with no native source, so sqlState stays null.
     */
    HyperException(String mainMessage, String hint, HyperException cause, HyperException.ContextId contextId) {
        this.mainMessage = mainMessage;
        this.hint = hint;
        this.cause = cause;
        this.contextId = contextId;
    }

    HyperException(HyperException.ContextId contextId) {
        this(null, null, null, contextId);
    }

    // Private constructor
    private HyperException(Pointer errorHandle, int depth) {
        copyNativeError(errorHandle, depth);
    }

    // Error field helpers

    private static HyperAPI.hyper_error_field_value getField(Pointer errorHandle, HyperAPI.hyper_error_field_key key) {
        HyperAPI.hyper_error_field_value.ByReference fieldValue = new HyperAPI.hyper_error_field_value.ByReference();
        // A non-null return means the field itself could not be read.
        Pointer error = HyperAPI.hyper_error_get_field(errorHandle, key.getValue(), fieldValue);
        if (error != null)
            throw new InternalError("HyperException.getMessage()");

        // 0 is int, 1 is string and 2 is pointer. Any other discriminator leaves the union unread.
        switch(fieldValue.discriminator) {
            case 0: {
                fieldValue.value.setType(int.class);
                fieldValue.value.readField("integer");
                break;
            }
            case 1: {
                fieldValue.value.setType(String.class);
                fieldValue.value.readField("string");
                break;
            }
            case 2: {
                fieldValue.value.setType(Pointer.class);
                fieldValue.value.readField("pointer");
                break;
            }
        }
        return fieldValue;
    }

    private static int getIntField(Pointer errorHandle, HyperAPI.hyper_error_field_key key) {
        HyperAPI.hyper_error_field_value fieldValue = getField(errorHandle, key);
        assert (fieldValue.discriminator == 0 || fieldValue.discriminator == 3);
        return fieldValue.value.integer;
    }

    private static String getStringField(Pointer errorHandle, HyperAPI.hyper_error_field_key key) {
        HyperAPI.hyper_error_field_value fieldValue = getField(errorHandle, key);
        assert(fieldValue.discriminator == 1);
        assert(fieldValue.value.string != null);
        // An empty native string is reported as null, so getHint and getSqlState return null when
        // the field is absent.
        return fieldValue.value.string.isEmpty() ? null : fieldValue.value.string;
    }

    private static Pointer getPointerField(Pointer errorHandle, HyperAPI.hyper_error_field_key key) {
        HyperAPI.hyper_error_field_value fieldValue = getField(errorHandle, key);
        assert(fieldValue.discriminator == 2);
        return fieldValue.value.pointer;
    }

    /** If a previous error caused this error, the cause can be retrieved using this method.
     *
     * @return The cause of this error
     */
    @Override
    public HyperException getCause() { return cause; }

    /** Returns the detail message string of this error without hint or head.
     *
     * @return The error message string
     */
    public String getMainMessage() { return mainMessage; }
    /**
     * @deprecated Use {@link HyperException#getMainMessage()}
     */
    @Deprecated
    public String getErrorMessage() { return getMainMessage(); }

 /** Returns the hint attached to this error.
     *
     * @return The hint to this error
     */
    public String getHint() { return hint; }

    /** Returns a message string consisting of the detail message, the hint, the context ID and the message string of
     * the attached cause (if it exists).
     *
     * @return A complete message of this error
     */
    @Override
    public String getMessage() {
        StringWriter swriter = new StringWriter();
        PrintWriter writer = new PrintWriter(swriter);
        if (mainMessage != null)
            writer.print(mainMessage.replace("\n", "\n\t"));
        if (hint != null)
            writer.print("\nHint: " + hint.replace("\n", "\n\t"));
        // %02x pads to at least two hex digits: 10 prints as "0x0a". A negative value prints as
        // eight hex digits.
        writer.print("\nContext: 0x" + String.format("%02x", contextId.getValue()));
        if (cause != null) {
            writer.print("\n\nCAUSED BY:\n");
            // Recurses down the cause chain, appending each cause's full message.
            writer.print(cause.getMessage());
        }
        return swriter.toString();
    }

    /** Returns the context ID of the error.
     *
     * @return The context ID of this error
     */
    public HyperException.ContextId getContextId() { return contextId; }

    /** Returns the SQLSTATE of the error. The SQLSTATE is a code which identifies the type of the error that was raised.
     *
     * Returns null if no SQLSTATE is available
     *
     * @return The SQLSTATE
     */
    public String getSqlState() { return sqlState; }

    // implementation

    private void copyNativeError(Pointer errorHandle, int depth) {
        // The top-level error is depth 0, so at most 10 errors (depths 0 to 9) are copied; an 11th
        // throws InternalError.
        if (depth >= HYPER_MAX_EXCEPTION_DEPTH)
            throw new InternalError("HyperException: cause chain longer than " + HYPER_MAX_EXCEPTION_DEPTH + " entries");
        cause = null;
        // The cause is copied first, so the depth check runs before this error's own fields are
        // read.
        Pointer cause_handle = getPointerField(errorHandle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_CAUSE);
        if (cause_handle != null) {
            cause = new HyperException(cause_handle, depth + 1);
        }
        mainMessage = getStringField(errorHandle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_MESSAGE);
        hint = getStringField(errorHandle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_HINT_MESSAGE);
        contextId = new HyperException.ContextId(getIntField(errorHandle,
                HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_CONTEXT_ID));
        sqlState = getStringField(errorHandle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_SQL_STATE);
    }

    /** The identifier of an error context in {@link HyperException}.
     */
    public static final class ContextId {
        private final int value;
        public ContextId(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }

    private String mainMessage;
    private String hint;
    private HyperException.ContextId contextId;
    private HyperException cause;
    private String sqlState;
}
