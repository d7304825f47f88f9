package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.Semaphore;

/**
 * Represents a connection to a Hyper database.
 * 
 * <p>
 * The two main parts of a connection are:
 * <ul>
 * <li>
 * An underlying TCP connection to a Hyper server. This may be a local process
 * or a remote process and the Endpoint class is used to specify which what is
 * desired.
 * </li>
 * <li>
 * Metadata on a set of databases on the remote server. Connection classes allow
 * access to the databases through the Catalog class.
 * </li>
 * </ul>
 * Connections may be closed or active. A connection is active after
 * construction and remains so until close is called or the object goes out of
 * scope in a try-with-resources block. Once closed, the underlying TCP
 * connection ends and it's no longer possible to query metadata.
 * 
 * <p>
 * The underlying TCP connection may be used for sending SQL to Hyper. Only one
 * SQL operation may be in progress at a time. Starting a new one before
 * finishing previous ones may produce unexpected results. All SQL methods
 * throw an exception if the connection is closed.
 * 
 */
public final class Connection implements AutoCloseable {
    /**
     * Create a new connection.
     * 
     * <p>
     * Exceptions are thrown on failure.
     * 
     * @param endpoint             Specifies location of server.
     * @param database             Name of database to connect to on the server.
     * @param createMode           Specifies how the database is to be created.
     * @param connectionParameters Specifies optional connection parameters. May be
     *                             empty.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint, String database, CreateMode createMode,
            Map<String, String> connectionParameters) {
        this(endpoint, new String[] { database }, createMode, connectionParameters);
    }

    /**
     * Create a new connection.
     * 
     * <p>
     * Exceptions are thrown on failure.
     * 
     * @param endpoint   Specifies location of server.
     * @param database   Name of database to connect to on the server.
     * @param createMode Specifies how the database is to be created.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint, String database, CreateMode createMode) {
        this(endpoint, new String[] { database }, createMode, new HashMap<>());
    }

    /**
     * Create a new connection.
     * 
     * <p>
     * Exceptions are thrown on failure.
     * 
     * @param endpoint Specifies location of server.
     * @param database Name of database to connect to on the server.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint, String database) {
        this(endpoint, new String[] { database }, CreateMode.NONE, new HashMap<>());
    }

    /**
     * Create a new connection.
     * 
     * <p>
     * Exceptions are thrown on failure.
     * 
     * @param endpoint  Specifies location of server.
     * @param databases Names of databases to attach to connection.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint, String[] databases) {
        this(endpoint, databases, CreateMode.NONE, new HashMap<>());
    }

    /**
     * Create a new connection.
     * 
     * <p>
     * Exceptions are thrown on failure.
     * 
     * @param endpoint Specifies location of server.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint) {
        this(endpoint, new String[0], CreateMode.NONE, new HashMap<>());
    }

    /**
     * Create a new connection.
     * 
     * <p>
     * Exceptions are thrown on failure.
     * 
     * @param endpoint             Specifies location of server.
     * @param connectionParameters Specifies optional connection parameters. May be
     *                             empty.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint, Map<String, String> connectionParameters) {
        this(endpoint, new String[0], CreateMode.NONE, connectionParameters);
    }

    /**
     * Create a new connection.
     * @param endpoint Endpoint to connect to.
     * @param databases Database to connect to on the server
     * @param createMode Specifies how the database is to be created.
     * @param connectionParameters Specifies optional connection parameters. May be empty.
     * @throws HyperException On failure to connect.
     */
    public Connection(Endpoint endpoint, String[] databases, CreateMode createMode,
            Map<String, String> connectionParameters) {
        // Only the first name is ever sent to the server, as "dbname". Rejecting longer arrays
        // here happens before any native object is allocated, so nothing has to be released.
        if (databases.length > 1) {
            throw new UnsupportedOperationException("Connecting to multiple databases not implemented yet");
        }

        PointerByReference hyper_parameters = new PointerByReference();
        Pointer hyper_parameters_handle = null;

        try {
            // The connection parameters are built without instance parameters. From here on every
            // exit, including a throw from a parameter set or from connecting, passes through the
            // finally below.
            Pointer error = HyperAPI.hyper_create_connection_parameters(null, hyper_parameters);
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            hyper_parameters_handle = hyper_parameters.getValue();
            // A call that reports no error but yields no handle is treated as an allocation
            // failure.
            if (hyper_parameters_handle == null) {
                throw new OutOfMemoryError();
            }

            // The caller's entries are set first, and the fixed keys are set after them. A caller
            // entry named "endpoint" or "api_language" is therefore always followed by this
            // class's own value for that key.
            for (Map.Entry<String, String> param : connectionParameters.entrySet()) {
                setConnectionParameter(hyper_parameters_handle, param.getKey(), param.getValue());
            }
            setConnectionParameter(hyper_parameters_handle, "endpoint", endpoint.getConnectionDescriptor());
            if (endpoint.getUserAgent() != null && !endpoint.getUserAgent().isEmpty()) {
                setConnectionParameter(hyper_parameters_handle, "user_agent", endpoint.getUserAgent());
            }
            setConnectionParameter(hyper_parameters_handle, "api_language", "Java");
            // With no name, or an empty name, "dbname" is never set and the connection opens
            // without a database.
            if (databases.length > 0 && !databases[0].isEmpty()) {
                setConnectionParameter(hyper_parameters_handle, "dbname", databases[0]);
            }

            PointerByReference connectionByRef = new PointerByReference();
            // The creation mode is passed as its integer value. The handle is read before the
            // error check because a failed connect leaves it null and hands back only an error.
            error = HyperAPI.hyper_connect(hyper_parameters_handle, connectionByRef, createMode.getValue());
            handle = connectionByRef.getValue();

            // Error handling - if hyper_connect failed, error handle will be set, and
            // connection will be null
            if (error != null) {
                assert handle == null;
                throw new HyperException(error);
            }
        } finally {
            // The parameters are only needed by hyper_connect, so they are released on success and
            // failure alike.
            if (hyper_parameters_handle != null) {
                HyperAPI.hyper_parameters_destroy(hyper_parameters_handle);
            }
        }

        // This line runs only after a successful connect, so a constructed Connection always has
        // both a handle and a catalog.
        this.catalog = new Catalog(this);
    }

    /**
     * A failed set throws here. Inside the constructor, that unwinds to the finally block that
     * destroys the parameters.
     */
    private void setConnectionParameter(Pointer parameters, String key, String value) {
        Pointer error = HyperAPI.hyper_parameters_set(parameters, key, value);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
    }

    /**
     * Prepares and executes an SQL query.
     * 
     * The method is used for queries that return results. For operations that don't
     * return results, use executeCommand.
     * 
     * <p>
     * Errors are thrown as exceptions.
     * 
     * @param query The SQL query string.
     * @return A Result object which is an iterator over rows.
     * @throws HyperException If there is an error during query execution.
     */
    public Result executeQuery(String query) {
        throwIfClosed();

        PointerByReference hyper_rowset = new PointerByReference();
        // A failed query throws before a Result is created. On success, the native rowset is
        // handed to the Result, which is tied to this connection.
        Pointer error = HyperAPI.hyper_execute_query(handle, query, hyper_rowset);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        return new Result(this, hyper_rowset.getValue());
    }

    /**
     * Prepares and executes an SQL command.
     * 
     * The method is used for queries that do not return results. For operations
     * that may return a set of rows, use executeQuery.
     * 
     * <p>
     * Errors are thrown as exceptions.
     * 
     * @param command The SQL command string.
     * @return An optional containing the the count of affected rows or empty if the
     *         count is not available.
     * @throws HyperException If there is an error during command execution.
     */
    public OptionalLong executeCommand(String command) {
        throwIfClosed();

        IntByReference affectedRowCount = new IntByReference();
        // Here -1 means "no count". If the native call leaves the value untouched or writes -1,
        // the method returns an empty OptionalLong. The value is a 32-bit int, so counts are
        // limited to int range even though a long is returned.
        affectedRowCount.setValue(-1);
        Pointer error = HyperAPI.hyper_execute_command(handle, command, affectedRowCount);
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        if (affectedRowCount.getValue() == -1) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(affectedRowCount.getValue());
    }

    /**
     * Executes the SQL query and returns the scalar value in the first cell in the
     * first row of the result.
     * 
     * <p>
     * If the cell value is NULL then this function returns Optional.empty().
     * 
     * <p>
     * Apart from the scalar value that must be convertible to T, the result set
     * must have exactly one row and one column. Otherwise, this method throws
     * an exception.
     * 
     * @param <T>     The returned value's Java class.
     * @param command The query to execute.
     * @return The scalar value wrapped in Optional or Optional.empty().
     * @throws HyperException When the result set does not contain exactly one row
     *                        with one column.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> executeScalarQuery(String command) {
        // An error is recorded in extraInfo rather than thrown, so the Result is closed by
        // try-with-resources before the exception leaves. When several checks fail, the message
        // from the last check wins.
        Optional<T> value = Optional.empty();
        String extraInfo = "";

        try (Result result = executeQuery(command)) {
            int columnCount = result.getSchema().getColumnCount();
            if (result.nextRow()) {
                if (columnCount == 1) {
                    if (!result.isNull(0)) {
                        // This cast is unchecked. A T that does not match the column's Java type
                        // fails with ClassCastException where the caller uses the value, not here.
                        value = Optional.of((T) result.getObject(0));
                    }
                } else {
                    // more than one column in the result set
                    extraInfo = "The query result has " + columnCount + " columns.";
                }
            } else {
                // returned empty set
                extraInfo = "The query result is empty.";
            }
            // This second fetch detects extra rows. It also runs after an empty first fetch, where
            // it is expected to return false.
            if (result.nextRow()) {
                // more than one row in the result set
                extraInfo = "The query result has more than one row.";
            }
        }

        if (!extraInfo.isEmpty()) {
            throw new HyperException("The query did not return a scalar value: " + extraInfo,
                    "Use executeScalarQuery() only for queries that return exactly one row with one column.", null,
                    new HyperException.ContextId(0xd4eda709));
        }
        return value;
    }

    /**
     * Returns the catalog manager associated with this connection.
     * 
     * <p>
     * Use this to access information about tables and databases associated with the
     * connection.
     */
    public Catalog getCatalog() {
        throwIfClosed();
        return this.catalog;
    }

    /**
     * Cancels the currently executing statement on the connection rendering it
     * unresponsive until it stops.
     * 
     * <p>
     * <i>Note!</i> Only query running on the connection are cancelled. Querying the
     * metadata won't stop even though it may use the same underlying TCP
     * connection.
     */
    public void cancel() {
        // Cancel and close share one permit, so a cancel never runs against a handle that close is
        // disconnecting. Errors from cancelling are destroyed and dropped, so cancel never throws
        // them.
        semaphore.acquireUninterruptibly();
        if (null != handle) {
            Pointer error = HyperAPI.hyper_cancel(handle);
            if (null != error) {
                HyperAPI.hyper_error_destroy(error);
            }
        }
        semaphore.release();
    }

    /**
     * Return a boolean that indicates whether the the underlying TCP connection is
     * still active.
     */
    public boolean isReady() {
        return HyperAPI.hyper_connection_is_ready(handle);
    }

    /**
     * Returns true if the connection is open.
     * 
     * @return True if connection is open.
     */
    public boolean isOpen() {
        return (handle != null);
    }

    /**
     * A closed connection raises InternalError, which is an Error, not a HyperException.
     */
    void throwIfClosed() {
        if (!isOpen()) {
            throw new InternalError("The connection is closed.");
        }
    }

    /**
     * Closes the underlying TCP connection.
     * 
     * Sending SQL queries afterwards will fail.
     * 
     * <p>
     * This method is no-op if the connection has already been closed.
     */
    @Override
    public void close() {
        // Clearing the handle makes a second close a no-op. It also makes isOpen, throwIfClosed
        // and handle() treat the connection as closed.
        semaphore.acquireUninterruptibly();
        if (null != handle) {
            HyperAPI.hyper_disconnect(handle);
            handle = null;
        }
        semaphore.release();
    }

    /**
     * Destructor for the object.
     * 
     * The destructor does not close the connection; it only reports a connection
     * that was not closed.
     */
    @Override
    protected void finalize() {
        // A finalizer runs only on an unreachable object. This one never disconnects, so a
        // connection that is never closed keeps its native connection.
        if (null != handle) {
            System.err.println(
                    "ERROR: Connection.finalize called with an existing connection handle. Call close() or use try-with-resources.");
        }
    }

    /**
     * This package-level accessor throws on a closed connection, so callers never receive a null
     * handle.
     */
    Pointer handle() {
        throwIfClosed();
        return handle;
    }

    private Pointer handle;
    private Semaphore semaphore = new Semaphore(1); // used to ensure only a single caller can close/cancel the connection.
    private Catalog catalog;
}
