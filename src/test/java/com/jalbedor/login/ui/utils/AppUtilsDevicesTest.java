/*
 * Checks the two date helpers of AppUtilsDevices against times a year or more away from now.
 */
package com.jalbedor.login.ui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsDevicesTest {
    /**
     * Returns the current time shifted by whole years, in the yyyy-MM-dd HH:mm:ss form with the
     * China locale; negative years give past dates.
     */
    private static String inYears(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(c.getTime());
    }

    @Test
    public void dateTimeSpIsTrueOnlyForPastDates() {
        assertTrue(AppUtilsDevices.DateTimeSP(inYears(-1)));
        assertFalse(AppUtilsDevices.DateTimeSP(inYears(1)));
        // Text that does not parse as a date also yields true.
        assertTrue(AppUtilsDevices.DateTimeSP("not a date"));
    }

    @Test
    public void dateTimeSpYearIsTrueOnlyForLifetimeDates() {
        assertTrue(AppUtilsDevices.DateTimeSPYear(inYears(99)));
        assertFalse(AppUtilsDevices.DateTimeSPYear(inYears(1)));
        assertFalse(AppUtilsDevices.DateTimeSPYear(inYears(-1)));
    }
}
