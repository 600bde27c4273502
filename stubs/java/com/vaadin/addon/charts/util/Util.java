// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.util;

import java.util.Date;

/** Chart timestamps are plain epoch milliseconds. */
public class Util {

    public static long toHighchartsTS(Date date) {
        return date.getTime();
    }

    public static Date toServerDate(double timestamp) {
        return new Date((long) timestamp);
    }
}
