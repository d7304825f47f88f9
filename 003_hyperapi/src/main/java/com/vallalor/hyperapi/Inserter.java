package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The {@code Inserter} class bulk-loads rows into a table.
 * <p>
 *     Values are added column by column with the {@code add} methods and {@link #addNull()}, and each row is
 *     completed with {@link #endRow()}. The rows reach the table together, in one transaction, when
 *     {@link #execute()} is called.
 * </p>
 * <p>
 *     <b>Note:</b> It is important to call {@link #close()} when an inserter is no longer needed. Closing it
 *     without {@link #execute()} discards the rows.
 * </p>
 */
public final class Inserter implements AutoCloseable {
    /**
     * The rows are handed to the native inserter whenever the chunk holds this many bytes.
     */
    private static final long CHUNK_SIZE = 1 << 20;
    private final Charset UTF8_CharSET = Charset.forName("UTF-8");

    /**
     * The columns of each row, in the order their values are added.
     */
    private final List<TableDefinition.Column> columns;
    private Pointer handle;
    private Pointer chunk;
    private Pointer chunkData;
    private long chunkCapacity;
    private long headerSize;
    /**
     * Rows are written into the chunk after its header, each value at the write offset.
     */
    private long offset;
    private int currentColumn = 0;

    /**
     * Creates an inserter for all columns of the table.
     *
     * @param connection The connection to the database of the table.
     * @param tableDefinition The definition of the table.
     */
    public Inserter(Connection connection, TableDefinition tableDefinition) {
        this(connection, tableDefinition, (String) null, null);
    }

    /**
     * Creates an inserter for some columns of the table; the other columns get their default value.
     *
     * @param connection The connection to the database of the table.
     * @param tableDefinition The definition of the table.
     * @param columns The names of the columns that rows have values for, in that order.
     */
    public Inserter(Connection connection, TableDefinition tableDefinition, String[] columns) {
        this(connection, tableDefinition.getSubset(columns), (String) null, null);
    }

    /**
     * Creates an inserter whose rows have the columns of the inserter definition, and whose table columns get
     * the values of the column mappings, computed from those rows.
     *
     * @param connection The connection to the database of the table.
     * @param tableDefinition The definition of the table.
     * @param columnMappings The table columns that get values, each with the SQL expression for its value.
     * @param inserterDefinition The columns of the rows that are added.
     */
    public Inserter(Connection connection, TableDefinition tableDefinition, List<ColumnMapping> columnMappings,
                    List<TableDefinition.Column> inserterDefinition) {
        this(connection, tableDefinition.getSubset(columnMappings),
                columnMappings.stream().map(ColumnMapping::getSelectListEntry).collect(Collectors.joining(", ")),
                inserterDefinition);
    }

    private Inserter(Connection connection, TableDefinition target, String expressions,
                     List<TableDefinition.Column> insertedColumns) {
        TableDefinition inserted = insertedColumns == null ? target
                : new TableDefinition(target.getTableName(), insertedColumns, target.getPersistence());
        this.columns = inserted.getColumns();
        final Pointer targetHandle = target.createNativeTableDefinition();
        Pointer insertedHandle = null;
        try {
            insertedHandle = inserted.createNativeTableDefinition();
            final PointerByReference inserterByRef = new PointerByReference();
            Pointer error = HyperAPI.hyper_create_inserter(connection.handle(), targetHandle, inserterByRef);
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            this.handle = inserterByRef.getValue();
            error = HyperAPI.hyper_init_bulk_insert(this.handle, insertedHandle, null);
            if (error == null && expressions != null) {
                error = HyperAPI.hyper_insert_computed_expressions(this.handle, expressions);
            }
            if (error != null) {
                close();
                throw new HyperException(error);
            }
            this.chunk = HyperAPI.hyper_create_data_chunk();
            this.headerSize = HyperAPI.hyper_get_chunk_header_size(this.chunk);
            this.offset = this.headerSize;
            this.chunkCapacity = HyperAPI.hyper_get_chunk_data_size(this.chunk);
            this.chunkData = HyperAPI.hyper_get_chunk_data(this.chunk);
            ensureCapacity(CHUNK_SIZE);
        } finally {
            HyperAPI.hyper_destroy_table_definition(targetHandle);
            if (insertedHandle != null) {
                HyperAPI.hyper_destroy_table_definition(insertedHandle);
            }
        }
    }

    /** Adds a value to a BOOL column. */
    public Inserter add(boolean value) {
        long at = reserve(checkColumn("boolean", TypeTag.BOOL), 1);
        chunkData.setByte(at, (byte) (value ? 1 : 0));
        return this;
    }

    /** Adds a value to a SMALL_INT column. */
    public Inserter add(short value) {
        long at = reserve(checkColumn("short", TypeTag.SMALL_INT), 2);
        chunkData.setShort(at, value);
        return this;
    }

    /** Adds a value to an INT or OID column. */
    public Inserter add(int value) {
        long at = reserve(checkColumn("int", TypeTag.INT, TypeTag.OID), 4);
        chunkData.setInt(at, value);
        return this;
    }

    /** Adds a value to a BIG_INT column. */
    public Inserter add(long value) {
        long at = reserve(checkColumn("long", TypeTag.BIG_INT), 8);
        chunkData.setLong(at, value);
        return this;
    }

    /** Adds a value to a DOUBLE column. */
    public Inserter add(double value) {
        long at = reserve(checkColumn("double", TypeTag.DOUBLE), 8);
        chunkData.setDouble(at, value);
        return this;
    }

    /** Adds a value to a TEXT, VARCHAR, CHAR or JSON column. */
    public Inserter add(String value) {
        return addBytes("String", value.getBytes(UTF8_CharSET), TypeTag.TEXT, TypeTag.VARCHAR, TypeTag.CHAR, TypeTag.JSON);
    }

    /** Adds a value to a BYTES or GEOGRAPHY column. */
    public Inserter add(byte[] value) {
        return addBytes("byte[]", value, TypeTag.BYTES, TypeTag.GEOGRAPHY);
    }

    /**
     * Adds a value to a NUMERIC column. The value must fit the column's precision and scale without rounding.
     */
    public Inserter add(BigDecimal value) {
        TableDefinition.Column column = checkColumn("BigDecimal", TypeTag.NUMERIC);
        int precision = column.getType().getPrecision().getAsInt();
        BigInteger unscaled;
        try {
            unscaled = value.setScale(column.getType().getScale().getAsInt()).unscaledValue();
        } catch (ArithmeticException e) {
            unscaled = null;
        }
        if (unscaled == null || unscaled.abs().toString().length() > precision) {
            throw new IllegalArgumentException("The value " + value + " does not fit column \""
                    + column.getName().getUnescaped() + "\" which is of type " + column.getType() + ".");
        }
        // Up to 18 digits take 8 bytes, more take 16; either way little-endian two's complement.
        int size = precision <= 18 ? 8 : 16;
        byte[] bigEndian = unscaled.toByteArray();
        long at = reserve(column, size);
        for (int i = 0; i < size; i++) {
            byte b = i < bigEndian.length ? bigEndian[bigEndian.length - 1 - i] : (byte) (unscaled.signum() < 0 ? -1 : 0);
            chunkData.setByte(at + i, b);
        }
        return this;
    }

    /** Adds a value to a DATE column. */
    public Inserter add(LocalDate value) {
        long at = reserve(checkColumn("LocalDate", TypeTag.DATE), 4);
        chunkData.setInt(at, HyperBinary.getJulianDay(value));
        return this;
    }

    /** Adds a value to a TIME column. */
    public Inserter add(LocalTime value) {
        long at = reserve(checkColumn("LocalTime", TypeTag.TIME), 8);
        chunkData.setLong(at, HyperBinary.getMicros(value));
        return this;
    }

    /** Adds a value to a TIMESTAMP column. */
    public Inserter add(LocalDateTime value) {
        long at = reserve(checkColumn("LocalDateTime", TypeTag.TIMESTAMP), 8);
        chunkData.setLong(at, HyperBinary.getMicros(value));
        return this;
    }

    /** Adds a value to a TIMESTAMP_TZ column. */
    public Inserter add(OffsetDateTime value) {
        long at = reserve(checkColumn("OffsetDateTime", TypeTag.TIMESTAMP_TZ), 8);
        chunkData.setLong(at, HyperBinary.getMicros(value));
        return this;
    }

    /** Adds a value to an INTERVAL column. */
    public Inserter add(Interval value) {
        long at = reserve(checkColumn("Interval", TypeTag.INTERVAL), 16);
        chunkData.setLong(at, value.getRaw().data1);
        chunkData.setLong(at + 8, value.getRaw().data2);
        return this;
    }

    /** Adds NULL to a nullable column. */
    public Inserter addNull() {
        TableDefinition.Column column = nextColumn();
        if (column.getNullability() != Nullability.NULLABLE) {
            throw new IllegalArgumentException("Column \"" + column.getName().getUnescaped() + "\" is not nullable.");
        }
        ensureCapacity(1);
        chunkData.setByte(offset++, (byte) 1);
        currentColumn++;
        return this;
    }

    /**
     * Completes the current row, which must have a value for each column.
     */
    public Inserter endRow() {
        throwIfClosed();
        if (currentColumn != columns.size()) {
            throw new IllegalStateException("The row has " + currentColumn + " of its " + columns.size()
                    + " values: add the missing values before endRow().");
        }
        currentColumn = 0;
        if (offset >= CHUNK_SIZE) {
            flush();
        }
        return this;
    }

    /**
     * Inserts the rows into the table and closes the inserter.
     *
     * @throws HyperException The rows could not be inserted; the table is left as it was.
     */
    public void execute() {
        throwIfClosed();
        if (currentColumn != 0) {
            throw new IllegalStateException("The last row is incomplete: call endRow() before execute().");
        }
        try {
            flush();
            Pointer error = HyperAPI.hyper_close_inserter(handle, true);
            handle = null;
            NativeHandleHelpers.throwHyperExceptionOnError(error);
        } finally {
            close();
        }
    }

    /**
     * Closes the inserter. Rows that {@link #execute()} did not insert are discarded.
     */
    @Override
    public void close() {
        if (handle != null) {
            Pointer error = HyperAPI.hyper_close_inserter(handle, false);
            handle = null;
            if (error != null) {
                HyperAPI.hyper_error_destroy(error);
            }
        }
        if (chunk != null) {
            HyperAPI.hyper_destroy_data_chunk(chunk);
            chunk = null;
        }
    }

    private void throwIfClosed() {
        if (handle == null) throw new InternalError("The inserter is closed.");
    }

    private TableDefinition.Column nextColumn() {
        throwIfClosed();
        if (currentColumn >= columns.size()) {
            throw new IllegalStateException("The row already has a value for each of its " + columns.size()
                    + " columns: call endRow() first.");
        }
        return columns.get(currentColumn);
    }

    /**
     * Returns the next column if it takes values of the given Java type.
     */
    private TableDefinition.Column checkColumn(String javaType, TypeTag... acceptedTags) {
        TableDefinition.Column column = nextColumn();
        if (!Arrays.asList(acceptedTags).contains(column.getType().getTag())) {
            throw new IllegalArgumentException("A " + javaType + " cannot be inserted into column \""
                    + column.getName().getUnescaped() + "\" which is of type " + column.getType() + ".");
        }
        return column;
    }

    /**
     * Moves past the column's null flag and the value's bytes.
     *
     * @return The offset of the value in the chunk.
     */
    private long reserve(TableDefinition.Column column, long size) {
        ensureCapacity(size + 1);
        if (column.getNullability() == Nullability.NULLABLE) {
            chunkData.setByte(offset++, (byte) 0);
        }
        long at = offset;
        offset += size;
        currentColumn++;
        return at;
    }

    private Inserter addBytes(String javaType, byte[] bytes, TypeTag... acceptedTags) {
        long at = reserve(checkColumn(javaType, acceptedTags), 4 + bytes.length);
        chunkData.setInt(at, bytes.length);
        chunkData.write(at + 4, bytes, 0, bytes.length);
        return this;
    }

    private void ensureCapacity(long size) {
        if (offset + size > chunkCapacity) {
            Pointer error = HyperAPI.hyper_resize_data_chunk(chunk, Math.max(2 * chunkCapacity, offset + size));
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            chunkCapacity = HyperAPI.hyper_get_chunk_data_size(chunk);
            chunkData = HyperAPI.hyper_get_chunk_data(chunk);
        }
    }

    /**
     * Hands the complete rows in the chunk to the native inserter.
     */
    private void flush() {
        if (offset > headerSize) {
            Pointer error = HyperAPI.hyper_inserter_insert_chunk(handle, chunk, offset);
            NativeHandleHelpers.throwHyperExceptionOnError(error);
            offset = headerSize;
        }
    }

    /**
     * A table column that an inserter fills, with the SQL expression that computes its value from the
     * inserted columns, or none when the inserted column of the same name gives the value.
     */
    public static final class ColumnMapping {
        private final Name columnName;
        private final String expression;

        /**
         * Maps the inserted column of the same name to the table column.
         *
         * @param columnName The name of the column.
         */
        public ColumnMapping(String columnName) {
            this(columnName, null);
        }

        /**
         * Computes the table column's value with an SQL expression over the inserted columns.
         *
         * @param columnName The name of the table column.
         * @param expression The SQL expression.
         */
        public ColumnMapping(String columnName, String expression) {
            this.columnName = new Name(columnName);
            this.expression = expression;
        }

        /**
         * Returns the name of the table column.
         *
         * @return The name of the column.
         */
        public Name getColumnName() {
            return columnName;
        }

        String getSelectListEntry() {
            return expression != null ? expression : columnName.toString();
        }
    }
}
