/*
 * A redeemed term read from JSON, used to work out when it expires: getExpiryPeriod adds the
 * parsed term length to the parsed redemption time.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.support.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Redemption {
    private String term;
    private String redeemed_at;

    /**
     * Reads a term such as "3 days": the first token is the count, the second the unit matched by
     * prefix, so "day" and "days" both work. Months count as 30 days and years as 365, so "1
     * month" gives 2,592,000 seconds.
     */
    private Duration parseTerm() {
        String[] tokens = term.split(" ");

        long count = Integer.parseInt(tokens[0]);
        long terms;

        String unit = tokens[1];
        if (unit.startsWith("minute")) {
            terms = 60;
        } else if (unit.startsWith("day")) {
            terms = 24 * 60 * 60;
        } else if (unit.startsWith("month")) {
            terms = 30 * 24 * 60 * 60;
        } else if (unit.startsWith("year")) {
            terms = 365 * 24 * 60 * 60;
        } else {
            throw new RuntimeException("unrecognised unit: " + unit);
        }

        // Converts seconds to milliseconds; count and terms are long, so the product is computed
        // in long arithmetic.
        return new Duration(count * terms * 1000);
    }

    public DateTime getExpiryPeriod() {
        DateTime start = DateUtils.parseDate(redeemed_at);

        // An unparsable redemption time throws rather than yielding a null expiry.
        if( start == null )
            throw new RuntimeException("redeemed_at could not be parsed");

        Duration interval = parseTerm();

        return start.plus(interval);
    }
}
