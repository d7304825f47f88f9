package com.vallalor.hyperapi;

/**
 * Settings for sending anonymous usage data to Tableau.
 */
public enum Telemetry {
    /**
     * No usage data is sent to Tableau.
     */
    DO_NOT_SEND_USAGE_DATA_TO_TABLEAU(0),
    /**
     * Usage data is sent to Tableau.
     */
    SEND_USAGE_DATA_TO_TABLEAU(1);

    private final int value;


    Telemetry(int value) {
        this.value = value;
    }

    static Telemetry valueOf(int value) {
        // Indexes values() by position, so each constant's value must equal its declaration index
        // (0 and 1). Any other int throws ArrayIndexOutOfBoundsException.
        return values()[value];
    }

    int getValue() {
        return value;
    }
}
