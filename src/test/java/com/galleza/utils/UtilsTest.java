/*
 * Plain JUnit checks of the utilities: the string stream writer and reader round trip, XmlUtils'
 * one-element reader on present, missing and malformed input, and DateUtils' term-end parsing.
 */
package com.galleza.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Rules other jobs rest on: the study-time cache format, the one-value XML reader the login and
 * study-time replies go through, and the course-term expiry date.
 */
public class UtilsTest {

    @Test
    public void toStringsReadsWhatFromStringsWrote() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // fromStrings reports success through its boolean result.
        assertTrue(OutStream.fromStrings(out, new String[]{"play", "1700000000000"}));

        String[] read = InStream.toStrings(new ByteArrayInputStream(out.toByteArray()));

        assertArrayEquals(new String[]{"play", "1700000000000"}, read);
    }

    @Test
    public void oneItemXmlParserGivesFirstTextOrEmpty() {
        String xml = "<r><Result> 0 </Result><Result>1</Result></r>";

        // Of the two Result elements, the first one wins, and " 0 " is trimmed to "0".
        assertEquals("0", XmlUtils.OneItemXMLParser(xml, "Result"));
        // A missing tag yields "", not null.
        assertEquals("", XmlUtils.OneItemXMLParser(xml, "Error"));
    }

    @Test
    public void oneItemXmlParserReportsMalformedInput() {
        String result = XmlUtils.OneItemXMLParser("<r><Result>0</r>", "Result");

        // A parse failure is returned as text with this prefix instead of being thrown.
        assertTrue(result, result.startsWith("XML_PARSE_ERROR: "));
    }

    @Test
    public void expireDateIsMidnightOfTermEnd() {
        Calendar end = Calendar.getInstance();
        // clear zeroes every field, so the expected value is midnight of June 30 in the default
        // time zone.
        end.clear();
        end.set(2024, Calendar.JUNE, 30);

        Date expire = DateUtils.getExpireDate("24/03/01~24/06/30");

        assertEquals(end.getTime(), expire);
        // Text without a ~ range gives null.
        assertNull(DateUtils.getExpireDate("24/03/01"));
    }
}
