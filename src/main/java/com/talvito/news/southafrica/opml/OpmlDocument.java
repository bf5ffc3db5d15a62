/*
 * Plain mutable holder pairing a title with a list of outlines, without logic.
 */
package com.talvito.news.southafrica.opml;

import java.util.ArrayList;

public class OpmlDocument {
    public String title;
    /**
     * Starts null, so callers must assign a list before adding to it.
     */
    public ArrayList<OpmlOutline> outlines;
}
