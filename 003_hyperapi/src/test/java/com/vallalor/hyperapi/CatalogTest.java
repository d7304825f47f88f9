/*
 * Exercises the Catalog of a connection opened through HyperTestBase helpers: creating, attaching,
 * detaching and dropping database files; creating and listing schemas; creating tables and reading
 * back their definitions; and resolving temporary tables and listings against the current
 * database. Each create and drop has a strict form that throws HyperException on an existing or
 * missing target, and an IfNotExists or IfExists form that tolerates it. Each test opens its own
 * database file.
 */
package com.vallalor.hyperapi;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class CatalogTest extends HyperTestBase {

    @Test
    void databasesAreCreatedAttachedDetachedAndDropped() {
        try (Connection connection = connect("first.hyper")) {
            Catalog catalog = connection.getCatalog();
            String other = path("other.hyper");
            // path gives a file system path, so the new database file is checked directly on disk.
            catalog.createDatabase(other);
            assertTrue(new File(other).exists());
            // A second create of the same file throws; the IfNotExists form then passes quietly.
            assertThrows(HyperException.class, () -> catalog.createDatabase(other));
            catalog.createDatabaseIfNotExists(other);

            // Without an alias, the database is addressed by its file stem, other.
            catalog.attachDatabase(other);
            connection.executeCommand("CREATE TABLE \"other\".\"public\".\"t\" (i INT)");
            catalog.createDatabase(path("second.hyper"));
            // The alias is used quoted, matching its exact case.
            catalog.attachDatabase(path("second.hyper"), new Name("Alias"));
            // Copying the empty table makes the count zero.
            connection.executeCommand("CREATE TABLE \"Alias\".\"public\".\"t\" AS SELECT * FROM other.public.t");
            assertEquals(Optional.of(0L), connection.executeScalarQuery("SELECT count(*) FROM \"Alias\".\"public\".\"t\""));
            assertThrows(HyperException.class, () -> catalog.attachDatabase(path("missing.hyper")));
            // Dropping fails while the database is still attached.
            assertThrows(HyperException.class, () -> catalog.dropDatabase(other));

            catalog.detachDatabase(new Name("Alias"));
            assertThrows(HyperException.class, () -> connection.executeQuery("SELECT * FROM \"Alias\".\"public\".\"t\""));
            // detachAllDatabases also detaches other, so its table is no longer reachable.
            catalog.detachAllDatabases();
            assertThrows(HyperException.class, () -> connection.executeQuery("SELECT * FROM other.public.t"));

            // After detaching, dropping deletes the file; a second drop throws, and
            // dropDatabaseIfExists tolerates the missing file.
            catalog.dropDatabase(other);
            assertFalse(new File(other).exists());
            assertThrows(HyperException.class, () -> catalog.dropDatabase(other));
            catalog.dropDatabaseIfExists(other);
        }
    }

    @Test
    void schemasAreCreatedAndListed() {
        try (Connection connection = connect("schemas.hyper")) {
            Catalog catalog = connection.getCatalog();
            catalog.createSchema(new SchemaName("Extra"));
            assertThrows(HyperException.class, () -> catalog.createSchema(new SchemaName("Extra")));
            catalog.createSchemaIfNotExists(new SchemaName("Extra"));
            // The default public schema is listed next to Extra, in the order Extra, public.
            assertEquals(Arrays.asList(new SchemaName("Extra"), new SchemaName("public")), catalog.getSchemaNames());

            catalog.createDatabase(path("listed.hyper"));
            catalog.attachDatabase(path("listed.hyper"));
            // A two-part SchemaName targets the attached listed database.
            catalog.createSchemaIfNotExists(new SchemaName("listed", "more"));
            // Listing the schemas of an attached database returns names qualified by that
            // database.
            assertEquals(Arrays.asList(new SchemaName("listed", "more"), new SchemaName("listed", "public")),
                    catalog.getSchemaNames(new Name("listed")));
        }
    }

    @Test
    void tablesAreCreatedFoundAndDescribed() {
        try (Connection connection = connect("tables.hyper")) {
            Catalog catalog = connection.getCatalog();
            // The table name contains a space, and the table has one column of every type, with t
            // given the nocase collation and both t and b declared not nullable.
            TableDefinition definition = new TableDefinition(new TableName("public", "All Types"))
                    .addColumn("b", SqlType.bool(), Nullability.NOT_NULLABLE)
                    .addColumn("bi", SqlType.bigInt()).addColumn("si", SqlType.smallInt()).addColumn("i", SqlType.integer())
                    .addColumn("n", SqlType.numeric(20, 4)).addColumn("d", SqlType.doublePrecision())
                    .addColumn("o", SqlType.oid()).addColumn("by", SqlType.bytes())
                    .addColumn("t", SqlType.text(), "nocase", Nullability.NOT_NULLABLE)
                    .addColumn("v", SqlType.varchar(10)).addColumn("c", SqlType.character(3)).addColumn("j", SqlType.json())
                    .addColumn("dt", SqlType.date()).addColumn("iv", SqlType.interval()).addColumn("tm", SqlType.time())
                    .addColumn("ts", SqlType.timestamp()).addColumn("tz", SqlType.timestampTz()).addColumn("g", SqlType.geography());
            catalog.createTable(definition);
            assertThrows(HyperException.class, () -> catalog.createTable(definition));
            catalog.createTableIfNotExists(definition);
            // An unqualified name resolves to public; a schema that does not exist yields false
            // rather than an exception.
            assertTrue(catalog.hasTable(new TableName("All Types")));
            assertTrue(catalog.hasTable(new TableName("public", "All Types")));
            assertFalse(catalog.hasTable(new TableName("Extra", "All Types")));

            TableDefinition found = catalog.getTableDefinition(new TableName("All Types"));
            // The found definition is qualified with the database name tables, taken from
            // tables.hyper.
            assertEquals(new TableName("tables", "public", "All Types"), found.getTableName());
            assertEquals(Persistence.PERMANENT, found.getPersistence());
            // Some types come back changed: varchar(10) and character(3) read as text, and
            // geography reads as bytes.
            List<SqlType> expected = Arrays.asList(SqlType.bool(), SqlType.bigInt(), SqlType.smallInt(), SqlType.integer(),
                    SqlType.numeric(20, 4), SqlType.doublePrecision(), SqlType.oid(), SqlType.bytes(), SqlType.text(),
                    SqlType.text(), SqlType.text(), SqlType.json(), SqlType.date(), SqlType.interval(), SqlType.time(),
                    SqlType.timestamp(), SqlType.timestampTz(), SqlType.bytes());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(definition.getColumn(i).getName(), found.getColumn(i).getName());
                assertEquals(expected.get(i), found.getColumn(i).getType(), found.getColumn(i).getName().toString());
            }
            assertEquals(Nullability.NOT_NULLABLE, found.getColumn(0).getNullability());
            // Columns added without a nullability are nullable.
            assertEquals(Nullability.NULLABLE, found.getColumn(1).getNullability());
            assertEquals("nocase", found.getColumnByName("t").get().getCollation());
            assertEquals("", found.getColumnByName("v").get().getCollation());
            assertThrows(HyperException.class, () -> catalog.getTableDefinition(new TableName("missing")));
        }
    }

    @Test
    void temporaryTablesAndListsResolveInTheCurrentDatabase() {
        try (Connection connection = connect("listing.hyper")) {
            Catalog catalog = connection.getCatalog();
            catalog.createTable(new TableDefinition(new TableName("scratch"), Persistence.TEMPORARY).addColumn("i", SqlType.integer()));
            catalog.createTable(new TableDefinition(new TableName("kept")).addColumn("i", SqlType.integer()));
            catalog.createSchema(new SchemaName("s"));
            catalog.createTable(new TableDefinition(new TableName("s", "inner")).addColumn("i", SqlType.integer()));

            assertTrue(catalog.hasTable(new TableName("scratch")));
            assertEquals(Persistence.TEMPORARY, catalog.getTableDefinition(new TableName("scratch")).getPersistence());
            // scratch is not among the tables listed for public, and a one-level schema name gives
            // two-part table names.
            assertEquals(Arrays.asList(new TableName("public", "kept")), catalog.getTableNames(new SchemaName("public")));
            // A database-qualified schema name gives three-part table names.
            assertEquals(Arrays.asList(new TableName("listing", "s", "inner")), catalog.getTableNames(new SchemaName("listing", "s")));
            // A two-part table name is resolved in the current database, listing.
            assertEquals(new TableName("listing", "s", "inner"), catalog.getTableDefinition(new TableName("s", "inner")).getTableName());
        }
    }
}
