package com.rendalin.pysar.rider.designer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * What one render of the preview host returns: the page as tiles, the page geometry in points, and
 * the errors the host reported.
 */
record PreviewResult(
        List<PreviewTile> tiles,
        int pageIndex,
        int pageCount,
        double pageWidthPt,
        double pageHeightPt,
        double scale,
        List<PreviewError> errors) {

    /** A PNG file and the rectangle it covers on the page, in points. */
    record PreviewTile(String path, double left, double top, double right, double bottom) {
    }

    /** A host or parse error; {@code line} is null when the error has no source position. */
    record PreviewError(String message, Integer line) {
    }

    private static final Gson GSON = new Gson();

    /** Compared by identity, so a real empty result is never mistaken for a dropped request. */
    private static final PreviewResult CANCELLED = new PreviewResult(List.of(), 0, 0, 0, 0, 0, List.of());

    PreviewResult {
        // Gson leaves absent lists null; empty lists keep callers free of null checks.
        tiles = tiles == null ? List.of() : tiles;
        errors = errors == null ? List.of() : errors;
    }

    /** The result of a request the host dropped because a newer one replaced it. */
    static PreviewResult cancelled() {
        return CANCELLED;
    }

    boolean isCancelled() {
        // A record's equals compares fields and would match any empty result with zero geometry;
        // only == singles out CANCELLED.
        return this == CANCELLED;
    }

    boolean hasErrors() {
        return !errors.isEmpty();
    }

    static PreviewResult failed(String message) {
        // Zero pages and no tiles; the single error carries the message.
        return new PreviewResult(List.of(), 0, 0, 0, 0, 0, List.of(new PreviewError(message, null)));
    }

    /**
     * Reads a result object; an object with neither tiles nor errors, or any text that is not a
     * JSON object, is reported as unreadable host output with that text.
     */
    static PreviewResult parse(String json) {
        try {
            // A null input skips the parser and falls through to the unreadable-output result,
            // which then ends in "null".
            var element = json == null ? null : JsonParser.parseString(json);
            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // For example "{}" is reported as unreadable, while {"errors":[]} parses to a
                // result with no tiles and no errors.
                if (object.has("tiles") || object.has("errors")) {
                    return GSON.fromJson(object, PreviewResult.class);
                }
            }
        } catch (JsonParseException | IllegalStateException | NumberFormatException ignored) {
            // Falls through to the unreadable-output result below.
        }
        return failed("The preview host's output could not be read: " + json);
    }
}
