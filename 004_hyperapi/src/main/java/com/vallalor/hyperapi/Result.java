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

/** Query result set. */
public final class Result implements AutoCloseable {
    /**
     * Text-like column values are decoded from their raw bytes with this charset.
     */
    private final Charset UTF8_CharSET = Charset.forName("UTF-8");

    /**
     * A Result owns the native rowset handle and the one chunk being read. The rowset is released
     * by close(), or by nextChunk once no chunk is left.
     */
    private Connection connection;
    private Pointer rowsetHandle;
    private ResultSchema schema;
    private OptionalLong affectedRowCount = OptionalLong.empty();
    private Chunk currentChunk; // Current chunk that is being iterated over row by row.
    /**
     * Timestamps with time zone are read as UTC, so every value returned carries a zero offset.
     */
    private static ZoneId utcTimeZone = ZoneId.of("UTC");

    Result(Connection connection, Pointer rowsetHandle) {
        this.connection = connection;
        this.rowsetHandle = rowsetHandle;

        // The schema is read once here, so it is available before the first nextRow call.
        this.schema = new ResultSchema(HyperAPI.hyper_rowset_get_table_definition(rowsetHandle));

        // A negative count means the command reported none, and the optional then stays empty.
        long affectedRowCount = HyperAPI.hyper_rowset_get_affected_row_count(rowsetHandle);
        if (affectedRowCount >= 0) {
            this.affectedRowCount = OptionalLong.of(affectedRowCount);
        }
    }

    /**
     * Maps a specific {@link TypeTag} to the name of the <code>Result.getXXX</code> method that can be used with this type.
     * Use it when you encounter an exception that can be resolved by using {@link #getRaw(int column)} or when you encounter
     * a new {@link TypeTag} and you need to know which specific function will give you the corresponding data value.
     *
     * @param type The {@link TypeTag} to look the corresponding <code>Result.getXXX</code> method.
     * @return The name of the <code>Result.getXXX</code> method that returns the data value for the input {@link TypeTag}.
     */
    static String getMatchingGetMethodName(TypeTag type) {
        // Keep this switch in step with the cases each getter accepts, because the type-violation
        // message suggests the method named here. OID maps to getInt, and any tag without a
        // dedicated getter maps to getRaw.
        switch (type) {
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

    /** Checks if the handle wasn't closed. */
    @Override
    protected void finalize() {
        // This only reports the leak. The native rowset is not released here, so close() remains
        // the caller's job.
        if (rowsetHandle != null) {
            System.err.println("ERROR: Result.finalize called with an existing result handle. Call close() or use try-with-resources.");
        }
    }

    /**
     * Closes this result set to the Hyper Process.
     * <p>
     * This method discards all pending results from this result set and then frees up this result set on the Hyper Process.
     * </p>
     */
    @Override
    public void close() {
        // The chunk is destroyed before the rowset it came from. Both steps are guarded, so a
        // second close() does nothing.
        closeCurrentChunk();
        closeRowset();
    }

    /** Checks if the handle isn't closed. */
    public boolean isOpen() {
        return rowsetHandle != null;
    }

    private void throwIfClosed() {
        if (!isOpen()) {
            // This is raised as an Error, not an Exception, so a catch of Exception will not see
            // it.
            throw new InternalError("The result object is closed.");
        }
    }

    /** Returns the schema of this result set. */
    public ResultSchema getSchema() {
        // Returns null once the rowset has been closed, including after nextRow has run past the
        // last row.
        return schema;
    }

    /** Returns the number of rows that were affected by the command producing this result set. */
    public OptionalLong getAffectedRowCount() {
        return affectedRowCount;
    }

    /** Returns the originating connection for the Result object. */
    public Connection getConnection() { 
        return connection;
    }

    /**
     * Advances to the next row of this result set.
     *
     * @return true if the new current row is valid, false if there are no more rows
     */
    public boolean nextRow() {
        // Do not affect the current chunk if result is closed.
        if (!isOpen()) {
            // Returns false both after close() and after exhaustion, so a loop over nextRow ends
            // either way.
            return false;
        }
        // Rows are taken from the current chunk first. A new chunk is fetched only when this one
        // is used up.
        if (currentChunk != null && currentChunk.nextRow()) {
            return true;
        }
        currentChunk = nextChunk();
        // No further chunk is left, and nextChunk has already closed the rowset.
        if (currentChunk == null) {
            return false;
        }
        // Positions on the first row of the new chunk. A chunk with no rows makes this recurse
        // into the next fetch.
        return nextRow();
    }

    /**
     * Checks whether the column value for the current row is {@code null} or not.
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return true if the value is null, false otherwise
     */
    public boolean isNull(int position) {

        // This needs nextRow to have positioned a chunk first. Before the first call there is no
        // chunk.
        return currentChunk.isNull(position);
    }

    /**
     * An expectedSize of 0 marks a variable-length value. No size check runs, and the actual size
     * is returned through sizeByRef.
     */
    private Pointer getValue(int position, int expectedSize, SizeByRef sizeByRef) {
        return currentChunk.getValue(position, expectedSize, sizeByRef);
    }

    /**
     * For fixed-size reads only: the size is checked but not reported.
     */
    private Pointer getValue(int position, int expectedSize) {
        return getValue(position, expectedSize, null);
    }

    /**
     * methodName is the getter that was called. The message also names the getter that fits the
     * column's type.
     */
    private IllegalStateException formatTypeViolationException(String methodName, SqlType actualType, Name columnName) {
        return new IllegalStateException("\"" + methodName + "\" cannot be used for column \"" + columnName.getUnescaped() + "\" which is of type " + 
            actualType + ".'" + getMatchingGetMethodName(actualType.getTag()) + "()' could be used to read this column.");
    }

    /**
     * Returns the value of the current row at the given column index as a {@code short}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#smallInt}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * </p>
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as a {@code short}.
     */
    public short getShort(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case SMALL_INT:
                // A SMALL_INT field must be exactly 2 bytes. Any other size fails the size check.
                return getValue(position, 2).getShort(0);
            default:
                throw formatTypeViolationException("getShort", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as an {@code int}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#smallInt}</li>
     *     <li>{@link SqlType#integer}</li>
     *     <li>{@link SqlType#oid} (which is used for unsigned integers in Hyper)</li>
     * </ul>
     * Note: For column types stored on more than four bytes, use {@link #getLong(int)} instead.
     * </p>
     * <p>
     * For all other column types, use {@link #getRaw(int)} instead.
     * </p>
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code int}.
     */
    public int getInt(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case SMALL_INT:
                // Narrower integer columns are widened. Each read checks the stored size against
                // that column's width of 2, 4 or 8 bytes.
                return getValue(position, 2).getShort(0);
            case INT:
            case OID:
                return getValue(position, 4).getInt(0);
            default:
                throw formatTypeViolationException("getInt", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as an {@code long}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#bigInt()}</li>
     *     <li>{@link SqlType#smallInt}</li>
     *     <li>{@link SqlType#integer}</li>
     *     <li>{@link SqlType#oid} (which is used for unsigned integers in Hyper)</li>
     *     <li>{@link SqlType#numeric(int, int)} (but we advise to use {@link #getBigDecimal(int)} instead)</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * </p>
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code long}.
     */
    public long getLong(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            case INT:
            case OID:
                return getValue(position, 4).getInt(0);
            case BIG_INT:
                return getValue(position, 8).getLong(0);
            case NUMERIC:
                // longValue drops the fractional part, so 123.45 yields 123. Values beyond the
                // long range lose their high-order bits.
                return getNumeric(position).longValue();
            default:
                throw formatTypeViolationException("getLong", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as an {@code float}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#real}</li>
     *     <li>{@link SqlType#smallInt}</li>
     *     <li>{@link SqlType#integer}</li>
     *     <li>{@link SqlType#bigInt}</li>
     *     <li>{@link SqlType#numeric(int, int)} (but we advise to use {@link #getBigDecimal(int)} instead)</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code float}.
     */
    public float getFloat(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            case INT:
                return getValue(position, 4).getInt(0);
            case BIG_INT:
                // A float keeps only 24 significant bits, so large BIG_INT values come back
                // rounded.
                return getValue(position, 8).getLong(0);
            case FLOAT:
                return getValue(position, 4).getFloat(0);
            case DOUBLE:
                // Narrowing to float rounds the value, and magnitudes beyond the float range
                // become infinity.
                return (float)getValue(position, 8).getDouble(0);
            case NUMERIC:
                return getNumeric(position).floatValue();
            default:
                throw formatTypeViolationException("getFloat", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as and {@code double}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#doublePrecision}</li>
     *     <li>{@link SqlType#real}</li>
     *     <li>{@link SqlType#smallInt}</li>
     *     <li>{@link SqlType#integer}</li>
     *     <li>{@link SqlType#bigInt}</li>
     *     <li>{@link SqlType#numeric(int, int)} (but we advise to use {@link #getBigDecimal(int)} instead)</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code double}.
     */
    public double getDouble(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            case INT:
                return getValue(position, 4).getInt(0);
            case BIG_INT:
                // A double keeps 53 significant bits, so BIG_INT values above 2^53 come back
                // rounded.
                return getValue(position, 8).getLong(0);
            case FLOAT:
                return getValue(position, 4).getFloat(0);
            case DOUBLE:
                return getValue(position, 8).getDouble(0);
            case NUMERIC:
                return getNumeric(position).doubleValue();
            default:
                throw formatTypeViolationException("getDouble", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code String}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#text()}</li>
     *     <li>{@link SqlType#varchar(int)}</li>
     *     <li>{@link SqlType#character(int)}</li>
     *     <li>{@link SqlType#json()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code String}.
     */
    public String getString(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                // The length comes from the native size, not a terminator. No size check runs, so
                // a null field is not caught here and isNull must be checked first.
                SizeByRef sizeByRef = new SizeByRef();
                byte[] bytes = getValue(position, 0, sizeByRef).getByteArray(0, sizeByRef.size);
                return new String(bytes, UTF8_CharSET);
            default:
                throw formatTypeViolationException("getString", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code boolean}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#bool}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code boolean}.
     */
    public boolean getBool(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case BOOL:
                // Any non-zero byte reads as true.
                return getValue(position, 1).getByte(0) != 0;
            default:
                throw formatTypeViolationException("getBool", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code BigDecimal}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#numeric(int, int)}</li>
     *     <li>{@link SqlType#smallInt()}</li>
     *     <li>{@link SqlType#integer()}</li>
     *     <li>{@link SqlType#bigInt()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code BigDecimal}.
     */
    public BigDecimal getBigDecimal(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case SMALL_INT:
                // BigDecimal.valueOf(long) gives scale 0, so 42 stays 42 rather than 42.00.
                return BigDecimal.valueOf(getValue(position, 2).getShort(0));
            case INT:
            case OID:
                return BigDecimal.valueOf(getValue(position, 4).getInt(0));
            case BIG_INT:
                return BigDecimal.valueOf(getValue(position, 8).getLong(0));
            case NUMERIC:
                return getNumeric(position);
            default:
                throw formatTypeViolationException("getBigDecimal", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code byte[]}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#bytes()}</li>
     *     <li>{@link SqlType#geography()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code byte[]}.
     */
    public byte[] getByteArray(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case BYTES:
            case GEOGRAPHY:
                SizeByRef sizeByRef = new SizeByRef();
                // Variable-length value, so its length is taken from the native size and no size
                // check runs.
                return getValue(position, 0, sizeByRef).getByteArray(0, sizeByRef.size);
            default:
                throw formatTypeViolationException("getByteArray", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code LocalDate}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#date()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code LocalDate}.
     */
    public LocalDate getLocalDate(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case DATE:
                // The 4-byte day count is converted to a calendar date by HyperBinary.
                int daysSinceJulianEpoch = getValue(position, 4).getInt(0);
                return HyperBinary.getLocalDate(daysSinceJulianEpoch);
            default:
                throw formatTypeViolationException("getLocalDate", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code Interval}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#interval()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code Interval}.
     */
    public Interval getInterval(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case INTERVAL:
                // An interval is 16 bytes read as two longs. They are passed to RawInterval in the
                // order they are stored.
                long[] raw = getValue(position, 16).getLongArray(0, 2);
                return new Interval(new Interval.RawInterval(raw[0], raw[1]));
            default:
                throw formatTypeViolationException("getInterval", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code LocalTime}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#time()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code LocalTime}.
     */
    public LocalTime getLocalTime(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case TIME:
                // An 8-byte count of microseconds since midnight.
                long microsecSinceMidnight = getValue(position, 8).getLong(0);
                return HyperBinary.getLocalTime(microsecSinceMidnight);
            default:
                throw formatTypeViolationException("getLocalTime", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code LocalDateTime}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#timestamp()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code LocalDateTime}.
     */
    public LocalDateTime getLocalDateTime(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case TIMESTAMP:
                long microSecSinceJulianEpoch = getValue(position, 8).getLong(0);
                return HyperBinary.getLocalDateTime(microSecSinceJulianEpoch);
            default:
                throw formatTypeViolationException("getLocalDateTime", sqlType, column.getName());
        }
    }

    public ZonedDateTime getZonedDateTime(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case TIMESTAMP_TZ:
                long microSecSinceJulianEpoch = getValue(position, 8).getLong(0);
                LocalDateTime localDatetime = HyperBinary.getLocalDateTime(microSecSinceJulianEpoch);
                // The stored value is taken as UTC wall time, so the zone is UTC whatever the
                // system default is.
                return localDatetime.atZone(utcTimeZone);
            default:
                throw formatTypeViolationException("getZonedDateTime", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code OffsetDateTime}.
     * <p>
     * This method supports the following column types:
     * <ul>
     *     <li>{@link SqlType#timestampTz()}</li>
     * </ul>
     * For all other column types, use {@link #getRaw(int)} instead.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code OffsetDateTime}.
     */
    public OffsetDateTime getOffsetDateTime(int position) {
        ResultSchema.Column column = schema.getColumn(position);
        SqlType sqlType = column.getType();

        switch (sqlType.getTag()) {
            case TIMESTAMP_TZ:
                long microSecSinceJulianEpoch = getValue(position, 8).getLong(0);
                LocalDateTime localDatetime = HyperBinary.getLocalDateTime(microSecSinceJulianEpoch);
                // The offset is always zero, because the zone applied is UTC.
                return localDatetime.atZone(utcTimeZone).toOffsetDateTime();
            default:
                throw formatTypeViolationException("getOffsetDateTime", sqlType, column.getName());
        }
    }

    /**
     * Returns the value of the current row at the given column index as a {@code byte[]}.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     * <p>This method supports all SQL types and
     * returns the raw, encoded data. Use this method if you need direct access to the raw data, or if the
     * respective column is of a type not supported by Result.getXXX.</p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code byte[]}.
     */
    public byte[] getRaw(int position) {
        // Accepts any column type without a schema lookup. The size reported by the chunk sets the
        // array length.
        SizeByRef sizeByRef = new SizeByRef();
        return currentChunk.getValue(position, 0, sizeByRef).getByteArray(0, sizeByRef.size);
    }

    /**
     * Returns the value of the current row at the given column index as an {@code Object}.
     * <p>
     * If the column value is {@code null}, use {@link #isNull(int)} to check for this case.
     * </p>
     * <p>This method can access all SQL types, and returns a object
     * to a <code>boxed</code> Java type, depending on the data type of the result set.
     * Use this method to read a value without first checking the type of the value.</p>
     *
     * @param position
     *            Zero-based column index. <code>0</code> refers to the first column of the query result.
     * @return the value of the current row at the given column index as an {@code Object}.
     */
    public Object getObject(int position) {
        Object result = null;

        // This delegates to the typed getters, so primitives come back boxed, e.g. SMALL_INT as
        // Short and INT or OID as Integer.
        switch (schema.getColumn(position).getTypeTag()) {
            case BOOL:
                result = getBool(position);
                break;
            case SMALL_INT:
                result = getShort(position);
                break;
            case INT:
            case OID:
                result = getInt(position);
                break;
            case BIG_INT:
                result = getLong(position);
                break;
            case FLOAT:
                result = getFloat(position);
                break;
            case DOUBLE:
                result = getDouble(position);
                break;
            case NUMERIC:
                result = getBigDecimal(position);
                break;
            case DATE:
                result = getLocalDate(position);
                break;
            case INTERVAL:
                result = getInterval(position);
                break;
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                result = getString(position);
                break;
            case TIME:
                result = getLocalTime(position);
                break;
            case TIMESTAMP:
                result = getLocalDateTime(position);
                break;
            case TIMESTAMP_TZ:
                result = getOffsetDateTime(position);
                break;
            case GEOGRAPHY:
            case BYTES:
                result = getByteArray(position); // Multiple types map to byte arrays
                break;
            case UNSUPPORTED:
                result = getRaw(position);
                break;
            // Reached only for tags not listed above.
            default:
                throw new HyperException(
                    "Unsupported type '" + schema.getColumn(position).getTypeTag() + "'.",
                    "See supported types in the API documentation.",
                    null, 
                    new HyperException.ContextId(0x8dff7f58));
        }
        return result;
    }

    private BigDecimal getNumeric(int position) {
        SqlType type = schema.getColumn(position).getType();
        // A NUMERIC column must carry both precision and scale. A missing one raises
        // InternalError.
        int precision = type.getPrecision().orElseThrow(() -> new InternalError("Numeric column without precision."));
        int scale = type.getScale().orElseThrow(() -> new InternalError("Numeric column without scale."));

        // Up to 18 digits the value is stored as an 8-byte unscaled long. With scale 2, a stored
        // 12345 reads as 123.45.
        if (precision <= 18) {
            // Fits in a long.
            long value = getValue(position, 8).getLong(0);
            return BigDecimal.valueOf(value, scale);
        }

        // Wider numerics are stored as a 16-byte unscaled integer.
        byte[] raw = getValue(position, 16).getByteArray(0, 16);
        // Hyper writes numerics in little endian. Swap bytes because BigDecimal wants big endian.
        for (int i = 0; i < 8; i++) {
            byte swap = raw[15 - i];
            raw[15 - i] = raw[i];
            raw[i] = swap;
        }
        // BigInteger reads the reversed bytes as big-endian two's complement, so negative values
        // keep their sign.
        return new BigDecimal(new BigInteger(raw), scale);
    }

    /**
     * Out-parameter through which Chunk.getValue reports a value's byte size.
     */
    private class SizeByRef {
        public int size;
    }

    /**
     * One batch of rows from the rowset. Field pointers and sizes are held in row-major arrays of
     * rowCount * columnCount entries.
     */
    private class Chunk {
        private Pointer handle;
        private int rowCount = 0;
        private int columnCount = 0;
        /**
         * -1 means no row is selected yet, so the first nextRow moves to row 0.
         */
        private int rowOffset = -1;
        private Pointer[] values = null;
        private long[] valueSizes = null;

        Chunk(Pointer handle) {
            this.handle = handle;

            LongByReference columnCountByRef = new LongByReference();
            LongByReference rowCountByRef = new LongByReference();
            PointerByReference valuesByRef = new PointerByReference();
            PointerByReference valueSizesByRef = new PointerByReference();

            // Fills both counts and the addresses of the pointer and size arrays for the whole
            // chunk.
            HyperAPI.hyper_rowset_chunk_field_values(handle, columnCountByRef, rowCountByRef, valuesByRef, valueSizesByRef, new PointerByReference());

            rowCount = (int)rowCountByRef.getValue();
            columnCount = (int)columnCountByRef.getValue();
            // For example, 100 rows of 4 columns give 400 entries in each array.
            int fieldCount = rowCount * columnCount;

            // With no fields the arrays stay null. When rowCount is 0, nextRow then returns false
            // at once.
            if (fieldCount > 0) {
                values = valuesByRef.getValue().getPointerArray(0, fieldCount);
                valueSizes = valueSizesByRef.getValue().getLongArray(0, fieldCount);
            }
        }

        boolean nextRow() {
            // The offset advances first and the new value is compared. With rowCount 3 the calls
            // return true for rows 0, 1 and 2 and false afterwards, and the offset keeps growing
            // on every call.
            return rowOffset++ + 1 < rowCount;
        }

        boolean isNull(int position) {
            // A null pointer marks an SQL null. With 4 columns, row 2 column 1 is entry 2 * 4 + 1
            // = 9.
            return values[rowOffset * columnCount + position] == null;
        }

        Pointer getValue(int position, int expectedSize, SizeByRef sizeByRef) {
            int offset = rowOffset * columnCount + position;
            Pointer value = values[offset];
            // Sizes arrive as native longs and are narrowed to int.
            int size = (int)valueSizes[offset];

            // A size of 0 means a variable-length read, so any stored size is accepted.
            if (expectedSize != 0) {
                throwIfInvalidBinary(position, expectedSize, size);
            }
            if (sizeByRef != null) {
                sizeByRef.size = size;
            }
            return value;
        }

        void close() {
            // Guard against destroying the native chunk twice.
            if (handle != null) {
                HyperAPI.hyper_destroy_rowset_chunk(handle);
                handle = null;
            }
        }
    }

    private Chunk nextChunk() {
        throwIfClosed();
        // The previous chunk's native handle is destroyed before the next one is requested.
        closeCurrentChunk();

        PointerByReference chunkByRef = new PointerByReference();
        Pointer chunkError = HyperAPI.hyper_rowset_get_next_chunk(rowsetHandle, chunkByRef);

        // A non-null return is an error object, which is turned into a HyperException.
        if (chunkError != null) {
            throw new HyperException(chunkError);
        }
        Pointer chunkHandle = chunkByRef.getValue();
        // A null chunk marks the end of the rows. The rowset is closed at once, so isOpen is false
        // from then on.
        if (chunkHandle != null) {
            return new Chunk(chunkHandle);
        }
        closeRowset();
        return null;
    }

    private void closeRowset() {
        if (rowsetHandle != null) {
            HyperAPI.hyper_close_rowset(rowsetHandle);
            rowsetHandle = null;
            // The schema is dropped together with the handle, so getSchema returns null
            // afterwards.
            schema = null;
        }
    }

    private void closeCurrentChunk() {
        // Chunk.close guards against a second destroy, so currentChunk may still refer to a chunk
        // that is already closed.
        if (currentChunk != null) {
            currentChunk.close();
        }
    }

    private void throwIfInvalidBinary(int position, int expectedSize, int actualSize) {
        if (actualSize != expectedSize) {
            // A size mismatch on a null field is reported as a null access, not as bad binary
            // data.
            throwIfNull(position);
            throw new HyperException(
                "Invalid binary data for column " + schema.getColumn(position).getName() + ": Binary data has the wrong size.", "",
                null,  
                new HyperException.ContextId(0x5fac9a07));
        }
    }

    private void throwIfNull(int position) {
        if (isNull(position)) {
            throw new IllegalStateException(
                "Value is null for column \"" + schema.getColumn(position).getName().getUnescaped() + "\": " +
                "Cannot call getXXXX for a column value that is null: " +
                "Call isNull() first.");
        }
    }
}
