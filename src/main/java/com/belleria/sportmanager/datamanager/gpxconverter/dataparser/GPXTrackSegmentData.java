package com.belleria.sportmanager.datamanager.gpxconverter.dataparser;

import com.belleria.sportmanager.datamanager.datamodel.LatLong;

import org.xmlpull.v1.XmlPullParser;

/**
 * One trkpt: its position from the lat/lon attributes and the text of its ele child. A point
 * without ele has elevation "0".
 */
public class GPXTrackSegmentData {

    private LatLong m_LatLong;
    private String m_Ele = "0";

    /**
     * A missing or non-numeric lat or lon throws, and GpxXmlParser then fails the whole document.
     */
    public void parserLatLong(XmlPullParser parser) {
        String latStr = parser.getAttributeValue(null, "lat");
        String lngStr = parser.getAttributeValue(null, "lon");
        m_LatLong = new LatLong(Double.parseDouble(latStr), Double.parseDouble(lngStr));
    }

    public void parserElevation(XmlPullParser parser) {
        m_Ele = parser.getText().trim();
        m_LatLong.altitude = Float.parseFloat(m_Ele);
    }

    public String getLatStr() {
        return m_LatLong.getLatitude() + "";
    }

    public String getLngStr() {
        return m_LatLong.getLongitude() + "";
    }

    public String getEle() {
        return m_Ele;
    }

    public LatLong getLatLng() {
        return m_LatLong;
    }
}
