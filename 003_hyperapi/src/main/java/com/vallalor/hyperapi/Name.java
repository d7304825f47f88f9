package com.vallalor.hyperapi;

import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Objects;

/**
 * A name in the database, such as of a table or schema.
 */
public final class Name implements Comparable<Name> {

    private final Charset UTF8CharSet = Charset.forName("UTF-8");
    private String name;
    private String unescapedName;

    /**
     * Constructs a name from an unescaped string, such as "my_name".
     * Without any restrictions, arbitrary characters can be used in the name. For example, "MaßBetãÕ®" is a valid name.
     *
     * If a name contains characters that need to be escaped for SQL, such as whitespace or double-quote (""),
     * it will be escaped on {@link com.vallalor.hyperapi.Name#toString() toString}.
     *
     * For example, {@code new Name("é")} would return the string {@code "\"é\""}.<br/>
     * {@code new Name("X""Y")} would return the string {@code "\"X\"\"Y\""}.<br/>
     * Similarly {@code new Name("INSERT")} would return {@code "\"INSERT\""} since it is an SQL keyword.
     *
     * @param unescapedName The Unicode name in its unescaped form; must not be {@code null} or empty.
     * @throws IllegalArgumentException If the name is an empty string.
     */
    public Name(String unescapedName) {

        // This only checks when assertions are enabled. Otherwise a null fails at isEmpty with a
        // NullPointerException.
        assert unescapedName != null;

        if (unescapedName.isEmpty()) {
            throw new IllegalArgumentException("A name must not be empty.");
        }

        this.unescapedName = unescapedName;

        // The native call takes a UTF-8 byte length, not a char count. Example: "é" is one char
        // but two bytes.
        int length = unescapedName.getBytes(UTF8CharSet).length;

        // Request size call to retrieve required size of the output buffer.
        int requiredSize = HyperAPI.hyper_quote_sql_identifier(null, 0, unescapedName, length);
        // The first call, with a null buffer, only reports the size; this second call fills a
        // buffer of exactly that size.
        byte[] nameOut = new byte[requiredSize];
        int actualSize = HyperAPI.hyper_quote_sql_identifier(nameOut, requiredSize, unescapedName, length);
        // hyper_quote_sql_identifier does not support truncation like standard C APIs (snprintf et al).
        // As such the required size must always match the actual size returned
        assert requiredSize == actualSize;

        this.name = new String(nameOut, UTF8CharSet);
    }

    /**
     * Returns the properly escaped name as string.
     *
     * @return String representation of the properly escaped name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the unescaped name as string.
     *
     * @return The unescaped name.
     */
    public String getUnescaped() {
        return this.unescapedName;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (!(that instanceof Name)) {
            return false;
        }

        Name other = (Name) that;

        // equals and compareTo use the unescaped text, while hashCode uses the quoted text. Both
        // must stay derived from the same string to keep the hash contract.
        return this.unescapedName.equals(other.unescapedName);
    }

    @Override
    public int compareTo(Name other) {
        if (other == null) {
            throw new IllegalArgumentException();
        } else {
            return Comparator.comparing((Name name) -> name.unescapedName).compare(this, other);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
