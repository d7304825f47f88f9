package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a running Hyper process. Hyper processes are started using this class.
 * To close the Hyper process call the close method.
 * <br>
 *
 * Instances must be closed to avoid leaking the backing native resource.
 * Use of try-with-resources is recommended.
 *
 * An alternative approach is to use a try/finally block to call {@code HyperProcess#close()}.
 *
 */
public final class HyperProcess implements AutoCloseable {

    /**
     * Starts a Hyper process, or throws an exception on failure.
     *
     * @param hyperPath         The path to the Hyper directory. If {@code null} or the empty string is given, the
     *                          "hyper" folder next to the library jar is used.
     * @param telemetry         The telemetry setting for the Hyper process.
     * @param userAgent         The user agent passed on to the process' {@link Endpoint}.
     * @param parameters        A dictionary containing Hyper's command line parameters and their values.
     * @throws HyperException   The process could not be started
     */
    public HyperProcess(Path hyperPath, Telemetry telemetry, String userAgent, Map<String, String> parameters) {
        // The parameters handle is released in finally whether or not the process starts. The
        // native side only needs it during hyper_instance_create.
        PointerByReference parametersByRef = new PointerByReference();
        Pointer parametersHandle = null;
        try {
            Pointer error = HyperAPI.hyper_create_instance_parameters(parametersByRef, true);
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            parametersHandle = parametersByRef.getValue();
            // A missing handle with no error reported is treated as allocation failure.
            if (parametersHandle == null) {
                throw new OutOfMemoryError();
            }
            // Parameters are applied in the map's iteration order. The first rejected key throws,
            // and the finally block still frees the parameters.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                setInstanceParameter(parametersHandle, parameter.getKey(), parameter.getValue());
            }

            String hyperPathArg = null;
            // A null or empty path falls back to the "hyper" folder beside the jar.
            if (hyperPath != null && !hyperPath.toString().isEmpty()) {
                hyperPathArg = hyperPath.toString();
            } else {
                hyperPathArg = findHyperPath().toString();
            }

            PointerByReference handleByRef = new PointerByReference();
            // parametersByRef.getValue() is the same handle as parametersHandle, checked non-null
            // above.
            error = HyperAPI.hyper_instance_create(hyperPathArg, telemetry.getValue(), parametersByRef.getValue(), handleByRef);
            NativeHandleHelpers.throwHyperExceptionOnError(error);

            // The handle is set only after creation succeeded, so isOpen reflects a started
            // process.
            handle = handleByRef.getValue();
            endpoint = new Endpoint(HyperAPI.hyper_instance_get_endpoint_descriptor(handle),
                    userAgent);
        }
        finally {
            if (parametersHandle != null) {
                HyperAPI.hyper_parameters_destroy(parametersHandle);
            }
        }
    }

    /**
     * Starts a Hyper process, or throws an exception on failure.
     *
     * @param hyperPath         The path to the Hyper directory. If {@code null} or the empty string is given, the
     *                          "hyper" folder next to the library jar is used.
     * @param telemetry         The telemetry setting for the Hyper process.
     * @param userAgent         The user agent passed on to the process' {@link Endpoint}.
     * @throws HyperException   The process could not be started
     *
     */
    public HyperProcess(Path hyperPath, Telemetry telemetry, String userAgent) {
        this(hyperPath, telemetry, userAgent, new HashMap<>());
    }

    /**
     * Starts a Hyper process, or throws an exception on failure.
     *
     * @param telemetry         The telemetry setting for the Hyper process.
     * @param userAgent         The user agent passed on to the process' {@link Endpoint}.
     * @param parameters        A dictionary containing Hyper's command line parameters and their values.
     * @throws HyperException   The process could not be started
     */
    public HyperProcess(Telemetry telemetry, String userAgent, Map<String, String> parameters) {
        this(/* no user provided Hyper path */ null, telemetry, userAgent, parameters);
    }

    /**
     * Starts a Hyper process, or throws an exception on failure.
     *
     * @param telemetry         The telemetry setting for the Hyper process.
     * @param userAgent         The user agent passed on to the process' {@link Endpoint}.
     * @throws HyperException   The process could not be started
     */
    public HyperProcess(Telemetry telemetry, String userAgent) {
        this(/* no user provided Hyper path */ null, telemetry, userAgent);
    }

    /**
     * Starts a Hyper process, or throws an exception on failure.
     *
     * @param hyperPath         The path to the Hyper directory. If {@code null} or the empty string is given, the
     *                          "hyper" folder next to the library jar is used.
     * @param telemetry         The telemetry setting for the Hyper process.
     * @throws HyperException   The process could not be started
     */
    public HyperProcess(Path hyperPath, Telemetry telemetry) {
        this(hyperPath, telemetry, "");
    }

    /**
     * Starts a Hyper process, or throws an exception on failure.
     *
     * @param telemetry         The telemetry setting for the Hyper process.
     * @throws HyperException   The process could not be started
     */
    public HyperProcess(Telemetry telemetry) {
        this(/* no user provided Hyper path */ null, telemetry, "");
    }

    // The default Hyper directory is the "hyper" folder next to the jar containing this class
    private static Path findHyperPath() {
        Path jarPath = null;
        try {
            // The code source location is the jar itself, or the classes directory when not run
            // from a jar. For example, /opt/app/lib/hyperapi.jar gives /opt/app/lib/hyper.
            jarPath = new File(HyperProcess.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        } catch (URISyntaxException e) {
            throw new InternalError("Could not resolve jar directory");
        }
        return jarPath.getParent().resolve("hyper");
    }

    private void setInstanceParameter(Pointer parameters, String parameterName, String value) {
        Pointer error = HyperAPI.hyper_parameters_set(parameters, parameterName, value);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Shuts down a Hyper process with a timeout, or throws an exception on failure.
     *
     * @param timeoutMs
     *   The timeout in ms for how long we should wait for the Hyper process to shutdown.
     *   {@link #shutdown()} passes -1.
     *
     * @throws HyperException   The Hyper process could not be shutdown
     */
    public void shutdown(int timeoutMs) {
        // A second call does nothing.
        if (isOpen()) {
            Pointer error = HyperAPI.hyper_instance_shutdown(handle, timeoutMs);
            // The handle is cleared before any error is thrown, so a failed shutdown still leaves
            // the object closed and close() will not touch the handle again.
            handle = null;
            NativeHandleHelpers.throwHyperExceptionOnError(error);
        }
    }

    /**
     * Shuts down a Hyper process, or throws an exception on failure.
     *
     * @throws HyperException   The Hyper process could not be shutdown
     */
    public void shutdown() {
        // -1 is passed to the native shutdown as the timeout.
        shutdown(-1);
    }

    /**
     * Returns an {@link Endpoint} that provides access to this Hyper process.
     * @return an {@link Endpoint} that provides access to this Hyper process.
     */
    public Endpoint getEndpoint() {
        throwIfClosed();
        return endpoint;
    }

    /**
     * Returns true if the process is open; false otherwise.
     * @return true if the process is open; false otherwise.
     */
    public boolean isOpen() { return handle != null; }

    private void throwIfClosed() {
        if (!isOpen()) {
            // InternalError, not IllegalStateException, is what callers see after close or
            // shutdown.
            throw new InternalError("The Hyper process is closed.");
        }
    }

    @Override
    public void close() {
        // Idempotent: a handle already cleared by close or shutdown is never released twice.
        if (isOpen()) {
            HyperAPI.hyper_instance_close(handle);
            handle = null;
        }
    }

    @Override
    protected void finalize() {
        // Only reports a leak. The native process is not released here.
        if (isOpen()) {
            System.err.println("ERROR: HyperProcess.finalize called with an existing HyperProcess handle. " +
                    "Call close() or use try-with-resources.");
        }
    }

    Pointer handle() {
        return handle;
    }

    private Pointer handle;
    private Endpoint endpoint;
}
