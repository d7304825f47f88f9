package com.vallalor.hyperapi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Starts one Hyper process for a test class and keeps its databases in a temporary folder. */
abstract class HyperTestBase {
    static HyperProcess process;
    @TempDir
    static Path folder;

    @BeforeAll
    static void startProcess() {
        process = new HyperProcess(Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU);
    }

    @AfterAll
    static void stopProcess() {
        process.close();
    }

    static String path(String file) {
        return folder.resolve(file).toString();
    }

    static Connection connect(String file) {
        return new Connection(process.getEndpoint(), path(file), CreateMode.CREATE_AND_REPLACE);
    }
}
