package com.vallalor.hyperapi;

import java.nio.charset.Charset;

/**
 * Utility class to escape names and string literals for SQL.
 */
public final class Sql {
    private static final Charset UTF8CharSet = Charset.forName("UTF-8");

    /**
     * Escapes the given string as an SQL string literal
     *
     * @param literal the UTF-8 encoded string to be quoted
     * @return the given literal with quotes added and the enclosed quotes escaped
     */
    public static String escapeStringLiteral(String literal) {
        // The native call takes the length in UTF-8 bytes, not chars. For example, "é" is one char
        // but two bytes.
        final int length = literal.getBytes(UTF8CharSet).length;
        // The first pass, with a null buffer and size 0, only reports the buffer size that is
        // needed.
        int requiredSize = HyperAPI.hyper_quote_sql_literal(null, 0, literal, length);

        final byte[] nameOut = new byte[requiredSize];
        int actualSize = HyperAPI.hyper_quote_sql_literal(nameOut, requiredSize, literal, length);

        // This check runs only when assertions are enabled.
        assert (requiredSize == actualSize);

        // The native output is UTF-8 bytes, so it is decoded as UTF-8.
        return new String(nameOut, UTF8CharSet);
    }

    /**
     * Escapes the given string as a {@link Name} usable for the names of tables, columns, schemas, etc...
     *
     * @param name the name to be quoted
     * @return the given name with quotes added and the enclosed quotes escaped
     */
    public static Name escapeName(String name) {
        return new Name(name);
    }
}
