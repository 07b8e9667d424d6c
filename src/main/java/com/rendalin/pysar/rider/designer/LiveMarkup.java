package com.rendalin.pysar.rider.designer;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** The in-memory markup the live preview works from: its well-formedness and the overlays sent to the host. */
final class LiveMarkup {

    private LiveMarkup() {
    }

    /** Null for well-formed XML, else the parser's message with its line and column. */
    static String parseError(String xamlText) {
        try {
            // Well-formedness only: namespace bindings are the host's to check. DefaultHandler throws
            // on fatal errors without printing them.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xamlText)), new DefaultHandler());
            return null;
        } catch (SAXParseException exception) {
            // Appends the position as "(line L, column C)", the form the editor's error banner
            // carries.
            return exception.getMessage() + " (line " + exception.getLineNumber()
                    + ", column " + exception.getColumnNumber() + ")";
        } catch (SAXException | ParserConfigurationException | IOException exception) {
            return exception.getMessage();
        }
    }

    /** The open markup texts other than the current file's, keyed by path, in their order. */
    static Map<String, String> collectOverlays(String currentPath, Map<String, String> openMarkup) {
        // A LinkedHashMap keeps openMarkup's iteration order for the host.
        var overlays = new LinkedHashMap<String, String>();
        openMarkup.forEach((path, text) -> {
            // The current file goes to the host as the markup itself, so it is left out here; a
            // null currentPath leaves nothing out.
            if (!path.equals(currentPath)) {
                overlays.put(path, text);
            }
        });
        return overlays;
    }
}
