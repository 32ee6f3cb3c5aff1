package com.belleria.sportmanager.datamanager.gpxconverter.dataparser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the parsers for one wpt or trk subtree. It remembers the innermost open tag so setText
 * knows which element the text belongs to; closing a tag forgets it, so whitespace between
 * elements is not taken for the value of the element before it.
 */
public abstract class GPXBaseParser {

    private String m_StartTagName = "";

    public void setStartTag(XmlPullParser parser) {
        m_StartTagName = parser.getName();
    }

    public void setEndTag(XmlPullParser parser) {
        m_StartTagName = "";
    }

    public void setText(XmlPullParser parser) {
    }

    public String getStartTagName() {
        return m_StartTagName;
    }
}
