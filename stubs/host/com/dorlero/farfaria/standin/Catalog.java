// Stand-in for the app's API and media server: the content side (stories, sections, promo codes, media files),
// read from stubs/data. Used by ApiServer, which tests and the start command run.
package com.dorlero.farfaria.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalog {
    /** The resolution prefix the app puts before cover and page image names, e.g. "xhdpi_7inch_". */
    private static final Pattern VARIANT = Pattern.compile("(mdpi|xhdpi)_(iphone|7inch|ipad)_(.+)");
    private static final String[] VARIANTS = {"mdpi_iphone", "mdpi_7inch", "mdpi_ipad", "xhdpi_iphone", "xhdpi_7inch", "xhdpi_ipad"};

    final Path media;
    final Map<String, JsonObject> stories = new LinkedHashMap<>();
    final Map<String, JsonObject> books = new HashMap<>();        // story without its pages, as lists carry it
    final Map<String, JsonObject> pages = new HashMap<>();
    final Map<String, String> pageStory = new HashMap<>();
    final Map<String, String> landLogo = new HashMap<>();         // land name -> logo (also its placeholder image)
    final JsonArray sections;
    final Map<String, JsonObject> promoCodes = new LinkedHashMap<>(); // upper-case code -> {code, term, redeemed_at}
    final JsonArray users;
    private final Set<String> sectionImages = new HashSet<>();

    Catalog(Path dir) throws IOException {
        media = dir.resolve("media");
        for (JsonElement e : read(dir, "lands.json").getAsJsonArray()) {
            JsonObject land = e.getAsJsonObject();
            landLogo.put(land.get("name").getAsString(), land.get("logo").getAsString());
        }
        for (JsonElement e : read(dir, "stories.json").getAsJsonArray()) {
            JsonObject story = e.getAsJsonObject();
            String id = story.get("_id").getAsString();
            stories.put(id, story);
            JsonObject book = story.deepCopy();
            book.remove("pages");
            books.put(id, book);
            for (JsonElement p : story.getAsJsonArray("pages")) {
                pages.put(p.getAsJsonObject().get("_id").getAsString(), p.getAsJsonObject());
                pageStory.put(p.getAsJsonObject().get("_id").getAsString(), id);
            }
        }
        sections = read(dir, "sections.json").getAsJsonArray();
        for (JsonElement s : sections) {
            if (s.getAsJsonObject().has("items")) {
                for (JsonElement item : s.getAsJsonObject().getAsJsonArray("items")) {
                    if (item.getAsJsonObject().has("image"))
                        sectionImages.add(item.getAsJsonObject().get("image").getAsString());
                }
            }
        }
        for (JsonElement e : read(dir, "promo_codes.json").getAsJsonArray())
            promoCodes.put(e.getAsJsonObject().get("code").getAsString().toUpperCase(Locale.ROOT), e.getAsJsonObject());
        users = read(dir, "users.json").getAsJsonArray();
    }

    private static JsonElement read(Path dir, String name) throws IOException {
        try (Reader r = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Instant publishedAt(JsonObject story) {
        String at = str(story, "published_at");
        return at == null ? null : Instant.parse(at);
    }

    static boolean isPublished(JsonObject story) {
        return story.has("published") && story.get("published").getAsBoolean();
    }

    private static String title(JsonObject story) {
        return str(story.getAsJsonObject("metadatum"), "title");
    }

    private static final Comparator<JsonObject> BY_TITLE =
            Comparator.comparing(s -> title(s).toLowerCase(Locale.ROOT));
    private static final Comparator<JsonObject> NEWEST_FIRST =
            Comparator.comparing(Catalog::publishedAt, Comparator.nullsLast(Comparator.reverseOrder()));
    private static final Comparator<JsonObject> MOST_READ =
            Comparator.comparingInt((JsonObject s) -> s.get("read_count").getAsInt()).reversed();

    /** Stories of a land or matching a text, in the asked order (""/unknown: title A-Z). */
    List<JsonObject> find(String theme, String query, String orderBy, boolean publishedOnly) {
        List<JsonObject> result = new ArrayList<>();
        String q = query == null ? null : query.trim().toLowerCase(Locale.ROOT);
        for (JsonObject s : stories.values()) {
            if (publishedOnly && !isPublished(s)) continue;
            if (theme != null && !theme.equalsIgnoreCase(str(s, "land"))) continue;
            if (q != null && !matches(s, q)) continue;
            result.add(s);
        }
        Comparator<JsonObject> order = BY_TITLE;
        if ("published_at".equals(orderBy)) order = NEWEST_FIRST.thenComparing(BY_TITLE);
        else if ("az_level".equals(orderBy)) order = Comparator.comparing(Catalog::azLevel).thenComparing(BY_TITLE);
        else if ("read_count".equals(orderBy)) order = MOST_READ.thenComparing(BY_TITLE);
        result.sort(order);
        return result;
    }

    private static String azLevel(JsonObject s) {
        return str(s.getAsJsonObject("metadatum").getAsJsonObject("reading_level"), "az_level");
    }

    private static boolean matches(JsonObject s, String q) {
        JsonObject md = s.getAsJsonObject("metadatum");
        List<String> texts = new ArrayList<>();
        texts.add(str(md, "title"));
        texts.add(str(md, "source_title"));
        if (md.has("source_author")) texts.add(str(md.getAsJsonObject("source_author"), "name"));
        for (JsonElement p : s.getAsJsonArray("people")) texts.add(str(p.getAsJsonObject(), "name"));
        for (String t : texts) {
            if (t != null && t.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    /** Other stories for the end page: the same land first, then the most read. */
    List<JsonObject> recommend(JsonObject story, boolean publishedOnly) {
        String land = str(story, "land");
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject s : stories.values()) {
            if (s != story && (!publishedOnly || isPublished(s))) result.add(s);
        }
        result.sort(Comparator.comparing((JsonObject s) -> !land.equals(str(s, "land"))).thenComparing(MOST_READ));
        return result;
    }

    /**
     * The home sections for a day: sections and items limited to some months show only then, story rows hold the
     * stories out by that day (when a day was asked for, also stories scheduled but not yet flagged published).
     */
    JsonArray sectionsFor(LocalDate day, boolean dayAsked, String base) {
        Instant endOfDay = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject s : stories.values()) {
            Instant at = publishedAt(s);
            if ((isPublished(s) || dayAsked) && at != null && at.isBefore(endOfDay)) visible.add(s);
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : sections) {
            JsonObject def = e.getAsJsonObject();
            if (!inMonth(def, day)) continue;
            JsonObject section = new JsonObject();
            section.addProperty("kind", str(def, "kind"));
            section.addProperty("name", str(def, "name"));
            if ("placeholder".equals(str(def, "kind"))) {
                section.addProperty("placeholder_id", str(def, "placeholder_id"));
                result.add(section);
                continue;
            }
            JsonArray items = new JsonArray();
            List<JsonObject> row = new ArrayList<>();
            if (def.has("newest")) {
                row.addAll(visible);
                row.sort(NEWEST_FIRST);
                row = row.subList(0, Math.min(row.size(), def.get("newest").getAsInt()));
            } else if (def.has("most_read")) {
                for (JsonObject s : visible) if (isPublished(s)) row.add(s);
                row.sort(MOST_READ);
                row = row.subList(0, Math.min(row.size(), def.get("most_read").getAsInt()));
            } else if (def.has("stories")) {
                for (JsonElement id : def.getAsJsonArray("stories")) {
                    JsonObject s = stories.get(id.getAsString());
                    if (visible.contains(s)) row.add(s);
                }
            }
            for (JsonObject s : row) {
                JsonObject item = new JsonObject();
                item.add("story", books.get(str(s, "_id")));
                items.add(item);
            }
            if (def.has("items")) {
                for (JsonElement i : def.getAsJsonArray("items")) {
                    JsonObject src = i.getAsJsonObject();
                    if (!inMonth(src, day)) continue;
                    JsonObject item = new JsonObject();
                    if (src.has("image")) item.add("image", imageSet(base, str(src, "image")));
                    if (src.has("story")) {
                        JsonObject s = stories.get(str(src, "story"));
                        if (!visible.contains(s)) continue;
                        item.add("story", books.get(str(s, "_id")));
                    }
                    if (src.has("url")) item.addProperty("url", str(src, "url").replace("{base}", base));
                    if (src.has("caption")) item.addProperty("caption", str(src, "caption"));
                    items.add(item);
                }
            }
            if (items.size() == 0) continue;
            section.add("section_items", items);
            result.add(section);
        }
        return result;
    }

    private static boolean inMonth(JsonObject def, LocalDate day) {
        if (!def.has("months")) return true;
        for (JsonElement m : def.getAsJsonArray("months")) {
            if (m.getAsInt() == day.getMonthValue()) return true;
        }
        return false;
    }

    private static JsonObject imageSet(String base, String file) {
        JsonObject set = new JsonObject();
        for (String v : VARIANTS) set.addProperty(v, base + "media/sections/" + v + "_" + file);
        return set;
    }

    /**
     * The file to send for a media path (the segments after "media/"), or null when the data names no such file.
     */
    Path mediaFile(List<String> seg) {
        if (seg.size() == 2 && seg.get(0).equals("sections")) {
            Matcher m = VARIANT.matcher(seg.get(1));
            return m.matches() && sectionImages.contains(m.group(3)) ? media.resolve(m.group(3)) : null;
        }
        if (seg.size() != 3) return null;
        String kind = seg.get(0), name = seg.get(2);
        JsonObject story, page = null;
        if (kind.equals("covers") || kind.equals("cover_audio")) {
            story = stories.get(seg.get(1));
        } else if (kind.equals("pages") || kind.equals("page_audio")) {
            page = pages.get(seg.get(1));
            story = page == null ? null : stories.get(pageStory.get(seg.get(1)));
        } else {
            return null;
        }
        if (story == null) return null;
        Path image = media.resolve(landLogo.get(str(story, "land")) + ".png");
        Path audio = media.resolve("silence.mp3");
        Matcher m = VARIANT.matcher(name);
        switch (kind) {
            case "covers":
                String cover = str(story, "cover_art_filename");
                return name.equals("thumb_" + cover) || (m.matches() && m.group(3).equals(cover)) ? image : null;
            case "cover_audio":
                return name.equals(str(story, "cover_voice_over_filename")) ? audio : null;
            case "pages":
                return m.matches() && m.group(3).equals(str(page, "background_image_filename")) ? image : null;
            default:
                return name.equals(str(page, "voice_over_filename")) ? audio : null;
        }
    }
}
