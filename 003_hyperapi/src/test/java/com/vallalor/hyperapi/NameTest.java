/*
 * Checks SQL escaping: when a Name gets quotes, how TableName joins database, schema and table
 * parts, and equality, hashing and ordering of qualified names. It also checks that the escaped
 * text runs on the engine.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class NameTest extends HyperTestBase {

    @Test
    void namesAreQuotedWhenTheyMustBe() {
        // Names like plain_name1 stay bare. Uppercase letters, spaces, keywords, non-ASCII letters
        // and a leading digit force quotes, and an embedded double quote is doubled.
        assertEquals("plain_name1", new Name("plain_name1").toString());
        assertEquals("\"Upper\"", new Name("Upper").toString());
        assertEquals("\"with space\"", new Name("with space").toString());
        assertEquals("\"X\"\"Y\"", new Name("X\"Y").toString());
        assertEquals("\"select\"", new Name("select").toString());
        assertEquals("\"MaßBetãÕ®\"", new Name("MaßBetãÕ®").toString());
        assertEquals("\"1st\"", Sql.escapeName("1st").toString());
        assertEquals("X\"Y", new Name("X\"Y").getUnescaped());
        // An empty name is rejected. String literals double their single quotes and keep non-ASCII
        // characters as they are.
        assertThrows(IllegalArgumentException.class, () -> new Name(""));
        assertEquals("'it''s é'", Sql.escapeStringLiteral("it's é"));
    }

    @Test
    void qualifiedNamesJoinTheirParts() {
        TableName table = new TableName("Db", "public", "T");
        // Each part is quoted on its own, so only Db and T get quotes. A two-part name is not
        // fully qualified.
        assertEquals("\"Db\".public.\"T\"", table.toString());
        assertTrue(table.isFullyQualified());
        assertEquals(Optional.of(new DatabaseName("Db")), table.getDatabaseName());
        assertEquals(new SchemaName("Db", "public"), table.getSchemaName().get());
        assertEquals("public.t", new TableName("public", "t").toString());
        assertFalse(new TableName("public", "t").isFullyQualified());
        assertEquals(new TableName(new SchemaName(new DatabaseName("Db"), "public"), "T"), table);
        // Equality covers every part, so the same schema and table without the database is a
        // different name.
        assertNotEquals(new TableName("public", "T"), table);
        assertEquals(new TableName("Db", "public", "T").hashCode(), table.hashCode());
    }

    @Test
    void namesAreOrderedUnqualifiedFirst() {
        List<TableName> tables = new ArrayList<>(Arrays.asList(new TableName("b", "s", "t"), new TableName("s", "t"),
                new TableName("a", "s", "u"), new TableName("t"), new TableName("a", "s", "t")));
        // Sorting puts names with fewer parts first, then compares part by part, giving t, s.t,
        // a.s.t, a.s.u, b.s.t.
        Collections.sort(tables);
        assertEquals(Arrays.asList(new TableName("t"), new TableName("s", "t"), new TableName("a", "s", "t"),
                new TableName("a", "s", "u"), new TableName("b", "s", "t")), tables);
        assertTrue(new Name("a").compareTo(new Name("b")) < 0);
        assertTrue(new DatabaseName("b").compareTo(new DatabaseName("a")) > 0);
        // Comparing to null throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SchemaName("s").compareTo(null));
    }

    @Test
    void escapedNamesAndLiteralsRunOnTheEngine() {
        try (Connection connection = connect("names.hyper")) {
            TableName table = new TableName("public", "Odd \"Table\"");
            Name column = new Name("select");
            // Names print in their escaped form, so they can be concatenated straight into SQL
            // text.
            connection.executeCommand("CREATE TABLE " + table + " (" + column + " TEXT)");
            connection.executeCommand("INSERT INTO " + table + " VALUES (" + Sql.escapeStringLiteral("it's é") + ")");
            assertEquals(Optional.of("it's é"), connection.executeScalarQuery("SELECT " + column + " FROM " + table));
        }
    }
}
