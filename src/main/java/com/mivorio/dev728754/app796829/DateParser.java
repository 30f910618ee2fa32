package com.mivorio.dev728754.app796829;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the dates feeds carry: RFC 822 in RSS (e.g. "Tue, 10 Jun 2003 04:00:00 GMT") and
 * RFC 3339 in Atom (e.g. "2003-12-13T18:30:02Z", "2003-12-13T19:30:02.25+01:00").
 */
public final class DateParser {

    private static final String[] RFC_822 = {
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm z"};
    // Date and time, optional fraction of a second, then Z or an offset
    private static final Pattern RFC_3339 = Pattern.compile(
            "(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?(Z|[+-]\\d\\d:?\\d\\d)");

    private DateParser() {
    }

    /**
     * The date text stands for, or null when it is in neither form.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        Matcher m = RFC_3339.matcher(text);
        if (m.matches()) {
            // SimpleDateFormat's "Z" takes +hhmm, so "Z" and "+hh:mm" are rewritten to that form.
            String zone = m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
            Date date = parse(m.group(1) + zone, "yyyy-MM-dd'T'HH:mm:ssZ");
            if (date != null && m.group(2) != null) {
                date.setTime(date.getTime() + Math.round(Double.parseDouble("0" + m.group(2)) * 1000));
            }
            return date;
        }
        for (String pattern : RFC_822) {
            Date date = parse(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    // The whole text must match the pattern
    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        return pos.getIndex() == text.length() ? date : null;
    }
}
