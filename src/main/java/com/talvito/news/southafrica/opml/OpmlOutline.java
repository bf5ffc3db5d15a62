/*
 * Mutable data node with two strings and a list of child nodes of its own type, so instances nest
 * into a tree.
 */
package com.talvito.news.southafrica.opml;

import java.util.ArrayList;

public class OpmlOutline {
    public String text;
    public String xmlUrl;
    /**
     * Not initialized here, so it stays null until assigned.
     */
    public ArrayList<OpmlOutline> outlines;
}
