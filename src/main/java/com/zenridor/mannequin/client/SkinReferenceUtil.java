/*
 * Parses and builds skin reference strings made of a prefix and a value: url:, file: and data:
 * pick a source, and anything else, whether it has user: or no prefix, counts as a player name.
 * Every entry point first passes input through normalize, so null becomes "" and surrounding
 * spaces never affect prefix matching. The display helpers combine getType and getValue to turn a
 * reference into a shortened or a full label.
 */
package com.zenridor.mannequin.client;

import java.net.URI;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SkinReferenceUtil {
    public static final String USER_PREFIX = "user:";
    public static final String URL_PREFIX = "url:";
    public static final String FILE_PREFIX = "file:";
    public static final String DATA_PREFIX = "data:";

    private SkinReferenceUtil() {
    }

    public enum SkinType {
        USER, URL, FILE, DATA
    }

    /**
     * The prefix checks are case-sensitive, so "URL:a.png" is classed as USER. A user: reference
     * also lands in the final USER fallback rather than in a check of its own.
     */
    public static SkinType getType(String reference) {
        String ref = normalize(reference);
        if (ref.startsWith(URL_PREFIX)) {
            return SkinType.URL;
        }
        if (ref.startsWith(FILE_PREFIX)) {
            return SkinType.FILE;
        }
        if (ref.startsWith(DATA_PREFIX)) {
            return SkinType.DATA;
        }
        return SkinType.USER;
    }

    /**
     * Strips at most one known prefix and trims what follows, so " url:  skins/a.png " yields
     * "skins/a.png". An unprefixed reference comes back whole, which matches getType's USER
     * fallback.
     */
    public static String getValue(String reference) {
        String ref = normalize(reference);
        if (ref.startsWith(USER_PREFIX)) {
            return ref.substring(USER_PREFIX.length()).trim();
        }
        if (ref.startsWith(URL_PREFIX)) {
            return ref.substring(URL_PREFIX.length()).trim();
        }
        if (ref.startsWith(FILE_PREFIX)) {
            return ref.substring(FILE_PREFIX.length()).trim();
        }
        if (ref.startsWith(DATA_PREFIX)) {
            return ref.substring(DATA_PREFIX.length()).trim();
        }
        return ref;
    }

    /**
     * Each encoder puts its prefix in front of the trimmed value. A null or blank input gives the
     * bare prefix, which getValue reads back as an empty value.
     */
    public static String encodeUser(String username) {
        return USER_PREFIX + normalize(username);
    }

    public static String encodeUrl(String url) {
        return URL_PREFIX + normalize(url);
    }

    public static String encodeFile(String filePath) {
        return FILE_PREFIX + normalize(filePath);
    }

    public static String encodeData(String base64Png) {
        return DATA_PREFIX + normalize(base64Png);
    }

    // Legacy/non-prefixed references are treated as user names.
    public static boolean isEncodedUser(String reference) {
        return getType(reference) == SkinType.USER;
    }

    /**
     * A bare prefix gives "" before the switch runs. URL labels are capped at 24 characters and
     * file labels at 22.
     */
    public static String toDisplayName(String reference) {
        String value = getValue(reference);
        if (value.isEmpty()) {
            return "";
        }

        return switch (getType(reference)) {
            case USER -> value;
            case URL -> shorten(urlFileName(value), 24);
            case FILE -> {
                try {
                    // Path.of can throw for strings that are not valid paths on this system, and
                    // getFileName is null for a root path. Both cases fall back to the raw value.
                    String fileName = Path.of(value).getFileName() != null
                            ? Path.of(value).getFileName().toString()
                            : value;
                    yield shorten(fileName, 22);
                } catch (Exception ignored) {
                    yield shorten(value, 22);
                }
            }
            case DATA -> "DATA: Embedded Skin";
        };
    }

    /**
     * Picks labels the same way as toDisplayName but skips shorten, so long URL and file names
     * come back in full.
     */
    public static String toFullDisplayName(String reference) {
        String value = getValue(reference);
        if (value.isEmpty()) {
            return "";
        }

        return switch (getType(reference)) {
            case USER -> value;
            case URL -> urlFileName(value);
            case FILE -> {
                try {
                    String fileName = Path.of(value).getFileName() != null
                            ? Path.of(value).getFileName().toString()
                            : value;
                    yield fileName;
                } catch (Exception ignored) {
                    yield value;
                }
            }
            case DATA -> "DATA: Embedded Skin";
        };
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * For a 30-character value and maxLen 24, this keeps the first 21 characters and appends
     * "...", giving exactly 24. Below 4 there is no room for the ellipsis, so it simply cuts.
     */
    private static String shorten(String value, int maxLen) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLen) {
            return value;
        }
        if (maxLen < 4) {
            return value.substring(0, maxLen);
        }
        return value.substring(0, maxLen - 3) + "...";
    }

    /**
     * Takes the last segment of the URI path, so a value whose path is /skins/alex.png and whose
     * query is ?v=2 gives alex.png. If URI.create throws, as for a value containing spaces, the
     * fallback cuts at the first '?' and keeps what follows the last '/'. A blank result, as for a
     * trailing slash, returns the whole value.
     */
    private static String urlFileName(String value) {
        try {
            URI uri = URI.create(value);
            String path = uri.getPath();
            if (path != null && !path.isBlank()) {
                Path fileName = Path.of(path).getFileName();
                if (fileName != null && !fileName.toString().isBlank()) {
                    return fileName.toString();
                }
            }
        } catch (Exception ignored) {
        }
        int query = value.indexOf('?');
        String withoutQuery = query >= 0 ? value.substring(0, query) : value;
        int slash = withoutQuery.lastIndexOf('/');
        String name = slash >= 0 ? withoutQuery.substring(slash + 1) : withoutQuery;
        return name.isBlank() ? value : name;
    }
}
