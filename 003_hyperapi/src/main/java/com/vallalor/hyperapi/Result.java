package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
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
 * The {@code Result} class represents the result of an SQL query.
 * <p>
 *     Rows of a {@code Result} object can be iterated using method {@link #nextRow()}.
 *     Fields of a selected row can be accessed using the getters ({@link #getInt(int)}, ...).
 * </p>
 * <p>
 *     In case of INSERT, UPDATE, and DELETE statements, method {@link #getAffectedRowCount()} can be used to obtain
 *     the number of affected rows.
 * </p>
 * <p>
 *     <b>Note:</b> It is important to call {@link #close()} when a result is no longer needed.
 * </p>
 */
public final class Result implements AutoCloseable {
    private final Charset UTF8_CharSET = Charset.forName("UTF-8");
    private Connection connection;
    private Pointer rowsetHandle;
    private ResultSchema schema;
    private OptionalLong affectedRowCount;
    private Chunk currentChunk;
    /**
     * TIMESTAMP_TZ values are read as UTC wall time and this zone is attached without shifting.
     */
    private static ZoneId utcTimeZone = ZoneId.of("UTC");

    Result(Connection connection, Pointer rowsetHandle) {
        this.affectedRowCount = OptionalLong.empty();
        this.connection = connection;
        this.rowsetHandle = rowsetHandle;
        // closeRowset later clears the schema, so the typed getters fail with a
        // NullPointerException once the result is closed.
        this.schema = new ResultSchema(HyperAPI.hyper_rowset_get_table_definition(rowsetHandle));
        // A negative count means none is available, for example for a SELECT, and leaves the
        // Optional empty.
        long affectedRowCount = HyperAPI.hyper_rowset_get_affected_row_count(rowsetHandle);
        if (affectedRowCount >= 0) {
            this.affectedRowCount = OptionalLong.of(affectedRowCount);
        }
    }

    /** Returns the name of the getter method that can be used to read a column of the given type */
    static String getMatchingGetMethodName(TypeTag type) {
        // Used in type-mismatch messages; keep this in step with getObject and the getters'
        // accepted tags.
        switch(type) {
            case BOOL:
                return "getBool";
            case BIG_INT:
                return "getLong";
            case SMALL_INT:
                return "getShort";
            case INT:
            case OID:
                return "getInt";
            case NUMERIC:
                return "getBigDecimal";
            case DOUBLE:
                return "getDouble";
            case BYTES:
            case GEOGRAPHY:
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
            case UNSUPPORTED:
            default:
                return "getRaw";
        }
    }

    /**
     * Be sure to close explicitly.
     */
    @Override
    protected void finalize() {
        // This only reports a leak; the native rowset is not released here.
        if (this.rowsetHandle != null) {
            System.err.println(
                    "ERROR: Result.finalize called with an existing result handle. " +
                    "Call close() or use try-with-resources.");
        }
    }

    /**
     * This will delete the result.
     */
    @Override
    public void close() {
        // The chunk is released before the rowset it was fetched from.
        closeCurrentChunk();
        closeRowset();
    }

    /**
     * Returns if the result is closed or not.
     * If the result is closed, there is no native ressource attached and
     * the result can be discarded safely.
     */
    public boolean isOpen() {
        return rowsetHandle != null;
    }

    private void throwIfClosed() {
        if (!isOpen()) throw new InternalError("The result object is closed.");
    }

    /**
     * Returns the schema of the result.
     *
     * @return Schema of the result.
     */
    public ResultSchema getSchema() {
        return this.schema;
    }

    /**
     * Returns how many rows were affected by an INSERT, UPDATE, or DELETE statement. Not supported for SELECT statements.
     *
     * @return Number of affected rows.
     */
    public OptionalLong getAffectedRowCount() {
        return this.affectedRowCount;
    }

    /**
     * Returns the connection that was used to create this result.
     *
     * @return Connection that was used to create this result.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Retrieves the immediate next row.
     *
     * @return {@code true} if another row was retrieved, false otherwise.
     */
    public boolean nextRow() {
        // Once closed or exhausted, this keeps returning false instead of throwing.
        if (!isOpen()) return false;

        if (currentChunk != null && currentChunk.nextRow()) {
            return true;
        }

        // nextChunk releases the current chunk first and returns null after closing the rowset
        // when no chunks remain. A chunk with zero rows just triggers another fetch.
        this.currentChunk = nextChunk();
        if (this.currentChunk == null) {
            return false;
        }

        // Retry with the newly fetched chunk.
        return nextRow();
    }

    /**
     * Determines if the value in the specified column position of the current row is null.
     *
     * @param position Zero-based column position of the current row.
     * @return {@code true} if the column value is null, {@code false} otherwise.
     */
    public boolean isNull(int position) {
        // Valid only after nextRow returned true; before the first row there is no chunk.
        return this.currentChunk.isNull(position);
    }

    /**
     * Get the value and optionally checking the value is as expected size
     *
     * @param position 0-based column position of the current row
     * @param expectedSize Expected size of the value. Pass 0 to not assert any size.
     * @param sizeByRef Optional out parameter to retrieve actual value size.
     * @return A pointer to read the value
     */
    private Pointer getValue(int position, int expectedSize, IntByReference sizeByRef) {
        // The position indexes into the current row of the current chunk; the value pointer is
        // read directly from chunk memory.
        return this.currentChunk.getValue(position, expectedSize, sizeByRef);
    }

    private Pointer getValue(int position, int expectedSize) {
        return getValue(position, expectedSize, null);
    }

    private IllegalStateException formatTypeViolationException(String methodName, SqlType actualType, Name columnName) {
        return new IllegalStateException(
                "\"" + methodName + "\" cannot be used for column \"" + columnName.getUnescaped() + "\" which is of " +
                        "type " + actualType + "." +
                        "\'" + getMatchingGetMethodName(actualType.getTag()) + "()\' could be used to read this column."
        );
    }

    /**
     * Retrieves the value at the specified column position in the current row as a short value.
     *
     * @param position Zero-based column position.
     * @return Value as a short.
     */
    public short getShort(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case SMALL_INT:
                // A field whose size is not 2 is reported as null if its null flag is set,
                // otherwise as invalid binary data.
                return getValue(position, 2).getShort(0);
            default:
                throw formatTypeViolationException("getShort", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as an int value.
     *
     * @param position Zero-based column position.
     * @return Value as an int.
     */
    public int getInt(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            // SMALL_INT values are widened from a 2-byte read.
            case SMALL_INT: // Needed for explicit cast.
                return getValue(position, 2).getShort(0);

            case INT:
            case OID: // implicit cast
                return getValue(position, 4).getInt(0);

            default:
                throw formatTypeViolationException("getInt", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a long value.
     *
     * @param position Zero-based column position.
     * @return Value as a long.
     */
    public long getLong(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case SMALL_INT: // Needed for explicit cast.
                return getValue(position, 2).getShort(0);

            case INT:
            case OID: // implicit cast
                return getValue(position, 4).getInt(0);

            case BIG_INT:
                return getValue(position, 8).getLong(0);

            case NUMERIC:
                // BigDecimal.longValue discards the fraction and keeps only the low 64 bits on
                // overflow.
                return this.getNumeric(position).longValue();

            default:
                throw formatTypeViolationException("getLong", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a double value.
     *
     * @param position Zero-based column position.
     * @return Value as a double.
     */
    public double getDouble(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case SMALL_INT: // Needed for explicit cast.
                return getValue(position, 2).getShort(0);

            case INT: // implicit cast
                return getValue(position, 4).getInt(0);

            case BIG_INT:
                return getValue(position, 8).getLong(0);

            case DOUBLE:
                return getValue(position, 8).getDouble(0);

            case NUMERIC:
                // doubleValue may round large or finely scaled values.
                return this.getNumeric(position).doubleValue();

            default:
                throw formatTypeViolationException("getDouble", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a string value.
     *
     * @param position Zero-based column position.
     * @return Value as a string. If you want to compare the result of this method with a string literal, note that string literals in SQL use single quotes.
     */
    public String getString(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch(sqlType.getTag()) {
            case CHAR:
                // A single-character CHAR is stored as a 4-byte code point rather than UTF-8.
                // Example: 0x41 becomes "A".
                if (this.schema.getColumn(position).getType().getInternalOid() == SqlType.HYPER_CHAR1_OID) {
                    int codepoint = getValue(position, 4).getInt(0);
                    return String.valueOf(Character.toChars(codepoint));
                }

                // fallthrough for more general char
            case TEXT:
            case VARCHAR:
            case JSON:
                // General Case
                IntByReference sizeByRef = new IntByReference();
                // Size 0 disables the size check; exactly the reported number of bytes is copied
                // and decoded as UTF-8.
                byte bb[] = getValue(position, 0, sizeByRef).getByteArray(0, sizeByRef.getValue());
                return new String(bb, UTF8_CharSET);

            default:
                throw formatTypeViolationException("getString", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a boolean value.
     *
     * @param position Zero-based column position.
     * @return Value as a boolean.
     */
    public boolean getBool(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case BOOL:
                // Any nonzero byte counts as true.
                return getValue(position, 1).getByte(0) != 0;

            default:
                throw formatTypeViolationException("getBool", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a BigDecimal value.
     *
     * @param position Zero-based column position.
     * @return Value as a BigDecimal.
     */
    public BigDecimal getBigDecimal(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case SMALL_INT: // Needed for explicit cast.
                return BigDecimal.valueOf(getValue(position, 2).getShort(0));

            case INT:
            case OID: // implicit cast
                return BigDecimal.valueOf(getValue(position, 4).getInt(0));

            case BIG_INT:
                return BigDecimal.valueOf(getValue(position, 8).getLong(0));

            case NUMERIC:
                return getNumeric(position);

            default:
                throw formatTypeViolationException("getBigDecimal", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a byte array.
     *
     * @param position Zero-based column position.
     * @return Value as a byte array.
     */
    public byte[] getByteArray(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case BYTES:
            case GEOGRAPHY: // raw internal storage type is blob
                IntByReference sizeByRef = new IntByReference();
                return getValue(position, 0, sizeByRef).getByteArray(0, sizeByRef.getValue());

            default:
                throw formatTypeViolationException("getByteArray", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a LocalDate.
     *
     * @param position Zero-based column position.
     * @return Value as a date.
     */
    public LocalDate getLocalDate(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case DATE:
                return HyperBinary.getLocalDate(getValue(position, 4).getInt(0));

            default:
                throw formatTypeViolationException("getLocalDate", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as an Interval.
     *
     * @param position Zero-based column position.
     * @return Value as an Interval.
     */
    public Interval getInterval(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case INTERVAL:
                // 16 bytes are read as two longs: the time word first, then the months-and-days
                // word, matching RawInterval data1 and data2.
                long[] raw = getValue(position, 16).getLongArray(0, 2);
                return new Interval(new Interval.RawInterval(raw[0], raw[1]));

            default:
                throw formatTypeViolationException("getInterval", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a LocalTime.
     *
     * @param position Zero-based column position.
     * @return Value as a time.
     */
    public LocalTime getLocalTime(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case TIME:
                return HyperBinary.getLocalTime(this.getValue(position, 8).getLong(0));

            default:
                throw formatTypeViolationException("getLocalTime", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a LocalDateTime.
     *
     * @param position Zero-based column position.
     * @return Value as a date-time.
     */
    public LocalDateTime getLocalDateTime(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case TIMESTAMP:
                return HyperBinary.getLocalDateTime(this.getValue(position, 8).getLong(0));

            default:
                throw formatTypeViolationException("getLocalDateTime", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as an ZonedDateTime.
     *
     * @param position Zero-based column position.
     * @return Value as a date-time with time zone (UTC).
     */
    public ZonedDateTime getZonedDateTime(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case TIMESTAMP_TZ:
                LocalDateTime value = HyperBinary.getLocalDateTime(this.getValue(position, 8).getLong(0));
                // The stored value is taken as UTC, so attaching the zone changes no fields.
                return value.atZone(utcTimeZone);

            default:
                throw formatTypeViolationException("getZonedDateTime", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as an OffsetDateTime.
     *
     * @param position Zero-based column position.
     * @return Value as a date-time with time zone (UTC).
     */
    public OffsetDateTime getOffsetDateTime(int position) {
        ResultSchema.Column c = this.schema.getColumn(position);
        SqlType sqlType = c.getType();

        switch(sqlType.getTag()) {
            case TIMESTAMP_TZ:
                LocalDateTime value = HyperBinary.getLocalDateTime(this.getValue(position, 8).getLong(0));
                return value.atZone(utcTimeZone).toOffsetDateTime();

            default:
                throw formatTypeViolationException("getOffsetDateTime", sqlType, c.getName());
        }
    }

    /**
     * Retrieves the value at the specified column position in the current row as a byte array of internal raw data.
     *
     * @param position Zero-based column position.
     * @return Value as a byte array.
     */
    public byte[] getRaw(int position) {
        // No type check and no size check, so this works for any column, including null fields.
        IntByReference sizeByRef = new IntByReference();
        return this.currentChunk.getValue(position, 0, sizeByRef).getByteArray(0, sizeByRef.getValue());
    }

    /**
     * Retrieves the value at the specified column position in the current row as an Object.
     *
     * @param position Zero-based column position.
     * @return Value as an Object.
     */
    public Object getObject(int position) {
        Object result;

        switch(this.schema.getColumn(position).getTypeTag()) {
            case BOOL:
                result = this.getBool(position);
                break;
            case BIG_INT:
                result = this.getLong(position);
                break;
            case SMALL_INT:
                result = this.getShort(position);
                break;
            case OID:
            case INT:
                result = this.getInt(position);
                break;
            case NUMERIC:
                result = this.getBigDecimal(position);
                break;
            case DOUBLE:
                result = this.getDouble(position);
                break;
            case BYTES:
            case GEOGRAPHY:
                result = this.getByteArray(position);
                break;
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                result = this.getString(position);
                break;
            case DATE:
                result = this.getLocalDate(position);
                break;
            case INTERVAL:
                result = this.getInterval(position);
                break;
            case TIME:
                result = this.getLocalTime(position);
                break;
            case TIMESTAMP:
                result = this.getLocalDateTime(position);
                break;
            case TIMESTAMP_TZ:
                result = this.getOffsetDateTime(position);
                break;
            case UNSUPPORTED:
                result = this.getRaw(position);
                break;
            default:
                // Reachable only for tags not listed above.
                throw new HyperException("Unsupported type \'" + this.schema.getColumn(position).getTypeTag() + "\'.",
                        "See supported types in the API documentation.",
                        null,
                        new HyperException.ContextId(0x8dff7f58));
        }
        return result;
    }

    private BigDecimal getNumeric(int position) {
        // NUMERIC is an unscaled value combined with the column scale. Example: 12345 with
        // scale 2 gives 123.45. Up to 18 digits it is an 8-byte long, above that 16 bytes with the
        // least significant byte first.
        int scale = this.schema.getColumn(position).getType().getScale()
                .orElseThrow(() -> new InternalError("Numeric column without scale."));
        if (this.schema.getColumn(position).getType().getPrecision().getAsInt() <= 18) {
            return BigDecimal.valueOf(this.getValue(position, 8).getLong(0), scale);
        }
        byte[] bytes = this.getValue(position, 16).getByteArray(0, 16);
        for (int i = 0; i < 8; i++) {
            byte swap = bytes[15 - i];
            bytes[15 - i] = bytes[i];
            bytes[i] = swap;
        }
        return new BigDecimal(new BigInteger(bytes), scale);
    }

    /**
     *
     * @return Chunk if chunk was retrieved, null otherwise
     */
    private Chunk nextChunk() {
        throwIfClosed();
        // Close the previous chunk before retrieving next chunk.
        closeCurrentChunk();

        PointerByReference chunkByRef = new PointerByReference();

        // A non-null error means failure. A null chunk without an error means the rowset is
        // exhausted.
        Pointer chunkError = HyperAPI.hyper_rowset_get_next_chunk(this.rowsetHandle, chunkByRef);

        if (chunkError != null) {
            throw new HyperException(chunkError);
        }
        Pointer chunkHandle = chunkByRef.getValue();
        if (chunkHandle != null) {
            return new Chunk(chunkHandle);
        }

        // If no chunk is returned close the rowset
        this.closeRowset();
        return null;
    }

    private void closeRowset() {
        // Safe to call repeatedly; the handle is cleared after the native close.
        if (rowsetHandle != null) {
            HyperAPI.hyper_close_rowset(this.rowsetHandle);
            this.rowsetHandle = null;
            // The schema goes with the rowset, so getSchema returns null after close.
            this.schema = null;
        }
    }

    private void closeCurrentChunk() {
        // The reference is left set; Chunk.close tolerates repeated calls.
        if (this.currentChunk != null) {
            this.currentChunk.close();
        }
    }

    private void throwIfInvalidBinary(int position, int expected, int actual) {
        if (actual != expected) {
            // The null flag is checked only on a size mismatch, so a null field yields the
            // IllegalStateException instead of the size error.
            throwIfNull(position);
            throw new HyperException("Invalid binary data for column " + this.schema.getColumn(position).getName() + ": Binary data has the wrong size.", "", null, new HyperException.ContextId(0x5fac9a07));
        }
    }

    /**
     * @throws IllegalStateException For consistent error reporting on errors like hitting the "wrong" null value.
     */
    private void throwIfNull(int position) {
        if (isNull(position)) {
            throw new IllegalStateException("Value is null for column \"" + this.schema.getColumn(position).getName().getUnescaped() + "\": Cannot call getXXXX for a column value that is null: Call isNull() first.");
        }
    }

    /**
     * A chunk of data as part of a rowset
     */
    private class Chunk {
        private Pointer handle;
        private int rowCount = 0;
        private int columnCount = 0;
        /**
         * Starts before the first row so that the first nextRow moves to row 0.
         */
        private int rowOffset = -1;
        private Pointer values[] = null;
        private long valueSizes[] = null;
        private byte nullFlags[] = null;

        Chunk(Pointer handle) {
            this.handle = handle;

            LongByReference columnCountByRef = new LongByReference();
            LongByReference rowCountByRef = new LongByReference();
            PointerByReference valuesByRef = new PointerByReference();
            PointerByReference valueSizesByRef = new PointerByReference();
            PointerByReference nullFlagsByRef = new PointerByReference();

            Pointer chunkError = HyperAPI.hyper_rowset_chunk_field_values(
                    this.handle,
                    columnCountByRef,
                    rowCountByRef,
                    valuesByRef,
                    valueSizesByRef,
                    nullFlagsByRef);

            if (chunkError != null) {
                // No owner holds this chunk yet, so it is destroyed before the error is thrown.
                close();
                throw new HyperException(chunkError);
            }

            this.rowCount = (int) rowCountByRef.getValue();
            this.columnCount = (int) columnCountByRef.getValue();

            // Fields are laid out row-major at row * columnCount + position. Example: 3 columns,
            // row 2, position 1 gives index 7. With zero fields the arrays stay null.
            int fieldCount = rowCount * columnCount;
            if (fieldCount > 0) {
                this.values = valuesByRef.getValue().getPointerArray(0, fieldCount);
                this.valueSizes = valueSizesByRef.getValue().getLongArray(0, fieldCount);
                this.nullFlags = nullFlagsByRef.getValue().getByteArray(0, fieldCount);
            }
        }

        boolean nextRow() {
            // Post-increment, then compare the new offset. Example: rowCount 2 gives -1→0 true,
            // 0→1 true, 1→2 false; the offset keeps growing past the end.
            return this.rowOffset++ + 1 < this.rowCount;
        }

        boolean isNull(int position) {
            return this.nullFlags[this.rowOffset * this.columnCount + position] != 0;
        }

        Pointer getValue(int position, int expectedSize, IntByReference sizeByRef) {
            int offset = this.rowOffset * this.columnCount + position;
            Pointer value = this.values[offset];
            // Sizes arrive as longs and are narrowed to int.
            int size = (int) this.valueSizes[offset];
            if (expectedSize != 0) {
                Result.this.throwIfInvalidBinary(position, expectedSize, size);
            }
            if (sizeByRef != null) sizeByRef.setValue(size);
            return value;
        }

        void close() {
            // Destroy the native chunk only once, even if close is called repeatedly.
            if (this.handle != null) {
                HyperAPI.hyper_destroy_rowset_chunk(this.handle);
                this.handle = null;
            }
        }
    }
}
