package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.support.DateUtils;

public class Redemption {
    private String term;
    private String redeemed_at;

    /**
     * A term like "3 months" gives 3 × 30 × 86400 × 1000 = 7,776,000,000 ms. Units match by
     * prefix, so singular and plural both work. Unknown units throw, and the count must fit an
     * int.
     */
    private f.b.a.g parseTerm() {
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

        return new f.b.a.g(count * terms * 1000);
    }

    public f.b.a.b_2 getExpiryPeriod() {
        f.b.a.b_2 start = DateUtils.parse(redeemed_at);

        // An unparsable redeemed_at throws rather than returning null.
        if( start == null )
            throw new RuntimeException("redeemed_at could not be parsed");

        f.b.a.g interval = parseTerm();

        return new f.b.a.b_2().b(interval);
    }
}
