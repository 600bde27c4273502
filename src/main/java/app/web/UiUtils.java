/*
 * Static helpers for the UI. They install a browser unload handler, build a link to a client's
 * detail view, and render the gap between two times as short text such as "2d 3h".
 */
package app.web;

import com.google.common.io.BaseEncoding;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Link;
import com.vaadin.ui.UI;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

/**
 * A util class for UI functionality
 */
public class UiUtils {

    public static void addBeforeUnloadScript(UI ui, String script){

        // This replaces any existing window.onbeforeunload handler. The new handler calls
        // aboutToClose(), which must already be defined in the page, and then runs the given
        // script.
        ui.getPage().getJavaScript().execute("window.onbeforeunload = function (e) { " +
                "var e = e || window.event; " +
                "aboutToClose(); " +
                script + "};");

    }

    /**
     * Creates the detail link for a client
     * @param id the id
     * @param maxLength the maximum length of the caption
     * @return the vaadin link
     */
    public static Link createDetailLink(String id, int maxLength){

        // URL-safe Base64 keeps characters such as "/" in the id from splitting the fragment,
        // since the text after "ClientDetail/" is read as view parameters.
        String base64Link = BaseEncoding.base64Url().encode(id.getBytes(StandardCharsets.UTF_8));
        Link detailLink = new Link();
        // The caption is cut to maxLength with an ellipsis, and the full id stays in the
        // description tooltip; StringUtils.abbreviate throws if maxLength is below 4.
        detailLink.setCaption(StringUtils.abbreviate(id, maxLength));
        detailLink.setResource(new ExternalResource("#!ClientDetail/" + base64Link));
        detailLink.setStyleName("hmq-table-link-button");
        detailLink.setDescription(id);

        return detailLink;
    }

    /**
     * The current time is passed first, but order does not matter, because the difference is taken
     * as an absolute value.
     */
    public static String formatTimeAgo(LocalDateTime timeAgo){

        return formatTimeDifference(org.joda.time.LocalDateTime.now(), timeAgo);
    }

    /**
     * Only the largest nonzero unit is shown, with the next smaller unit beside it for days, hours
     * and minutes; a month counts as 30 days and a year as 365.
     */
    public static String formatTimeDifference(final LocalDateTime then, final LocalDateTime now) {
        long diff = 0;
        if(then.isBefore(now)){
            diff = now.toDateTime().getMillis() - then.toDateTime().getMillis();
        } else {
            diff = then.toDateTime().getMillis() - now.toDateTime().getMillis();
        }

        final long seconds = diff / 1000 % 60;
        final long minutes = diff / (60 * 1000) % 60;
        final long hours = diff / (60 * 60 * 1000) % 24;
        final long days = diff / (24 * 60 * 60 * 1000);
        final long months = (diff / (24 * 60 * 60 * 1000) / 30);
        final long years = (diff / (24 * 60 * 60 * 1000) / 365);

        // For example, 400 days gives "1 years", 45 days gives "1 months", 2 days 3 hours gives
        // "2d 3h" and 90 seconds gives "1m 30s".
        if(years > 0){
            return years+" years";
        } else if(months > 0){
            return months+" months";
        }else if(days > 0){
            return days + "d " + hours+"h";
        } else if(hours > 0){
            return hours + "h " + minutes+"m";
        } else if(minutes>0){
            return minutes+"m "+seconds+"s";
        } else if(seconds==0){
            return "1s";
        } else {
            return seconds+"s";
        }
    }
}
