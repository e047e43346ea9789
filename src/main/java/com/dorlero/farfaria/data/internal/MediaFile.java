package com.dorlero.farfaria.data.internal;

import android.net.Uri;

import com.dorlero.farfaria.request.ApiRequest;
import com.dorlero.farfaria.support.Hashing;

import java.util.Objects;

/**
 * A media file (image or audio) on the media server. Its key is the SHA-1 of the path, so a
 * cached or bundled copy keeps its name whatever host serves it.
 */
public class MediaFile {
    public static final Uri COVER_IMAGE_BASE_URI = ApiRequest.BASE_URI.buildUpon().appendEncodedPath("media/covers").build();
    public static final Uri COVER_AUDIO_BASE_URI = ApiRequest.BASE_URI.buildUpon().appendEncodedPath("media/cover_audio").build();
    public static final Uri PAGE_IMAGE_BASE_URI = ApiRequest.BASE_URI.buildUpon().appendEncodedPath("media/pages").build();
    public static final Uri PAGE_AUDIO_BASE_URI = ApiRequest.BASE_URI.buildUpon().appendEncodedPath("media/page_audio").build();

    private final Uri uri;

    private MediaFile(Uri uri) {
        this.uri = uri;
    }

    public static MediaFile fromUri(Uri uri) {
        return new MediaFile(uri);
    }

    /**
     * Rebuilds the URL from a path alone: all media share the host of the API base.
     */
    public static MediaFile fromPath(String path) {
        return new MediaFile(ApiRequest.BASE_URI.buildUpon().path(path).build());
    }

    public String getUrl() {
        return uri.toString();
    }

    public String getPath() {
        return uri.getPath();
    }

    public String getKey() {
        return Hashing.hash(String.valueOf(getPath()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaFile && Objects.equals(getPath(), ((MediaFile) o).getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getPath());
    }
}
