/*
 * Builds the cover-page credits for a Story and supplies its cover art, cover voice-over and
 * reading level. The byline text is assembled once from the story's people and source metadata and
 * cached in mBylineText. The getters read the story's package-level fields directly each time, so
 * they reflect the Story as it is when called.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.VoiceOverItem;

/**
 * The front "cover page" for a story.
 *
 */
public class StoryByline extends VoiceOverItem {
    private Story mStory;
    private String mBylineText;

    StoryByline(Story story) {
        mStory = story;
    }

    private String buildByline() {
        boolean hasSourceTitle, hasSourceAuthor;
        StringBuilder builder = new StringBuilder();
        Person author = null;
        Person illustrator = null;
        Person other = null;

        // When several people share a role only the last one in the array is kept.
        if (mStory.people != null) {
            for (Person p : mStory.people) {
                if (p.getRole() == Person.Role.AUTHOR)
                    author = p;
                else if (p.getRole() == Person.Role.ILLUSTRATOR)
                    illustrator = p;
                else
                    other = p;
            }
        }

        // A source title counts only if non-empty and different from the story title, ignoring
        // case.
        hasSourceTitle = (getSourceTitle() != null && getSourceTitle().length() > 0 && !(getSourceTitle().equalsIgnoreCase(getTitle())));
        hasSourceAuthor = (getSourceAuthorName() != null && getSourceAuthorName().length() > 0);

        // Write the Retelling Of line
        if ( isSourceCollection() ) {
            builder.append("From ").append(getSourceTitle()).append("\n");
        } else if ((hasSourceTitle) && (hasSourceAuthor)) {
            builder.append("A Retelling of ").append(getSourceTitle())
                    .append(" by ").append(getSourceAuthorName()).append("\n");
        } else if (hasSourceTitle) {
            builder.append("A Retelling of ").append(getSourceTitle()).append("\n");
        } else if (hasSourceAuthor) {
            builder.append("Written by ").append(getSourceAuthorName()).append("\n");
        }

        // The author is "Retold by" for collections, for stories whose source title equals the
        // title ignoring case, or when there is a source author but no distinct source title;
        // otherwise "Written by". A title and source title both "Cinderella" with an author gives
        // a "Retold by" line.
        if (    isSourceCollection() ||
                (   getSourceTitle() != null && getSourceTitle().equalsIgnoreCase(getTitle()))
                || (hasSourceAuthor && !hasSourceTitle)) {
            if (author != null)
                builder.append("Retold by ").append(author.getName()).append("\n");
        } else {
            if (author != null)
                builder.append("Written by ").append(author.getName()).append("\n");
        }

        if (illustrator != null)
            builder.append("Illustrated by ").append(illustrator.getName()).append("\n");
        // Any other role prints its raw type and then the name, with no trailing newline.
        if (other != null)
            builder.append(other.getType()).append(" ").append(other.getName());
        return builder.toString();
    }

    @Override
    public MediaFile getVoiceOverUri() {
        return MediaFile.fromUri(MediaFile.COVER_AUDIO_BASE_URI.buildUpon()
                .appendPath(mStory._id)
                .appendPath(mStory.cover_voice_over_filename)
                .build());
    }

    @Override
    public boolean hasVoiceOver() {
        return mStory.cover_voice_over_filename != null;
    }

    public MediaFile getCoverArtUri() {
        return mStory.getCoverUri();
    }

    public String getByline() {
        // Built on first request and reused, so later changes to the story's people or metadata
        // are not reflected.
        if( mBylineText == null )
            mBylineText = buildByline();
        return mBylineText;
    }

    public char getReadingLevel() {
        return mStory.getLevel();
    }

    public String getSourceAuthorName() {
        return mStory.metadatum.source_author.name;
    }

    public String getSourceTitle() {
        return mStory.metadatum.source_title;
    }

    public String getTitle() {
        return mStory.metadatum.title;
    }

    public boolean isSourceCollection() {
        return mStory.metadatum.source_is_collection;
    }
}
