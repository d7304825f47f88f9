package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This error class encompasses all errors within Hyper database.
 * 
 * <p>
 * The error consists of a message, a hint and a context id. HyperException
 * objects can be linked recursively to form causal chains. Each exception in
 * the chain notes the underlying cause of the one before it.
 * 
 */
public final class HyperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @return The exception that this exception was caused by. May be null
	 */
	@Override
	public HyperException getCause() {
		return cause;
	}

	/**
	 * @return A human readable error message. May be null.
	 */
	public String getMainMessage() {
		return mainMessage;
	}

	/**
	 * @return A human readable error message. May be null.
	 * 
	 * @deprecated Use getMainMessage instead
	 */
	@Deprecated
	public String getErrorMessage() {
		return getMainMessage();
	}

	/**
	 * @return A hint that could explain the problem. May be null.
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Returned combination of the mainMessage, hint, and contextId.
	 */
	@Override
	public String getMessage() {
		StringWriter swriter = new StringWriter();
		PrintWriter writer = new PrintWriter(swriter);
		if (null != mainMessage) {
			// Continuation lines are indented with a tab so multi-line messages stay readable
			// inside a cause chain.
			writer.print(mainMessage.replace("\n", "\n\t"));
		}
		if (null != hint) {
			writer.print("\nHint: " + hint.replace("\n", "\n\t"));
		}
		// %02x formats a negative int as two's complement. For example, 0xd4eda709 prints as
		// "Context: 0xd4eda709".
		writer.print("\nContext: 0x" + String.format("%02x", contextId.getValue()));
		
		// The cause's getMessage recurses in turn, so the whole chain is printed, outermost first.
		if (null != cause) {
			writer.print("\n\nCAUSED BY:\n");
			writer.print(cause.getMessage());
		}
		return swriter.toString();
	}

	/**
	 * @return The identifier for the log message to aid tracking code paths
	 */
	public ContextId getContextId() {
		return contextId;
	}

	HyperException(String mainMessage, String hint, HyperException cause, ContextId id) {
		this.mainMessage = mainMessage;
		this.hint = hint;
		this.cause = cause;
		this.contextId = id;
	}

	HyperException(ContextId id) {
		this(null, null, null, id);
	}

	/**
	 * This constructor takes ownership of the top-level handle and destroys it even when copying
	 * throws. The private constructor used for causes never destroys its handle.
	 */
	HyperException(Pointer handle) {
		try {
			if (null == handle) {
				throw new AssertionError("HyperException, native handle can not be null");
			}
			copyNativeError(handle, 0);
		} finally {
			HyperAPI.hyper_error_destroy(handle);
		}
	}

	private HyperException(Pointer handle, int depth) {
		copyNativeError(handle, depth);
	}

	public static final class ContextId {
		private final int value;
		public ContextId(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	
	private static HyperAPI.hyper_error_field_value getField(Pointer handle, HyperAPI.hyper_error_field_key key) {
		HyperAPI.hyper_error_field_value.ByReference fieldValue = new HyperAPI.hyper_error_field_value.ByReference();
		// Failing to read a field raises InternalError, not HyperException.
		Pointer error = HyperAPI.hyper_error_get_field(handle, key.getValue(), fieldValue);
		if (null != error) {
			throw new InternalError("HyperException.getMessage()");
		}
		
		// Init the union member based on the discriminator
		switch (fieldValue.discriminator) {
		// An unknown discriminator falls through with no member read, so the union keeps its
		// default values.
		case 0:// HYPER_ERROR_FIELD_TYPE_INT
			fieldValue.value.setType(int.class);
			fieldValue.value.readField("integer");
			break;
		case 1:// HYPER_ERROR_FIELD_TYPE_STRING
			fieldValue.value.setType(String.class);
			fieldValue.value.readField("string");
			break;
		case 2:// HYPER_ERROR_FIELD_TYPE_POINTER
			fieldValue.value.setType(Pointer.class);
			fieldValue.value.readField("pointer");
			break;
		}
		return fieldValue;
	}

	private static int getIntField(Pointer handle, HyperAPI.hyper_error_field_key key) {
		HyperAPI.hyper_error_field_value fieldValue = getField(handle, key);
		assert ((fieldValue.discriminator == 0) || (fieldValue.discriminator == 3)); // HYPER_ERROR_FIELD_INT
		return fieldValue.value.integer;
	}
	
	private static String getStringField(Pointer handle, HyperAPI.hyper_error_field_key key) {
		HyperAPI.hyper_error_field_value fieldValue = getField(handle, key);
		assert (fieldValue.discriminator == 1); // HYPER_ERROR_FIELD_STRING
		assert (null != fieldValue.value.string);
		// An empty native string is reported as null, so the getters use null for "absent".
		return fieldValue.value.string.isEmpty() ? null : fieldValue.value.string;
	}
	
	private static Pointer getPointerField(Pointer handle, HyperAPI.hyper_error_field_key key) {
		HyperAPI.hyper_error_field_value fieldValue = getField(handle, key);
		assert (fieldValue.discriminator == 2); // HYPER_ERROR_FIELD_POINTER
		return fieldValue.value.pointer;
	}

	/**
	 * The top-level error is depth 0, so a chain holds at most 10 exceptions; an eleventh throws
	 * InternalError.
	 */
	private void copyNativeError(Pointer handle, int depth) {
		// Limit the depth of the error stack
		if (depth >= 10)
			throw new InternalError("HyperException: cause chain longer than 10 entries");

		// Copy the error message, hint and context
		cause = null;		// Clear in case there's a failure we leave things uninitialized

		// The cause is copied before this error's own fields. If copying the cause fails, the
		// message, hint and context are never set.
		Pointer causeHandle = getPointerField(handle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_CAUSE);
		if (null != causeHandle) {
			cause = new HyperException(causeHandle, depth + 1);
		}
		mainMessage = getStringField(handle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_MESSAGE);
		hint = getStringField(handle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_HINT_MESSAGE);
		contextId = new ContextId(getIntField(handle, HyperAPI.hyper_error_field_key.HYPER_ERROR_FIELD_CONTEXT_ID));
	}
	
	private String mainMessage;
	private String hint;
	private ContextId contextId;
	private HyperException cause;
}
