/*
 * A small StoryInfo snapshot holding id, title, level and thumbnail path, built from any StoryInfo
 * by copying those four values.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.StoryInfo;

public class StoryPreview implements StoryInfo {
    // For Gson
    String id;
    String title;
    String thumb;
    char   faz_level;

    public static StoryPreview fromItem(StoryInfo item) {
        StoryPreview result = new StoryPreview();
        result.copyFrom(item);
        return result;
    }

    public void copyFrom(StoryInfo item) {
        // Keeps only the thumbnail's path, which getThumbnailUri turns back into a MediaFile
        // through fromPath.
        setFields(item.getId(), item.getTitle(), item.getLevel(), item.getThumbnailUri().getPath());
    }

    @Override
    public MediaFile getThumbnailUri() {
        return MediaFile.fromPath(thumb);
    }


    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isNew() {
        // A preview never counts as new.
        return false;
    }

    private void setFields(String id, String title, char faz_level, String thumb) {
        this.id = id;
        this.title = title;
        this.faz_level = faz_level;
        this.thumb = thumb;
    }

    @Override
    public char getLevel() {
        // A char field left at its default 0 reads as '?', the same unknown marker Book uses.
        return faz_level == 0 ? '?' : faz_level;
    }

    @Override
    public String getId() {
        return id;
    }
}
