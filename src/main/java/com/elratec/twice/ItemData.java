/*
 * Parses a stream statistics page into seven fields, six integers and a title, and falls back to
 * one shared empty instance on any malformed input.
 */
package com.elratec.twice;

import android.text.Html;

/** Shoutcast statistics of a live stream, as its /7.html page gives them. */
final class ItemData {

    /**
     * All zeros and an empty title; returned for every failed parse, so callers can test identity
     * with empty().
     */
    private static final ItemData EMPTY = new ItemData(new String[] {"0", "0", "0", "0", "0", "0", ""});

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private ItemData(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /** The one shared instance meaning "no stream data" (the screens compare by identity). */
    static ItemData empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a page body "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" wrapped in HTML (the title may hold commas);
     * anything else gives empty().
     */
    @SuppressWarnings("deprecation")
    static ItemData parse(String html) {
        // Tags and entities are stripped first; the limit of 7 keeps commas in the title, e.g.
        // 5,1,9,100,7,128,A, B gives the title A, B.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // A non-number in any of the first six fields throws NumberFormatException, which is
            // caught below.
            return new ItemData(fields);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
