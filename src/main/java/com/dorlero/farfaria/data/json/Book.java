/*
 * Maps a story's JSON summary to the StoryInfo view the app uses: id, title, level, cover and
 * thumbnail locations, newness, and Lexile and word-count labels. Most values come from the nested
 * Metadata and ReadingLevel objects; getTitle, getLevel and the label getters check for missing
 * metadata and fall back to null or '?'. The published date string is parsed on first request and
 * kept in a transient field. Equality and hashing use only the id, so two Book objects with the
 * same id count as the same story.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.support.DateUtils;
import com.dorlero.farfaria.support.ImageSelectionHelper;
import com.dorlero.farfaria.support.LevelBands;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.Locale;

public class Book implements StoryInfo {
    /**
     * Age bands keyed by the age-group strings in the metadata; getLabel turns each into a short
     * analytics label.
     */
    public enum LevelBand implements AnalyticsTracker.Labeled {
        LEVEL_P,
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4;

        private static HashMap<String, LevelBand> sReadingLevelMap = new HashMap<String, LevelBand>();
        static {
            sReadingLevelMap.put("2-4", LEVEL_P);
            sReadingLevelMap.put("4-5", LEVEL_1);
            sReadingLevelMap.put("5-6", LEVEL_2);
            sReadingLevelMap.put("6-7", LEVEL_3);
            sReadingLevelMap.put("7-9", LEVEL_4);
        }

        /**
         * Returns null for any key not in the map, such as an age range other than the five
         * listed.
         */
        static public LevelBand fromBandKey(String s) {
            return sReadingLevelMap.get(s);
        }

        @Override
        public String getLabel() {
            String rawStringValue = toString();
            // Takes the last character of the constant name and lowercases it: LEVEL_P gives "p",
            // LEVEL_3 gives "3".
            return rawStringValue.substring(rawStringValue.length() - 1).toLowerCase(Locale.US);
        }
    }

    String          _id;
    String          cover_art_filename;
    boolean         spotlight_approved;
    boolean         published;
    private String published_at;
    Metadata        metadatum;

    /**
     * Transient keeps the parsed date out of serialisation; getPublishedDate fills it lazily.
     */
    private transient DateTime cachedPublishedDate;

    /**
     * The cover path is the cover base URI, then the book id, then the file name as adjusted by
     * ImageSelectionHelper.resourcePath.
     */
    public MediaFile getCoverUri() {
        return MediaFile.fromUri(MediaFile.COVER_IMAGE_BASE_URI.buildUpon()
                .appendPath(_id)
                .appendPath(ImageSelectionHelper.resourcePath(cover_art_filename))
                .build());
    }

    @Override
    public MediaFile getThumbnailUri() {
        // The thumbnail uses the raw cover file name with a "thumb_" prefix, without the
        // resourcePath adjustment the full cover gets.
        return MediaFile.fromUri(MediaFile.COVER_IMAGE_BASE_URI.buildUpon()
                .appendPath(_id)
                .appendPath("thumb_" + cover_art_filename)
                .build());
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getTitle() {
        return metadatum != null ? metadatum.title : null;
    }

    @Override
    public char getLevel() {
        // Falls back to '?' when any step from metadata down to the A-Z level is missing;
        // otherwise LevelBands maps the level string to a single key character.
        return metadatum != null
                && metadatum.reading_level != null
                && metadatum.reading_level.az_level != null
                ? LevelBands.levelKeyOf(metadatum.reading_level.az_level) : '?';
    }

    @Override
    public boolean isNew() {
        // Stories published after this moment, one session length before now, count as new.
        DateTime now = new DateTime().minus(FarFariaApplication.sessionDuration);
        // A missing or unparsable published date counts as new.
        return getPublishedDate() == null || getPublishedDate().isAfter(now);
    }

    @Deprecated
    public LevelBand getAgeLevel() {
        // Only the first age group decides the band; an empty or missing array, or an unmapped
        // key, gives null.
        return metadatum.age_groups != null && metadatum.age_groups.length >= 1
                ? LevelBand.fromBandKey(metadatum.age_groups[0]) : null;
    }

    public String getLexileLabel() {
        if(   metadatum == null
                || metadatum.reading_level == null) {
            return "?";
        }

        // The measure is written only when positive, then the code is appended when present:
        // measure 650 and code "AD" give "650AD"; a zero measure and no code give an empty string,
        // not "?".
        String lexileLabel = metadatum.reading_level.lexile_measure > 0
                ? Integer.toString(metadatum.reading_level.lexile_measure)
                : "";
        lexileLabel += metadatum.reading_level.lexile_code != null
                ? metadatum.reading_level.lexile_code
                : "";

        return lexileLabel;
    }

    public String getWordCountLabel() {
        if(   metadatum == null) {
            return "?";
        }

        // The manual count wins when positive; otherwise the automatic count is shown, clamped so
        // a negative value reads as "0".
        return metadatum.word_count_manual > 0
                ? Integer.toString(metadatum.word_count_manual)
                : Integer.toString(Math.max(metadatum.word_count_auto, 0));
    }

    public DateTime getPublishedDate() {
        // Parses once per object; if parseDate returns null the field stays null and parsing is
        // tried again on the next call.
        if(    cachedPublishedDate == null
                && published_at != null )
            cachedPublishedDate = DateUtils.parseDate(published_at);

        return cachedPublishedDate;
    }

    public boolean isPublished() {
        return published;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Book))
            return false;

        Book story = (Book) o;
        // Only ids are compared, so the id must be non-null here; this matches hashCode, which
        // also uses only the id.
        if (!_id.equals(story._id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return _id.hashCode();
    }
}
