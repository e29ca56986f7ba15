package index.chat.dataAgent.core;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.fasterxml.jackson.databind.util.ISO8601Utils;

/**
 * Converter between {@link String} and {@link Date} for formatting/parsing dates using the ISO8601 format.
 *
 */
public class ISO8601DateFormat extends DateFormat {

    private static final long serialVersionUID = 1L;

    /*
     * Shared by all instances of this format.
     */
    private static Calendar CALENDAR = new GregorianCalendar();

    private static NumberFormat NUMBER_FORMAT = new DecimalFormat();

    /**
     * DateFormat expects numberFormat and calendar to be set; every instance gets the same static
     * objects. The format and parse methods here delegate to ISO8601Utils and do not read them.
     */
    public ISO8601DateFormat() {
        super();
        super.numberFormat = NUMBER_FORMAT;
        super.calendar = CALENDAR;
    }

    /**
     * Format into ISO8601 string representation.
     */
    public StringBuffer format(Date date, StringBuffer toAppendTo,
                               FieldPosition fieldPosition) {
        toAppendTo.append(ISO8601Utils.format(date));
        return toAppendTo;
    }

    /**
     * Parse into ISO8601 Date.
     *
     * @return null if the string can't be parsed
     */
    public Date parse(String source, ParsePosition parsePosition) {
        // Reports failure as null, leaving parsePosition to the utility, instead of throwing.
        try {
            return ISO8601Utils.parse(source, parsePosition);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parse into ISO8601 Date.
     */
    public Date parse(String source) throws ParseException {
        // Always parses from index 0 and lets ParseException propagate.
        return ISO8601Utils.parse(source, new ParsePosition(0));
    }

    @Override
    public String toString() {
        return getClass().getName();
    }

    @Override
    public Object clone() {
        // Hands back this same instance instead of a copy.
        return this;
    }
}
