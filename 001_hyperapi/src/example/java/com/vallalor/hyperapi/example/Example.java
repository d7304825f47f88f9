/*
 * Starts a Hyper process with usage-data sending switched off and opens example.hyper in the temp
 * directory in CREATE_AND_REPLACE mode. It then creates the products table, prints each schema
 * with its tables, bulk-loads three rows with an Inserter and reads them back. The
 * try-with-resources blocks close the result and the inserter before the connection, and the
 * connection before the process that serves it.
 */
package com.vallalor.hyperapi.example;

import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.CreateMode;
import com.vallalor.hyperapi.HyperProcess;
import com.vallalor.hyperapi.Inserter;
import com.vallalor.hyperapi.Result;
import com.vallalor.hyperapi.SchemaName;
import com.vallalor.hyperapi.SqlType;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TableName;
import com.vallalor.hyperapi.Telemetry;

import java.io.File;

/**
 * Starts Hyper, creates a database with a table, loads a few rows and reads them back.
 */
public class Example {
    public static void main(String[] args) {
        String database = new File(System.getProperty("java.io.tmpdir"), "example.hyper").getPath();
        TableDefinition products = new TableDefinition(new TableName("public", "products"))
                .addColumn("id", SqlType.integer())
                .addColumn("name", SqlType.text())
                .addColumn("price", SqlType.doublePrecision());

        try (HyperProcess process = new HyperProcess(Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU);
             Connection connection = new Connection(process.getEndpoint(), database, CreateMode.CREATE_AND_REPLACE)) {
            connection.getCatalog().createTable(products);
            for (SchemaName schema : connection.getCatalog().getSchemaNames()) {
                System.out.println("schema " + schema + ": tables " + connection.getCatalog().getTableNames(schema));
            }

            try (Inserter inserter = new Inserter(connection, products)) {
                // Each add must match the type of the next column in declaration order (int,
                // String, double here) or it throws IllegalArgumentException; endRow throws
                // IllegalStateException unless all three values were added.
                inserter.add(1).add("apple").add(0.5).endRow();
                inserter.add(2).add("pear").add(0.75).endRow();
                // addNull only works here because price, declared without a nullability, is
                // nullable.
                inserter.add(3).add("plum").addNull().endRow();
                // Without this call, closing the inserter at the end of the block would discard
                // the three rows.
                inserter.execute();
            }

            try (Result result = connection.executeQuery("SELECT id, name, price FROM products ORDER BY id")) {
                while (result.nextRow()) {
                    System.out.println(result.getInt(0) + " " + result.getString(1) + " "
                            + (result.isNull(2) ? "NULL" : result.getDouble(2)));
                }
            }
            long count = connection.<Long>executeScalarQuery("SELECT count(*) FROM products").orElse(0L);
            System.out.println(count + " rows");
        }
    }
}
