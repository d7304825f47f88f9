package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.OptionalLong;

/**
 * Result represents the results of a query or the query's metadata. The metadata
 * includes a description of the schema of the query result (i.e. names and types
 * of result columns).
 * <p>
 * Rows are read by calling <code>nextRow()</code> until it returns <code>false</code>:
 * <pre><code>
 * try (final Result result = nextResult()) {
 *     while (result.nextRow()) {
 *         // read values of the current row
 *     }
 * }
 * </code></pre>
 * <p>
 * Note a <code>Result</code> instance is closeable
 * to aid resource management with a <code>try</code> block.
 * </p>
 */
public final class Result implements AutoCloseable {

    /**
     * Cache array lengths of variable length values returned by reference
     */
    private class SizeByRef {
        /**
         * Out-parameter filled by Chunk.getValue so variable-length readers know how many bytes to
         * copy.
         */
        public int size;
    }

    /**
     * A chunk is a list of rows and their values.
     */
    private class Chunk {

        /**
         * Reads the whole cell table of the chunk once. Cells are stored row-major, so cell (row,
         * column) sits at row * columnCount + column.
         */
        Chunk(Pointer handle) {
            this.handle = handle;
            LongByReference columnCountRef = new LongByReference();
            LongByReference rowCountRef = new LongByReference();
            PointerByReference valuesRef = new PointerByReference();
            PointerByReference valueSizesRef = new PointerByReference();

            HyperAPI.hyper_rowset_chunk_field_values(handle, columnCountRef, rowCountRef, valuesRef, valueSizesRef, new PointerByReference());

            this.rowCount = (int) rowCountRef.getValue();
            this.columnCount = (int) columnCountRef.getValue();

            int fieldCount = this.rowCount * this.columnCount;
            // With zero rows or columns the arrays stay null; no cell is read then, because
            // nextRow() returns false on its first call.
            if (fieldCount > 0) {
                this.values = valuesRef.getValue().getPointerArray(0, fieldCount);
                this.valueSizes = valueSizesRef.getValue().getLongArray(0, fieldCount);
            }
        }

        /**
         * Advances to the next row in the chunk.
         *
         * @return <code>true</code> if there is a next row, <code>false</code> otherwise.
         */
        boolean nextRow() {
            // The first call moves from -1 to row 0; once rowOffset reaches rowCount the chunk is
            // exhausted and stays so.
            ++rowOffset;
            return (rowOffset < rowCount);
        }

        /**
         * Checks whether the value in the column at the row provided by the last nextRow() call is null.
         *
         * @param columnIndex 0-based index of the column whose null state is to be checked
         * @return <code>true</code> if the value in the specified column is currently null, <code>false</code> otherwise.
         */
        boolean isNull(int columnIndex) {
            // A null cell pointer represents SQL NULL. Requires a current row from a nextRow()
            // call that returned true.
            return (values[rowOffset * columnCount + columnIndex] == null);
        }

        /**
         * Returns a pointer to the current value of the column and optionally
         * and the size of the value. The latter mainly is interesting for the
         * variable sized columns, i.e., strings and arbitrary-length byte arrays).
         *
         * @param columnIndex 0-based index of the column whose value is to be returned
         * @param size        0 or the size of the column
         * @param sizeByRef   optional reference that will receive the size
         * @return a reference to the current value of the column
         */
        Pointer getValue(int columnIndex, int size, SizeByRef sizeByRef) {
            // Row-major index: with 3 columns, row 2 column 1 is cell 2 * 3 + 1 = 7.
            int index = rowOffset * columnCount + columnIndex;
            Pointer value = values[index];
            // The stored size is the byte count for variable-length values; for fixed-width reads
            // it is compared with the expected width.
            int actualSize = (int) this.valueSizes[index];
            if (size != 0) { // do not check variable sized columns
                throwIfInvalidBinary(columnIndex, size, actualSize);
            }
            // Only variable-length readers pass a holder; fixed-width readers pass null.
            if (sizeByRef != null) {
                sizeByRef.size = actualSize;
            }
            return value;
        }


        /**
         * Destroys the chunk.
         */
        void close() {
            HyperAPI.hyper_destroy_rowset_chunk(handle);
        }

        // ======================================== Data Members =============================================

        // The native handle to the chunk
        private Pointer handle;

        // The number of rows in this chunk.
        private int rowCount = 0;

        // The number of columns in this chunk.
        private int columnCount = 0;

        // The current row's offset in the chunk. Starts at -1, and not 0 since
        // Result.nextRow() must be called at least once.
        private int rowOffset = -1;

        // The actual row values for all cells in this chunk.
        private Pointer[] values = null;

        // The lengths of the corresponding cell values.
        private long[] valueSizes = null;
    }

    // =============================== Public Methods ===================================

    /**
     * Checks whether a result is open (not closed).
     *
     * @return true if the result is open
     */
    public boolean isOpen() {
        // The rowset handle is cleared by close() and also when the last chunk has been read, so a
        // fully read result reports closed.
        return (this.rowsetHandle != null);
    }

    /**
     * Returns the schema of the query result.
     *
     * @return The schema of the query result.
     * Note: For SQL-commands such as INSERT, UPDATE or DELETE, the number
     * of affected rows is reported by <code>getAffectedRowCount()</code>.
     */
    public ResultSchema getSchema() {
        // Returns null once the result is closed, including after nextRow() has returned false,
        // because closeRowset() clears the schema.
        return schema;
    }

    /**
     * Returns the number of affected rows for SQL commands like INSERT, UPDATE, DELETE, etc.
     * <p>
     * Returns empty() for all other cases.
     */
    public OptionalLong getAffectedRowCount() {
        return affectedRowCount;
    }

    /**
     * Returns the connection, which executed the query leading to this Result.
     *
     * @return the Connection that created this Result.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Advances to the next row.
     *
     * @return True if the current row is valid. False if there are no more rows.
     */
    public boolean nextRow() {
        // Reading past the end or after close() yields false rather than an exception.
        if (!isOpen()) {
            return false;
        }

        // The recursion below handles chunks without rows: each empty chunk adds one call level
        // before the next chunk is fetched.
        if ((currentChunk != null) && currentChunk.nextRow()) {
            // Reading a row from the given chunk succeeded.
            // Nothing to do, just return true.
            return true;
        } else {
            // Fetch the next chunk and try again
            currentChunk = nextChunk();
            if (currentChunk == null) {
                // No more chunks. We are done.
                return false;
            } else {
                // Try again with the new chunk
                return nextRow();
            }
        }
    }

    /**
     * Returns true if the value is null in the given column.
     */
    public boolean isNull(int columnIndex) {
        // Valid only after nextRow() has returned true; currentChunk is null before the first row
        // and after the last.
        return currentChunk.isNull(columnIndex);
    }

    /*
     * Returns Value types.
     * If a type is NULL, use isNull before calling one of these.
     */

    /**
     * This method returns the content of the specified column of the current tuple
     * as a boolean value. Calling this method requires that the corresponding column
     * is of type BOOL.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a boolean value
     */
    public boolean getBool(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case BOOL:
                // BOOL is one byte; any non-zero byte reads as true.
                return getValue(columnIndex, 1).getByte(0) != 0;
            default:
                throw formatTypeViolationException("getBool", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a short value. The column
     * must more exactly hold a SMALL_INT value.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a short value
     */
    public short getShort(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case SMALL_INT:
                // The expected width is checked against the stored size, so a mismatch throws
                // instead of reading past the value; if the cell is NULL the error says so.
                return getValue(columnIndex, 2).getShort(0);
            default:
                throw formatTypeViolationException("getShort", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as an int value. Compatible
     * column types are OID, INT, and SMALL_INT.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as an  int value
     */
    public int getInt(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case OID:
            case INT:
                return getValue(columnIndex, 4).getInt(0);
            case SMALL_INT:
                // SMALL_INT is read at its 2-byte width and widened to int.
                return getValue(columnIndex, 2).getShort(0);
            default:
                throw formatTypeViolationException("getInt", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a long value. Compatible
     * column types are BIG_INT, OID, INT, SMALL_INT, and NUMERIC.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a long value
     */
    public long getLong(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case BIG_INT:
                return getValue(columnIndex, 8).getLong(0);
            case OID:
            case INT:
                return getValue(columnIndex, 4).getInt(0);
            case SMALL_INT:
                return getValue(columnIndex, 2).getShort(0);
            case NUMERIC:
                // BigDecimal.longValue() drops the fraction (12.75 becomes 12) and keeps only the
                // low 64 bits when the value is larger.
                return getNumeric(columnIndex).longValue();
            default:
                throw formatTypeViolationException("getLong", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a float value. Compatible
     * column types are BIG_INT, INT, SMALL_INT, NUMERIC, FLOAT, and DOUBLE.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a float value
     */
    public float getFloat(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case BIG_INT:
                // Widening long to float can round: 16777217 becomes 16777216.0f, since a float
                // carries 24 significant bits.
                return getValue(columnIndex, 8).getLong(0);
            case INT:
                return getValue(columnIndex, 4).getInt(0);
            case SMALL_INT:
                return getValue(columnIndex, 2).getShort(0);
            case NUMERIC:
                return getNumeric(columnIndex).floatValue();
            case FLOAT:
                return getValue(columnIndex, 4).getFloat(0);
            case DOUBLE:
                // Narrowing can lose precision and turns values beyond the float range into
                // infinity.
                return (float) getValue(columnIndex, 8).getDouble(0);
            default:
                throw formatTypeViolationException("getFloat", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a double value. Compatible
     * column types are BIG_INT, INT, SMALL_INT, NUMERIC, FLOAT, and DOUBLE.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a double value
     */
    public double getDouble(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case BIG_INT:
                // Longs above 2^53 in magnitude may round when widened to double.
                return getValue(columnIndex, 8).getLong(0);
            case INT:
                return getValue(columnIndex, 4).getInt(0);
            case SMALL_INT:
                return getValue(columnIndex, 2).getShort(0);
            case NUMERIC:
                return getNumeric(columnIndex).doubleValue();
            case FLOAT:
                return getValue(columnIndex, 4).getFloat(0);
            case DOUBLE:
                return getValue(columnIndex, 8).getDouble(0);
            default:
                throw formatTypeViolationException("getDouble", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a string. Compatible
     * column types are TEXT, VARCHAR, CHAR, and JSON.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a string
     */
    public String getString(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                SizeByRef size = new SizeByRef();
                // The length comes from the stored size, not from a terminator. The bytes are
                // decoded as UTF-8, and String replaces malformed sequences.
                byte[] utf8String = getValue(columnIndex, 0, size).getByteArray(0, size.size);
                return new String(utf8String, UTF8_CharSET);
            default:
                throw formatTypeViolationException("getString", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a BigDecimal value. Compatible
     * column types are BIG_INT, OID, INT, SMALL_INT, and NUMERIC.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a BigDecimal value
     */
    public BigDecimal getBigDecimal(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case BIG_INT:
                return BigDecimal.valueOf(getValue(columnIndex, 8).getLong(0));
            case OID:
            case INT:
                return BigDecimal.valueOf(getValue(columnIndex, 4).getInt(0));
            case SMALL_INT:
                return BigDecimal.valueOf(getValue(columnIndex, 2).getShort(0));
            case NUMERIC:
                return getNumeric(columnIndex);
            default:
                throw formatTypeViolationException("getBigDecimal", type, column.getName());
        }
    }

    /**
     * Returns the content of the specified column as a byte array. Compatible
     * column types are BYTES, GEOGRAPHY, and TABGEOGRAPHY.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a byte array.
     */
    public byte[] getByteArray(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case BYTES:
            case GEOGRAPHY:
            case TABGEOGRAPHY:
                SizeByRef size = new SizeByRef();
                // Size 0 skips the width check; the byte count comes from the stored size.
                return getValue(columnIndex, 0, size).getByteArray(0, size.size);
            default:
                throw formatTypeViolationException("getByteArray", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a LocalDate value. Column
     * type must be DATE.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a LocalDate value
     */
    public LocalDate getLocalDate(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case DATE:
                int encodedDate = getValue(columnIndex, 4).getInt(0);
                return HyperBinary.getLocalDate(encodedDate);
            default:
                throw formatTypeViolationException("getLocalDate", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as an Interval. Column type must be
     * INTERVAL.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as an Interval value
     */
    public Interval getInterval(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case INTERVAL:
                // INTERVAL occupies 16 bytes, read as two 64-bit halves in stored order.
                long [] data = getValue(columnIndex, 16).getLongArray(0, 2);
                return new Interval(new Interval.RawInterval(data[0], data[1]));
            default:
                throw formatTypeViolationException("getInterval", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a LocalTime value. Column type must
     * be TIME.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a LocalTime value
     */
    public LocalTime getLocalTime(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case TIME:
                long micros = getValue(columnIndex, 8).getLong(0);
                return HyperBinary.getLocalTime(micros);
            default:
                throw formatTypeViolationException("getLocalTime", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a LocalDateTime value. Column type
     * must be TIMESTAMP.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a LocalDateTime value
     */
    public LocalDateTime getLocalDateTime(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case TIMESTAMP:
                long micros = getValue(columnIndex, 8).getLong(0);
                return HyperBinary.getLocalDateTime(micros);
            default:
                throw formatTypeViolationException("getLocalDateTime", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as a ZonedDateTime value. Column type
     * must be TIMESTAMP_TZ.
     * <p>
     * The returned ZonedDateTime is in the UTC time zone.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as a ZonedDateTime value
     */
    public ZonedDateTime getZonedDateTime(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case TIMESTAMP_TZ:
                long micros = getValue(columnIndex, 8).getLong(0);
                LocalDateTime localDateTime = HyperBinary.getLocalDateTime(micros);
                // The stored value is taken as UTC wall-clock time and tagged with the UTC zone.
                return localDateTime.atZone(utcTimeZone);
            default:
                throw formatTypeViolationException("getZonedDateTime", type, column.getName());
        }
    }

    /**
     * This method returns the content of the specified column as an OffsetDateTime value. Column
     * type must be TIMESTAMP_TZ.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as an OffsetDateTime value
     */
    public OffsetDateTime getOffsetDateTime(int columnIndex) {
        ResultSchema.Column column = schema.getColumn(columnIndex);
        SqlType type = column.getType();
        switch (type.getTag()) {
            case TIMESTAMP_TZ:
                long micros = getValue(columnIndex, 8).getLong(0);
                LocalDateTime localDateTime = HyperBinary.getLocalDateTime(micros);
                // Same UTC reading as getZonedDateTime, returned with a zero offset.
                return localDateTime.atZone(utcTimeZone).toOffsetDateTime();
            default:
                throw formatTypeViolationException("getOffsetDateTime", type, column.getName());
        }
    }

    /**
     * Returns byte array representation of the specified column.
     * Useful as a fallback when type is not supported.
     */
    public byte[] getRaw(int columnIndex) {
        // No type or size check: copies whatever bytes the cell holds, so it works for any column
        // type.
        SizeByRef size = new SizeByRef();
        return currentChunk.getValue(columnIndex, 0, size).getByteArray(0, size.size);
    }

    /**
     * Returns Object representation of the specified column.
     *
     * @param columnIndex 0-based index of column holding the value
     * @return the content of the specified column as an Object.
     */
    public Object getObject(int columnIndex) {
        // Each tag is routed to its typed getter; TIMESTAMP_TZ yields an OffsetDateTime and
        // UNSUPPORTED yields the raw bytes. Keep this in step with getMatchingGetMethodName.
        switch (schema.getColumn(columnIndex).getTypeTag()) {
            case BOOL:
                return getBool(columnIndex);
            case BIG_INT:
                return getLong(columnIndex);
            case SMALL_INT:
                return getShort(columnIndex);
            case OID:
            case INT:
                return getInt(columnIndex);
            case NUMERIC:
                return getBigDecimal(columnIndex);
            case FLOAT:
                return getFloat(columnIndex);
            case DOUBLE:
                return getDouble(columnIndex);
            case BYTES:
            case GEOGRAPHY:
            case TABGEOGRAPHY:
                return getByteArray(columnIndex);
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                return getString(columnIndex);
            case DATE:
                return getLocalDate(columnIndex);
            case INTERVAL:
                return getInterval(columnIndex);
            case TIME:
                return getLocalTime(columnIndex);
            case TIMESTAMP:
                return getLocalDateTime(columnIndex);
            case TIMESTAMP_TZ:
                return getOffsetDateTime(columnIndex);
            case UNSUPPORTED:
                return getRaw(columnIndex);
            default:
                throw new HyperException(
                        "Unsupported type '" + schema.getColumn(columnIndex).getTypeTag() + "'.",
                        "See supported types in the API documentation.",
                        null,
                        new HyperException.ContextId(0x8dff7f58)
                );
        }
    }

    /**
     * The name of the Java method that retrieves data of the type corresponding to applicableColumnType.
     */
    static String getMatchingGetMethodName(TypeTag applicableColumnType) {
        // Names must match the getters that getObject dispatches to, since the result appears in
        // type-mismatch messages. Unlisted tags point to getRaw.
        switch (applicableColumnType) {
            case BOOL:
                return "getBool";
            case BIG_INT:
                return "getLong";
            case SMALL_INT:
                return "getShort";
            case OID:
            case INT:
                return "getInt";
            case NUMERIC:
                return "getBigDecimal";
            case FLOAT:
                return "getFloat";
            case DOUBLE:
                return "getDouble";
            case BYTES:
            case GEOGRAPHY:
            case TABGEOGRAPHY:
                return "getByteArray";
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                return "getString";
            case DATE:
                return "getLocalDate";
            case INTERVAL:
                return "getInterval";
            case TIME:
                return "getLocalTime";
            case TIMESTAMP:
                return "getLocalDateTime";
            case TIMESTAMP_TZ:
                return "getOffsetDateTime";
            default:
                return "getRaw";
        }
    }

    // ========================================= Package Local API ===========================================

    /**
     * Returns a new result
     *
     * @param connection  the Connection that produced this Result
     * @param rowsetHandle Pointer to Hyper's rowset that holds a set of rows.
     */
    Result(final Connection connection, final Pointer rowsetHandle) {
        this.connection = connection;
        this.rowsetHandle = rowsetHandle;
        // The schema is read once here; closing the rowset later drops it.
        this.schema = new ResultSchema(HyperAPI.hyper_rowset_get_table_definition(rowsetHandle));
        // A negative count means the statement reports no affected rows, so the optional stays
        // empty.
        long affectedRowCount = HyperAPI.hyper_rowset_get_affected_row_count(rowsetHandle);
        if (affectedRowCount >= 0) this.affectedRowCount = OptionalLong.of(affectedRowCount);
    }

    // ======================================== Implementation ===============================================

    @Override
    protected void finalize() {
        // warn if the native rowset handle has not been closed
        if (this.rowsetHandle != null) {
            // Only warns; the native rowset is not released here.
            System.err.println("ERROR: Result.finalize called with an existing result handle. Call close() or use try-with-resources.");
        }
    }

    // Closeable interface
    @Override
    public void close() {
        // The chunk is released before the rowset it came from. Both steps check for null, so
        // calling close() again does nothing.
        closeCurrentChunk();
        closeRowset();
    }

    private void throwIfClosed() {
        if (!isOpen()) {
            // Only nextChunk() calls this; nextRow() checks isOpen() first and returns false
            // instead.
            throw new InternalError("The result object is closed.");
        }
    }

    /**
     * Returns a pointer to the current value of the column and optionally
     * and the size of the value. The latter mainly is interesting for the
     * variable sized columns, i.e., strings and arbitrary-length byte arrays).
     *
     * @param columnIndex 0-based index of the column whose value is to be returned
     * @param size        0 or the size of the column
     * @param sizeByRef   optional reference that will receive the size
     * @return a reference to the current value of the column
     */
    private Pointer getValue(int columnIndex, int size, SizeByRef sizeByRef) {
        return currentChunk.getValue(columnIndex, size, sizeByRef);
    }

    /**
     * Returns a pointer to the current value of the column. See<code>getValue</code>
     * and the second variant with an additional parameter that returns the actual
     * size of the value.
     *
     * @param columnIndex 0-based index of the column whose size is to be returned
     * @param size        0 or the size of the column
     * @return a reference to the current value of the column
     */
    private Pointer getValue(int columnIndex, int size) {
        return getValue(columnIndex, size, null);
    }

    private IllegalStateException formatTypeViolationException(String method, SqlType columnSqlType, Name columnName) {
        // Example: getString on an INT column names 'getInt()' as the getter to use.
        return new IllegalStateException(
                "\"" + method + "\" cannot be used for column \"" + columnName.getUnescaped() + "\" which is of type "
                        + columnSqlType + ".'"
                        + getMatchingGetMethodName(columnSqlType.getTag())
                        + "()' could be used to read this column.");
    }

    private void throwIfInvalidBinary(int columnIndex, int expectedSize, int actualSize) {
        // On a size mismatch the NULL check runs first, so a NULL cell is reported as a null read
        // rather than as corrupt binary data.
        if (actualSize != expectedSize) {
            throwIfNull(columnIndex);
            throw new HyperException(
                    "Invalid binary data for column " + schema.getColumn(columnIndex).getName()
                            + ": " + "Binary data has the wrong size.",
                    "",
                    null,
                    new HyperException.ContextId(0x5fac9a07));
        }
    }

    private void throwIfNull(int columnIndex) {
        if (isNull(columnIndex))
            throw new IllegalStateException(
                    "Value is null for column \""
                            + schema.getColumn(columnIndex).getName().getUnescaped()
                            + "\": Cannot call getXXXX for a column value that is null: Call isNull() first.");
    }

    private BigDecimal getNumeric(int columnIndex) {
        SqlType type = schema.getColumn(columnIndex).getType();

        // NUMERIC columns must carry a precision and a scale; a missing one is treated as an
        // internal error.
        int precision = type.getPrecision().orElseThrow(() -> new InternalError("Numeric column without precision."));
        int scale = type.getScale().orElseThrow(() -> new InternalError("Numeric column without scale."));

        // Up to 18 digits fit a signed 64-bit unscaled value (10^18 - 1 < 2^63 - 1). Example:
        // unscaled 12345 with scale 2 is 123.45.
        if (precision <= 18) {
            long unscaledValue = getValue(columnIndex, 8).getLong(0);
            return BigDecimal.valueOf(unscaledValue, scale);
        } else {
            // Wider values use 16 bytes, stored with the least significant byte first.
            byte[] data = getValue(columnIndex, 16).getByteArray(0, 16);

            // Reverse the byte order, since the BigInteger constructor expects big endian data.
            for (int i = 0; i < 8; ++i) {
                // Swaps byte i with byte 15 - i; 8 swaps reverse all 16 bytes.
                byte tmp = data[15 - i];
                data[15 - i] = data[i];
                data[i] = tmp;
            }

            // BigInteger reads the bytes as two's complement, so negative values keep their sign.
            return new BigDecimal(new BigInteger(data), scale);
        }
    }

    /**
     * Fetch the next chunk.
     *
     * @return The next chunk, if any. <code>null</code> if no more chunk is available.
     */
    private Chunk nextChunk() {
        throwIfClosed();
        // Only one native chunk is held at a time: the previous one is freed before the next is
        // fetched.
        closeCurrentChunk();
        PointerByReference hyperRowsetChunkRef = new PointerByReference();
        Pointer error = HyperAPI.hyper_rowset_get_next_chunk(rowsetHandle, hyperRowsetChunkRef);
        if (error != null) {
            throw new HyperException(error);
        } else if (hyperRowsetChunkRef.getValue() != null) {
            return new Chunk(hyperRowsetChunkRef.getValue());
        } else {
            // No more chunks: the rowset is closed right away, so isOpen() turns false and
            // getSchema() returns null.
            closeRowset();
            return null;
        }
    }

    /**
     * Deletes the native rowset handle and kills any links to the object.
     */
    private void closeRowset() {
        if (this.rowsetHandle != null) {
            // The null check makes this idempotent; close() and the end of data may both call it.
            HyperAPI.hyper_close_rowset(this.rowsetHandle);
            this.rowsetHandle = null;
            this.schema = null;
        }
    }

    /**
     * Close and delete the current chunk handle and kills any links to the object.
     */
    private void closeCurrentChunk() {
        // Does nothing when no chunk is held, so repeated calls are harmless.
        if (currentChunk != null) {
            currentChunk.close();
            currentChunk = null;
        }
    }

    // =================== Data Members ===========================

    private static ZoneId utcTimeZone = ZoneId.of("UTC"); // UTC time zone
    private final Charset UTF8_CharSET = Charset.forName("UTF-8"); /// UTF8 encoding

    // The connection that created this object.
    private Connection connection;

    // Rowset provided by the Hyper C-API.
    private Pointer rowsetHandle;

    // The schema of the result table, if any.
    private ResultSchema schema;

    // Number of affected rows.
    private OptionalLong affectedRowCount = OptionalLong.empty();

    // The current chunk we are reading from.
    private Chunk currentChunk;
}
