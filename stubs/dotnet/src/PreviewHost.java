// Stand-in for the Pysar preview host (`dotnet pysar-preview serve`), a renderer that is not rebuilt here:
// it draws each page of the markup plainly, as the text of its elements, so the plug-in has a page to show.
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Prints {@code {"ready":true}}, then answers each render line on stdin with one line, in order;
 * a cancel line for the render in progress turns its answer into {@code {"id":…,"cancelled":true}}.
 */
public final class PreviewHost {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final double DEFAULT_WIDTH = 595;
    private static final double DEFAULT_HEIGHT = 842;
    private static final double LINE_HEIGHT = 16;

    private static volatile String rendering;
    private static volatile boolean cancelled;

    private PreviewHost() {
    }

    record Tile(String path, double left, double top, double right, double bottom) {
    }

    record HostError(String message, Integer line) {
    }

    record Result(List<Tile> tiles, int pageIndex, int pageCount, double pageWidthPt, double pageHeightPt,
                  double scale, List<HostError> errors) {
    }

    record Request(String id, String assembly, String xaml, String out, double scale, int page,
                   String xamlText, Map<String, String> overlays) {
    }

    public static void main(String[] arguments) throws IOException {
        answer(Map.of("ready", true));
        ExecutorService renderer = Executors.newSingleThreadExecutor();
        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            var message = GSON.fromJson(line, JsonObject.class);
            if (message == null) {
                continue;
            }
            if (message.has("cancel")) {
                // Ids not being rendered are ignored: their answers were given already.
                if (message.get("id").getAsString().equals(rendering)) {
                    cancelled = true;
                }
                continue;
            }
            var request = GSON.fromJson(message, Request.class);
            renderer.execute(() -> {
                rendering = request.id();
                cancelled = false;
                var result = render(request);
                answer(cancelled ? Map.of("id", request.id(), "cancelled", true) : Map.of("id", request.id(), "result", result));
                rendering = null;
            });
        }
        renderer.shutdown();
    }

    private static synchronized void answer(Object envelope) {
        System.out.println(GSON.toJson(envelope));
        System.out.flush();
    }

    private static Result render(Request request) {
        if (!new File(request.assembly()).isFile()) {
            return failed("The report assembly does not exist: " + request.assembly(), null);
        }
        Element root;
        try {
            String markup = request.xamlText() != null ? request.xamlText() : Files.readString(Path.of(request.xaml()));
            var factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            var builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            root = builder.parse(new InputSource(new StringReader(markup))).getDocumentElement();
        } catch (SAXParseException exception) {
            return failed(exception.getMessage(), exception.getLineNumber());
        } catch (Exception exception) {
            return failed(String.valueOf(exception.getMessage()), null);
        }

        var pages = children(root, "Page");
        if (pages.isEmpty()) {
            pages.add(root);
        }
        int pageIndex = Math.max(0, Math.min(request.page() - 1, pages.size() - 1));
        double width = dimension(root, "Width", DEFAULT_WIDTH);
        double height = dimension(root, "Height", DEFAULT_HEIGHT);
        try {
            var image = draw(pages.get(pageIndex), width, height, request.scale(), request.overlays());
            var file = new File(request.out(), "page-" + (pageIndex + 1) + "-" + request.id() + ".png");
            ImageIO.write(image, "png", file);
            return new Result(List.of(new Tile(file.getAbsolutePath(), 0, 0, width, height)), pageIndex, pages.size(),
                width, height, request.scale(), List.of());
        } catch (IOException | RuntimeException exception) {
            return failed("The page could not be drawn: " + exception.getMessage(), null);
        }
    }

    private static Result failed(String message, Integer line) {
        return new Result(List.of(), 0, 0, 0, 0, 0, List.of(new HostError(message, line)));
    }

    private static List<Element> children(Element parent, String localName) {
        var found = new ArrayList<Element>();
        for (var node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && localName.equals(element.getLocalName())) {
                found.add(element);
            }
        }
        return found;
    }

    private static double dimension(Element root, String attribute, double fallback) {
        try {
            return root.hasAttribute(attribute) ? Double.parseDouble(root.getAttribute(attribute)) : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /** White page, one line per element with text from the top, the overlay file names at the bottom. */
    private static BufferedImage draw(Element page, double width, double height, double scale, Map<String, String> overlays) {
        var image = new BufferedImage((int) Math.max(1, Math.round(width * scale)), (int) Math.max(1, Math.round(height * scale)),
            BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.scale(scale, scale);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        double y = 24;
        var elements = page.getElementsByTagName("*");
        for (int index = 0; index < elements.getLength(); index++) {
            var element = (Element) elements.item(index);
            String text = element.hasAttribute("Text") ? element.getAttribute("Text") : ownText(element);
            if (!text.isBlank()) {
                graphics.drawString(text.trim(), 24, (float) y);
                y += LINE_HEIGHT;
            }
        }
        if (overlays != null) {
            double overlayY = height - 12 - LINE_HEIGHT * (overlays.size() - 1);
            graphics.setColor(Color.GRAY);
            for (String path : overlays.keySet()) {
                graphics.drawString("Overlay: " + new File(path).getName(), 24, (float) overlayY);
                overlayY += LINE_HEIGHT;
            }
        }
        graphics.dispose();
        return image;
    }

    private static String ownText(Element element) {
        var text = new StringBuilder();
        for (var node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                text.append(node.getNodeValue());
            }
        }
        return text.toString();
    }
}
