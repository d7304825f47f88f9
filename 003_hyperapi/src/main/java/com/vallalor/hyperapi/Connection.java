package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.Semaphore;

/**
 * Holds a connection to a Hyper database.
 *
 * Connections can be created using try-with-resources. This connects to the Hyper server as soon as the
 * Connection object has been created, and disconnects when it goes out of scope.
 */
public final class Connection implements AutoCloseable {

    /**
     * Null means closed. It is set only by a successful constructor and cleared only by close().
     */
    private Pointer handle;
    /**
     * Holds a single permit, so cancel() and close() never run at once, and cancel never uses a
     * handle that close is disconnecting.
     */
    private Semaphore semaphore = new Semaphore(1);
    private Catalog catalog;

    /**
     * Opens a Hyper connection using the specified endpoint, database file path (or dbname),
     * createmode, and connection parameters map
     */
    public Connection(Endpoint endpoint, String database, CreateMode createMode, Map<String, String> parameters) {
        this(endpoint, new String[]{database}, createMode, parameters);
    }

    /**
     * Opens a Hyper connection using the specified endpoint, database file path (or dbname), and
     * createmode.
     */
    public Connection(Endpoint endpoint, String database, CreateMode createMode) {
        this(endpoint, new String[]{database}, createMode, new HashMap<>());
    }

    /**
     * Opens a Hyper connection using the specified endpoint and database file path (or dbname)
     */
    public Connection(Endpoint endpoint, String database) {
        this(endpoint, new String[]{database}, CreateMode.NONE, new HashMap<>());
    }

    /**
     * Open a Hyper connection using the specified endpoint and a list of database paths (or dbname)
     */
    public Connection(Endpoint endpoint, String[] databases) {
        this(endpoint, databases, CreateMode.NONE, new HashMap<>());
    }

    /**
     * Open a Hyper connection using the specified endpoint
     */
    public Connection(Endpoint endpoint) {
        this(endpoint, new String[]{}, CreateMode.NONE, new HashMap<>());
    }

    /**
     * Opens a Hyper connection using the specified endpoint and connection parameters map
     */
    public Connection(Endpoint endpoint, Map<String, String> parameters) {
        this(endpoint, new String[]{}, CreateMode.NONE, parameters);
    }

    /**
     * Opens a Hyper connection using the specified endpoint, list of database file path (or dbname),
     * creation mode, and connection parameters map
     */
    public Connection(Endpoint endpoint, String[] databases, CreateMode createMode, Map<String, String> parameters) {
        // Rejected before any native allocation, so nothing has to be freed on this path.
        if (databases.length > 1)
            throw new UnsupportedOperationException("Connecting to multiple databases not implemented yet");

        PointerByReference parametersByRef = new PointerByReference();
        Pointer parametersHandle = null;
        try {
            Pointer error = HyperAPI.hyper_create_connection_parameters(null, parametersByRef);
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            parametersHandle = parametersByRef.getValue();

            // A null handle with no error is treated as an allocation failure.
            if (parametersHandle == null) {
                throw new OutOfMemoryError();
            }

            // set parameters from map
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                setConnectionParameter(parametersHandle, parameter.getKey(), parameter.getValue());
            }

            // Set after the caller's map entries, so these keys are applied last.
            setConnectionParameter(parametersHandle, "endpoint", endpoint.getConnectionDescriptor());
            if (endpoint.getUserAgent() != null && !endpoint.getUserAgent().isEmpty()) {
                setConnectionParameter(parametersHandle, "user_agent", endpoint.getUserAgent());
            }
            setConnectionParameter(parametersHandle, "api_language", "Java");
            // An empty or absent database path sends no dbname, and the connection opens without a
            // database.
            if (databases.length > 0 && !databases[0].isEmpty()) {
                setConnectionParameter(parametersHandle, "dbname", databases[0]);
            }

            PointerByReference connectionByRef = new PointerByReference();
            error = HyperAPI.hyper_connect(parametersHandle, connectionByRef, createMode.getValue());

            // Assigned before the error check. On failure the handle is expected to be null, so
            // the object stays closed.
            handle = connectionByRef.getValue();

            if (error != null) {
                assert handle == null;
                throw new HyperException(error);
            }
        } finally {
            if (parametersHandle != null)
                HyperAPI.hyper_parameters_destroy(parametersHandle);
        }

        // Created only after a successful connect, so getCatalog never returns a catalog for a
        // failed connection.
        catalog = new Catalog(this);
    }

    /**
     * Static so the static version query can use it without a Connection.
     */
    static void setConnectionParameter(Pointer parameters, String key, String value) {
        final Pointer error = HyperAPI.hyper_parameters_set(parameters, key, value);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Executes the query and returns the Result object.
     */
    public Result executeQuery(String sql) {
        throwIfClosed();
        final PointerByReference rowsetByRef = new PointerByReference();
        final Pointer error = HyperAPI.hyper_execute_query(handle, sql, rowsetByRef);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        return new Result(this, rowsetByRef.getValue());
    }

    /**
     * Executes the command on a hyper instance. A command is an SQL statement without a result set
     * (e.g. INSERT, UPDATE, DELETE, COPY).
     * @param sql The sql command to execute.
     * @return The number of rows affected by the command, or OptionalLong.empty for commands that don't have a count.
     */
    public OptionalLong executeCommand(String sql) {
        throwIfClosed();
        final IntByReference affectedRowCount = new IntByReference();
        // Use an invalid value as a sentinel to detect whether the native function returns a new value.
        affectedRowCount.setValue(-1);
        final Pointer error = HyperAPI.hyper_execute_command(handle, sql, affectedRowCount);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        // -1 is not a valid row count, so it still being -1 means the command reported no count.
        // An UPDATE touching 3 rows returns OptionalLong.of(3).
        if (affectedRowCount.getValue() == -1) {
            return OptionalLong.empty();
        } else {
            return OptionalLong.of(affectedRowCount.getValue());
        }
    }

    /**
     * Executes the specified query `sql`, which must return exactly one column and one row.
     * Returns the value retrieved from the query result as an Java object as specified in {@link SqlType}
     * If the value retrieved from the query result is SQL NULL, {@link Optional#empty} is returned.
     */
    public <T> Optional<T> executeScalarQuery(String sql) {
        Optional<T> value = Optional.empty();
        String detailMessage = "";
        // The result is closed by try-with-resources before any exception below is thrown.
        try (Result result = executeQuery(sql)) {
            int columnCount = result.getSchema().getColumnCount();
            if (result.nextRow()) {
                if (columnCount == 1) {
                    if (!result.isNull(0)) {
                        // The cast is unchecked because of erasure, so a wrong T fails with
                        // ClassCastException at the caller's use, not here.
                        value = Optional.of((T) result.getObject(0));
                    }
                } else {
                    detailMessage = "The query result has " + columnCount + " columns.";
                }
            } else {
                detailMessage = "The query result is empty.";
            }
            // Checked after the other cases and overwrites their message. A result with 2 columns
            // and 2 rows is reported as "more than one row".
            if (result.nextRow()) {
                detailMessage = "The query result has more than one row.";
            }
        }
        if (!detailMessage.isEmpty()) {
            throw new HyperException("The query did not return a scalar value: " + detailMessage,
                    "Use executeScalarQuery() only for queries that return exactly one row with one column.",
                    null, new HyperException.ContextId(0xd4eda709));
        }
        return value;
    }

    /**
     * Returns the Hyper Service version.
     * This is NOT the Hyper API version, but the version associated with the Hyper server.
     */
    public HyperServiceVersion getHyperServiceVersion() {
        throwIfClosed();
        HyperAPI.hyper_service_version_t version = new HyperAPI.hyper_service_version_t();
        final Pointer error = HyperAPI.hyper_connection_get_hyper_service_version(handle, version.getPointer());
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        // Copies the natively written memory into the Java fields and must follow the native call.
        version.read();
        return new HyperServiceVersion(version.major, version.minor);
    }

    /**
     * Returns whether the specified capability string is present.
     */
    public boolean isCapabilityActive(String capabilityFlag) {
        throwIfClosed();
        return HyperAPI.hyper_connection_is_capability_active(handle, capabilityFlag);
    }


    /**
     * Sends a version query to the endpoint specified in the connection parameters
     * to get a list of supported versions.
     */
    public static List<HyperServiceVersion> querySupportedHyperServiceVersionRange(Endpoint endpoint) {
        PointerByReference parametersByRef = new PointerByReference();
        Pointer parametersHandle = null;
        try {
            Pointer error = HyperAPI.hyper_create_connection_parameters(null, parametersByRef);
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            parametersHandle = parametersByRef.getValue();

            if (parametersHandle == null) {
                throw new OutOfMemoryError();
            }

            setConnectionParameter(parametersHandle, "endpoint", endpoint.getConnectionDescriptor());
            if (endpoint.getUserAgent() != null && !endpoint.getUserAgent().isEmpty()) {
                setConnectionParameter(parametersHandle, "user_agent", endpoint.getUserAgent());
            }
            setConnectionParameter(parametersHandle, "api_language", "Java");

            PointerByReference versionPtrRef = new PointerByReference(null);
            IntByReference elements = new IntByReference();

            error = HyperAPI.hyper_query_supported_hyper_service_version_range(parametersHandle, versionPtrRef, elements);

            if (error != null) {
                throw new HyperException(error);
            }

            // No array from the server yields an empty list rather than an error.
            if (versionPtrRef.getValue() == null) {
                return new ArrayList<HyperServiceVersion>();
            }

            ArrayList<HyperServiceVersion> versionList = new ArrayList<HyperServiceVersion>(elements.getValue());
            Pointer basePtr = versionPtrRef.getValue();

            for (int i = 0; i < elements.getValue(); ++i) {
                // Element 3, for example, starts at byte 24.
                Pointer versionPtr = basePtr.share(i * HyperAPI.hyper_service_version_t.csize); // 2 4-byte integers = 64-bits = 8 bytes
                HyperAPI.hyper_service_version_t version = new HyperAPI.hyper_service_version_t(versionPtr);
                version.read();
                versionList.add(new HyperServiceVersion(version.major, version.minor));
            }

            return versionList;
        } finally {
            if (parametersHandle != null)
                HyperAPI.hyper_parameters_destroy(parametersHandle);
        }
    }

    /** Get the catalog for the current connection */
    public Catalog getCatalog() {
        throwIfClosed();
        return catalog;
    }

    /**
     * Cancel any running query or show rows operation.
     *
     * Errors reported by the cancel request are discarded.
     *
     * Concurrency: this method is thread safe.
     */
    public void cancel() {
        // Waits without reacting to interrupts, so a cancel request is never dropped because the
        // calling thread was interrupted.
        semaphore.acquireUninterruptibly();
        if (handle != null) {
            Pointer error = HyperAPI.hyper_cancel(handle);
            if (error != null) {
                // Cancel errors are only freed, never thrown, as the method contract states.
                HyperAPI.hyper_error_destroy(error);
            }
        }
        semaphore.release();
    }

    /** Returns whether the connection is ready to process requests */
    public boolean isReady() {
        return HyperAPI.hyper_connection_is_ready(handle);
    }

    /** Returns whether this connection is open */
    public boolean isOpen() {
        return handle != null;
    }


    /** Throws an internal error exception unless we're open */
    void throwIfClosed() {
        // InternalError is a java.lang.Error, so catch (Exception) blocks do not catch it.
        if (!isOpen()) throw new InternalError("The connection is closed.");
    }

    /** Disconnects the connection, is idempotent */
    @Override
    public void close() {
        semaphore.acquireUninterruptibly();
        if (handle != null) {
            HyperAPI.hyper_disconnect(handle);
            // Cleared under the semaphore, so a second close() or a later cancel() does nothing.
            handle = null;
        }
        semaphore.release();
    }

    @Override
    protected void finalize() {
        // Only reports the leak and never disconnects, so close() is the only way to release the
        // handle.
        if (handle != null) {
            System.err.println("ERROR: Connection.finalize called with an existing connection handle. Call close() or use try-with-resources.");
        }
    }

    /**
     * Returns the native handle for the connection.
     * Throws an exception if the connection is closed.
     */
    Pointer handle() {
        // Every native call made through this accessor fails fast on a closed connection.
        throwIfClosed();
        return handle;
    }
}
