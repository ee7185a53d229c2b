// Stand-in for org.feezu.liuli.timeselector.Utils.DateUtil (TimeSelector library), not the real
// library: only parse, which the app calls.
package org.feezu.liuli.timeselector.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** The date the text names in the given pattern, or null when it does not match. */
    public static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
