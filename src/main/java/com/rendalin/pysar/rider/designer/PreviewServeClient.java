package com.rendalin.pysar.rider.designer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * Line framing for the persistent preview host: each outgoing line id-tags a render or cancel
 * request, and each incoming line is an envelope around a {@link PreviewResult}.
 */
final class PreviewServeClient {

    /** Line the host writes once it is ready to accept requests. */
    static final String READY_LINE = "{\"ready\":true}";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private PreviewServeClient() {
    }

    /**
     * Parses one host stdout envelope. A cancelled envelope becomes a cancelled result, a wrapped
     * {@code result} object is parsed on its own, and anything else is handed to
     * {@link PreviewResult#parse} as-is.
     */
    static PreviewResult parseEnvelope(String line) {
        try {
            var root = GSON.fromJson(line, JsonObject.class);
            // Gson returns null for an empty or whitespace-only line, so that input falls through
            // to the plain result parser.
            if (root == null) {
                return PreviewResult.parse(line);
            }

            var cancelled = root.get("cancelled");
            // Only a primitive true marks cancellation; "cancelled": false or a non-primitive
            // value falls on to the result checks.
            if (cancelled != null && cancelled.isJsonPrimitive() && cancelled.getAsBoolean()) {
                return PreviewResult.cancelled();
            }

            var result = root.get("result");
            if (result != null && result.isJsonObject()) {
                return PreviewResult.parse(result.toString());
            }

            return PreviewResult.parse(line);
        } catch (JsonSyntaxException | IllegalStateException ignored) {
            return PreviewResult.parse(line);
        }
    }

    static String renderLine(String id, String assembly, String xaml, String out, double scale, int page) {
        return renderLine(id, assembly, xaml, out, scale, page, null, null);
    }

    static String renderLine(
            String id,
            String assembly,
            String xaml,
            String out,
            double scale,
            int page,
            String xamlText,
            Map<String, String> overlays) {
        // An empty map is sent as null, and Gson drops null fields, so the line carries no
        // "overlays" key rather than an empty object.
        Map<String, String> serializedOverlays = overlays == null || overlays.isEmpty() ? null : overlays;
        return GSON.toJson(new RenderLine(id, assembly, xaml, out, scale, page, xamlText, serializedOverlays));
    }

    static String cancelLine(String id) {
        return GSON.toJson(new CancelLine(id, true));
    }

    private record RenderLine(
            String id,
            String assembly,
            String xaml,
            String out,
            double scale,
            int page,
            String xamlText,
            Map<String, String> overlays) {
    }

    private record CancelLine(String id, boolean cancel) {
    }
}
