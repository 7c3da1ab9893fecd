/*
 * Checks date validation and comparison in DateObject, ParsedDate and DateTools, and the length
 * and sign rules of NumberFormats.isFloat. DateObject reports some bad input as a false result
 * with an error text and other bad input as an exception, and the test covers both.
 */
package braranex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;

import braranex.xervlet.DateTools;
import braranex.xervlet.ParsedDate;

public class DatesNumbersTest {

    @Test
    public void dateObjectValidatesDays() throws Exception {
        DateObject leap = new DateObject();
        // 2024 is a leap year, so February 29 is accepted; the same day in 2023 is refused.
        assertTrue(leap.createDate("2/29/2024"));
        // The short form gives the year as its last two digits.
        assertEquals("2/29/24", leap.getShortDate());
        assertFalse(new DateObject().createDate(2, 29, 2023));
        assertFalse(new DateObject().createDate(4, 31, 2024));
        assertTrue(new DateObject().createDate("12", "31", "1999"));

        DateObject badMonth = new DateObject();
        assertFalse(badMonth.createDate(13, 1, 2024));
        assertEquals("You have provided an invalid Month", badMonth.getError());

        DateObject shortYear = new DateObject();
        // A two-digit year such as 24 is read as 2024.
        assertTrue(shortYear.createDate("4/30/24"));
        assertEquals(2024, shortYear.getYear());

        // bad and why are parallel arrays: each bad input must throw a message containing the text
        // at the same index.
        String[] bad = {"4/31/2024", "April 1", "1/1/999"};
        String[] why = {"(4/31/2024) is not a valid date", "[April 1] is not in the correct format", "A four digit year"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new DateObject().createDate(bad[i]);
                fail(bad[i]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(why[i]));
            }
        }
    }

    @Test
    public void parsedDatesCompareAndConvert() throws Exception {
        ParsedDate march5 = new ParsedDate();
        march5.parseDate("3/5/2024");
        ParsedDate march4 = new ParsedDate();
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so the MARCH constant is used rather than 3.
        cal.set(2024, Calendar.MARCH, 4);
        march4.parseDate(cal);
        ParsedDate lastYear = new ParsedDate();
        lastYear.parseDate("12/31/2023");

        DateTools tools = new DateTools();
        assertTrue(tools.greaterThan(march5, march4));
        assertFalse(tools.greaterThan(march4, march5));
        assertFalse(tools.greaterThan(march5, march5));
        assertTrue(tools.equalGreaterThan(march5, march5));
        // The year is compared first: March 4 2024 is later than December 31 2023 even though its
        // month, 3, is lower than 12.
        assertTrue(tools.greaterThan(march4, lastYear));
        assertFalse(tools.equalGreaterThan(lastYear, march4));

        // A database timestamp string is expected back as a zero-padded month/day/year.
        assertEquals("03/05/2024", march5.fromOracleDate("2024-03-05 00:00:00.0"));
        try {
            march5.parseDate("March");
            fail();
        } catch (Exception e) {
            assertEquals("Parse Error: Supplied date [March] is not in the correct format", e.getMessage());
        }
    }

    @Test
    public void isFloatChecksLengthAndSign() {
        NumberFormats n = new NumberFormats();
        assertTrue(n.isFloat("123.45"));
        // Seven characters are expected to be too many for the one-argument form.
        assertFalse(n.isFloat("1234.56"));
        assertTrue(n.isFloat("-0.5"));
        assertFalse(n.isFloat("-1"));
        assertFalse(n.isFloat("abc"));
        // A null must be refused rather than throw.
        assertFalse(n.isFloat(null));
        assertTrue(n.isFloat("12", 3));
        assertFalse(n.isFloat("123", 3));
    }
}
