package com.vallalor.hyperapi;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Converts Hyper's binary date and time values to and from java.time values. Dates are days since
 * the Julian epoch (the Julian day number), times are microseconds since midnight, and timestamps
 * are microseconds since midnight of the Julian epoch.
 */
final class HyperBinary {
    /** The Julian day number of 1970-01-01 */
    private static final long JULIAN_DAY_OF_1970 = 2440588;
    private static final long MICROS_PER_DAY = 86_400_000_000L;

    private HyperBinary() {
    }

    static LocalDate getLocalDate(int julianDay) {
        return LocalDate.ofEpochDay(julianDay - JULIAN_DAY_OF_1970);
    }

    static LocalTime getLocalTime(long micros) {
        return LocalTime.ofNanoOfDay(micros * 1000);
    }

    static LocalDateTime getLocalDateTime(long micros) {
        return LocalDateTime.of(getLocalDate((int) Math.floorDiv(micros, MICROS_PER_DAY)),
                getLocalTime(Math.floorMod(micros, MICROS_PER_DAY)));
    }

    static int getJulianDay(LocalDate date) {
        return (int) (date.toEpochDay() + JULIAN_DAY_OF_1970);
    }

    static long getMicros(LocalTime time) {
        return time.toNanoOfDay() / 1000;
    }

    static long getMicros(LocalDateTime dateTime) {
        return getJulianDay(dateTime.toLocalDate()) * MICROS_PER_DAY + getMicros(dateTime.toLocalTime());
    }

    /** A timestamp with time zone is stored as its UTC time. */
    static long getMicros(OffsetDateTime dateTime) {
        return getMicros(dateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }
}
