package com.vallalor.hyperapi;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Objects;

/**
 * An interval value.
 */
public final class Interval implements Comparable<Interval> {

    /**
     * Equality, hashing and ordering use only this raw value. data1 holds the time part in
     * microseconds; data2 packs total months in its high 32 bits and days in its low 32 bits.
     */
    private RawInterval rawInterval;
    // lazily updated by parse_if_necessary
    private int years;
    private int months;
    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    private int microseconds;
    private boolean parsed = false;

    /**
     * Constructs an interval from specified years, months, days, hours, minutes, seconds, and microseconds components.
     *
     * @param years The number of years in the interval.
     * @param months The number of months in the interval.
     * @param days The number of days in the interval.
     * @param hours The number of hours in the interval.
     * @param minutes The number of minutes in the interval.
     * @param seconds The number of seconds in the interval.
     * @param microseconds The number of microseconds in the interval.
     */
    public Interval(int years, int months, int days, int hours, int minutes, int seconds, int microseconds) {
        this.rawInterval = getRawInterval(years, months, days, hours, minutes, seconds, microseconds);
    }

    Interval(RawInterval rawInterval) {
        this.rawInterval = rawInterval;
    }

    /**
     * Converts individual interval elements to C++ struct representation.
     */
    static RawInterval getRawInterval(int years, int months, int days, int hours, int minutes, int seconds, int microseconds) {
        // The long multipliers keep the sum in 64 bits, so large hour counts do not wrap as int.
        // Example: 1h 2m 3s 4us gives 3,600,000,000 + 120,000,000 + 3,000,000 + 4 = 3,723,000,004.
        long raw_time_component = microseconds + 1_000_000L * seconds + 60_000_000L * minutes + 3_600_000_000L * hours;
        // Years fold into months. Example: 1 year 2 months gives 14.
        int raw_days_and_months_component = years * 12 + months;
        // Only the low 32 bits hold the days, so a negative value must not spill into the months part.
        long raw_day_component = days & 0xFFFFFFFFL;
        // Months go into the high word. Example: 14 months and 3 days pack as (14 << 32) | 3.
        long raw_days_and_months_component_long = ((long) raw_days_and_months_component) << 32;
        long raw_totality = raw_days_and_months_component_long | raw_day_component;
        return new RawInterval(raw_time_component, raw_totality);
    }

    RawInterval getRaw() {
        return rawInterval;
    }

    /**
     * Returns the years part of the interval (months / 12).
     *
     * @return The years part of the interval.
     */
    public int getYears() {
        parse_if_necessary();
        return years;
    }

    /**
     * Returns the months part of the interval (up to 11).
     *
     * @return The months part of the interval.
     */
    public int getMonths() {
        parse_if_necessary();
        return months;
    }

    /**
     * Returns the days part of the interval.
     *
     * @return The days part of the interval.
     */
    public int getDays() {
        parse_if_necessary();
        return days;
    }

    /**
     * Returns the hours part of the interval.
     *
     * @return The hours part of the interval.
     */
    public int getHours() {
        parse_if_necessary();
        return hours;
    }

    /**
     * Returns the minutes part of the interval.
     *
     * @return The minutes part of the interval.
     */
    public int getMinutes() {
        parse_if_necessary();
        return minutes;
    }

    /**
     * Returns the seconds part of the interval.
     *
     * @return The seconds part of the interval.
     */
    public int getSeconds() {
        parse_if_necessary();
        return seconds;
    }

    /**
     * Returns the microseconds part of the interval.
     *
     * @return The microseconds part of the interval.
     */
    public int getMicroseconds() {
        parse_if_necessary();
        return microseconds;
    }

    @Override
    public String toString() {
        parse_if_necessary();
        // DecimalFormat drops trailing zeros, so 6 s and 500000 us print as "6.5" and a whole
        // second prints without a point. Example: P1Y2M3DT4H5M6.5S.
        double secondsWithFraction = seconds + ((double) microseconds / 1_000_000);
        return "P"+years+"Y"+months+"M"+days+"DT"+hours+"H"+minutes+"M"+(new DecimalFormat("#.######").format(secondsWithFraction))+"S";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        Interval other = (Interval) that;
        return this.rawInterval.equals(other.rawInterval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rawInterval);
    }

    @Override
    public int compareTo(Interval other) {
        // Ordering follows RawInterval, so months and days outrank the time part. One month sorts
        // above 40 days whatever the calendar.
        return Comparator.comparing((Interval interval) -> interval.rawInterval).compare(this, other);
    }

    /**
     * Splits the raw words into components. Every component takes the sign of its source word
     * rather than being normalised to positive values.
     */
    private void parse_if_necessary() {
        if (!parsed) {
            long time_signed = rawInterval.data1;
            boolean time_negative = (time_signed < 0);
            // Splitting the magnitude and negating afterwards keeps all time parts the same sign.
            // Example: -90 s gives minutes -1 and seconds -30, not -2 and +30.
            long time_abs = time_negative ? -1L * time_signed : time_signed;
            microseconds = (int)(time_abs % 1_000_000L);
            time_abs /= 1_000_000L;
            seconds = (int)(time_abs % 60L);
            time_abs /= 60L;
            minutes = (int)(time_abs % 60L);
            // Hours are not reduced modulo 24; days come only from data2.
            hours = (int)(time_abs / 60L);
            if(time_negative) {
                hours *= -1;
                minutes *= -1;
                seconds *= -1;
                microseconds *= -1;
            }

            // The arithmetic shift keeps the sign of the month count.
            int totalMonth = (int)(rawInterval.data2 >> 32);
            years = totalMonth / 12;
            // Java division truncates toward zero. Example: -14 months gives years -1 and months
            // -2.
            months = totalMonth % 12;

            // The int cast keeps the low 32 bits, undoing the unsigned mask applied in
            // getRawInterval.
            days = (int)(rawInterval.data2);
        }
    }

    static final class RawInterval implements Comparable<RawInterval> {
        long data1;
        long data2;

        RawInterval(long data1, long data2) {
            this.data1 = data1;
            this.data2 = data2;
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) {
                return true;
            }

            if (that == null || getClass() != that.getClass()) {
                return false;
            }

            RawInterval other = (RawInterval) that;
            return this.data1 == other.data1 && this.data2 == other.data2;
        }

        @Override
        public int hashCode() {
            return Objects.hash(data1, data2);
        }

        @Override
        public int compareTo(RawInterval other) {
            // Compares the months-and-days word first and the time word second, both as signed
            // longs.
            return Comparator.comparing((RawInterval interval) -> interval.data2).thenComparing((RawInterval interval) -> interval.data1).compare(this, other);
        }
    }
}
