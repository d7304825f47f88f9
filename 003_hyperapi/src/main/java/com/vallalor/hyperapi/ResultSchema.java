package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A result schema contains the column definition for each of the result's columns.
 */
public final class ResultSchema {
    /**
     * List index equals the column position used by the Result getters.
     */
    private ArrayList<Column> columns;

    ResultSchema(Pointer handle) {
        // A null handle throws IllegalArgumentException.
        NativeHandleHelpers.checkHandleNotNull(handle);
        int columnCount = HyperAPI.hyper_table_definition_column_count(handle);
        this.columns = new ArrayList<>(columnCount);
        for (int position = 0; position < columnCount; position++) {
            String name = HyperAPI.hyper_table_definition_column_name(handle, position);
            SqlType type = new SqlType(handle, position);
            // Name rejects an empty string, so a column with an empty name makes schema
            // construction throw.
            Column column = new Column(new Name(name), type);
            this.columns.add(column);
        }
        assert columnCount == this.columns.size();
    }

    /**
     * Returns the columns of the result schema.
     *
     * @return Columns.
     */
    public List<Column> getColumns() {
        // Returns the internal list itself, so changes by callers alter what getColumn sees.
        return this.columns;
    }

    /**
     * Returns the number of columns of the result schema.
     *
     * @return Column count.
     */
    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * Returns the column of the result schema at the specified position.
     *
     * @param position Zero-based column position.
     * @return Returns the column at the specified position.
     */
    public Column getColumn(int position) {
        // Out-of-range positions throw IndexOutOfBoundsException.
        return this.columns.get(position);
    }

    /**
     * Returns the column of the result schema with the specified name.
     * The column name is expected in unescaped form, e.g., "My Column".
     *
     * @param columnName The name of the column in unescaped form.
     * @return {@link Optional} with matching column or empty if no column with such name exists in the result schema.
     */
    public Optional<Column> getColumnByName(String columnName) {
        // The string is wrapped in a Name, so an empty string throws IllegalArgumentException
        // instead of returning an empty Optional.
        return getColumnByName(new Name(columnName));
    }

    /**
     * Returns the column of the result schema with the specified name.
     *
     * @param columnName The name of the column.
     * @return {@link Optional} with matching column or empty if no column with such name exists in the result schema.
     */
    public Optional<Column> getColumnByName(Name columnName) {
        // Linear scan with exact, case-sensitive matching on the unescaped name; with duplicate
        // names the first column wins.
        for (Column column : this.columns) {
            if (column.name.equals(columnName)) {
                return Optional.of(column);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the position of the column of the result schema with the specified name or {@link OptionalInt#empty()} if no column with such name exists.
     * The column name is expected in unescaped form, e.g., "My Column".
     *
     * @param columnName The name of the column in unescaped form.
     * @return The position of the column.
     */
    public OptionalInt getColumnPositionByName(String columnName) {
        return getColumnPositionByName(new Name(columnName));
    }

    /**
     * Returns the position of the column of the result schema with the specified name or {@link OptionalInt#empty()} if no column with such name exists.
     *
     * @param columnName The name of the column.
     * @return The position of the column.
     */
    public OptionalInt getColumnPositionByName(Name columnName) {
        // As in getColumnByName, the first exact match wins.
        for (int position = 0; position < this.columns.size(); position++) {
            if (this.columns.get(position).name.equals(columnName)) {
                return OptionalInt.of(position);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * A column in a result schema.
     */
    public final static class Column {
        private Name name;
        private SqlType type;

        /**
         * Constructs a column with a name and type.
         *
         * @param columnName The name.
         * @param type The type.
         */
        public Column(Name columnName, SqlType type) {
            this.name = columnName;
            this.type = type;
        }

        /**
         * Returns the name of the column.
         *
         * @return Name of the column.
         */
        public Name getName() {
            return this.name;
        }

        /**
         * Returns the type of the column.
         *
         * @return Type of the column.
         */
        public SqlType getType() {
            return this.type;
        }

        /**
         * Returns the type identifier of the column.
         *
         * @return Type identifier.
         */
        public TypeTag getTypeTag() {
            return this.type.getTag();
        }
    }
}
