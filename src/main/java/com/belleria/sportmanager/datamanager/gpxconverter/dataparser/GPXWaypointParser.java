/*
 * Gathers one GPX waypoint from pull-parser events. The wpt start tag supplies coordinates from
 * its lat and lon attributes. Text of the name, desc, src, link and type children fills the
 * matching fields. The src text also classifies the waypoint: it is turnByTurn when src equals a
 * fixed label, ignoring case, and smartSign otherwise. GpxXmlParser creates one instance per wpt
 * element and passes it to GPXData when the element closes; the getters then expose the collected
 * values.
 */
package com.belleria.sportmanager.datamanager.gpxconverter.dataparser;

import android.text.TextUtils;

import com.belleria.sportmanager.datamanager.datamodel.LatLong;

import org.xmlpull.v1.XmlPullParser;

public class GPXWaypointParser extends GPXBaseParser {

    private static final String TURN_BY_TURN_TYPE = "Belleria Turn by Turn";

    private LatLong m_LatLong;
    private String m_Name  = "";
    private String m_Desc  = "";
    private String m_Src   = "";
    private String m_Link  = "";
    private String m_Type  = "";

    /**
     * Starts as smartSign, so a waypoint with no src child is classified as smartSign.
     */
    private GpxWaypointSrcType m_GpxWaypointSrcType = GpxWaypointSrcType.smartSign;

    @Override
    public void setStartTag(XmlPullParser parser) {
        super.setStartTag(parser);
        if(getStartTagName().equalsIgnoreCase("wpt")){
            parserLatLong(parser);
        }
    }

    @Override
    public void setEndTag(XmlPullParser parser) {
        super.setEndTag(parser);
    }

    @Override
    public void setText(XmlPullParser parser) {
        super.setText(parser);

        if(getStartTagName().equalsIgnoreCase("name")) {
            m_Name = parser.getText();
        }else if(getStartTagName().equalsIgnoreCase("desc")) {
            m_Desc = parser.getText();
        }else if(getStartTagName().equalsIgnoreCase("src")) {
            m_Src = parser.getText();
            if(m_Src.equalsIgnoreCase(TURN_BY_TURN_TYPE)){
                m_GpxWaypointSrcType = GpxWaypointSrcType.turnByTurn;
            }else {
                m_GpxWaypointSrcType = GpxWaypointSrcType.smartSign;
            }
        }else if(getStartTagName().equalsIgnoreCase("link")) {
            m_Link = parser.getText();
        }else if(getStartTagName().equalsIgnoreCase("type")) {
            m_Type = parser.getText();
        }
    }

    private void parserLatLong(XmlPullParser parser){
        String latStr = parser.getAttributeValue(null, "lat");
        String lngStr = parser.getAttributeValue(null, "lon");
        // Double.parseDouble throws if either attribute is missing or not numeric. The exception
        // is unchecked, so it reaches GpxXmlParser, which reports the whole parse as parserFail.
        m_LatLong = new LatLong(Double.parseDouble(latStr),Double.parseDouble(lngStr));
    }

    public String getLatStr(){
        // Needs a wpt start tag to have set m_LatLong first; otherwise this dereferences null.
        return m_LatLong.getLatitude()+"";
    }

    public String getLngStr(){
        return m_LatLong.getLongitude()+"";
    }

    public LatLong getLatLng(){
        return m_LatLong;
    }

    public String getName(){
        return m_Name;
    }

    public String getDesc() {
        return m_Desc;
    }
    public GpxWaypointSrcType getWaypointType() {
        return m_GpxWaypointSrcType;
    }

    public String getType() {
        if(!TextUtils.isEmpty(m_Type)){

        }
        return m_Type;
    }

    public String getLink() {
        return m_Link;
    }

}
