/*
 * Walks the XML events once, keeping a stack of the outline lists that are still open, with the
 * document's own list at the bottom.
 */
package com.talvito.news.southafrica.opml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Reads an OPML file into an OpmlDocument; nested outline elements become the outlines of their
 * parent.
 */
public class OpmlParser {
    public static OpmlDocument parse(InputStream in) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        final OpmlDocument document = new OpmlDocument();
        document.outlines = new ArrayList<>();
        final ArrayDeque<ArrayList<OpmlOutline>> openLists = new ArrayDeque<>();
        openLists.push(document.outlines);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Any title element, wherever it sits, sets the document title, and a later one
            // replaces an earlier one.
            if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                document.title = parser.nextText();
            } else if (event == XmlPullParser.START_TAG && "outline".equals(parser.getName())) {
                final OpmlOutline outline = new OpmlOutline();
                outline.text = parser.getAttributeValue(null, "text");
                outline.xmlUrl = parser.getAttributeValue(null, "xmlUrl");
                outline.outlines = new ArrayList<>();
                // The new outline joins the innermost open list, then its own list becomes the
                // target for nested outlines until its end tag.
                openLists.peek().add(outline);
                openLists.push(outline.outlines);
            } else if (event == XmlPullParser.END_TAG && "outline".equals(parser.getName())) {
                // The pull parser reports an empty outline element as a start tag and an end tag,
                // so each push gets its pop.
                openLists.pop();
            }
        }
        return document;
    }
}
