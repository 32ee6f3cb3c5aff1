/*
 * Collects track points from the pull-parser events that GpxXmlParser forwards while a trk element
 * is open. A trkpt start tag creates a new GPXTrackSegmentData holding that point's coordinates.
 * Text of an ele element is routed into that point. The trkpt end tag copies the point into three
 * collections: a JSON array of lat/lng/alt objects, a LatLong list and a Float elevation list.
 * Text of a name element becomes the route name.
 */
package com.belleria.sportmanager.datamanager.gpxconverter.dataparser;

import com.belleria.sportmanager.datamanager.datamodel.LatLong;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GPXTrackParser extends GPXBaseParser{

    private  String m_RouteName = "";
    /**
     * The point being built is replaced at every trkpt start tag. The ele text handler and the
     * trkpt end handler both read it, so each of them needs a trkpt start to have come first.
     */
    private GPXTrackSegmentData m_GPXTrackSegmentData = null;
    private JSONArray m_VertexJSONArray = new JSONArray();
    private ArrayList<LatLong> m_RouteVertexList = new ArrayList<>();
    private ArrayList<Float> m_RouteEleList = new ArrayList<>();


    @Override
    public void setStartTag(XmlPullParser parser) {
        super.setStartTag(parser);
        if(getStartTagName().equalsIgnoreCase("trkpt")){
            m_GPXTrackSegmentData = new GPXTrackSegmentData();
            m_GPXTrackSegmentData.parserLatLong(parser);
        }
    }

    @Override
    public void setEndTag(XmlPullParser parser) {
        super.setEndTag(parser);
        if(parser.getName().equalsIgnoreCase("trkpt")){
            try {
                // Each closed trkpt appends one entry per collection in document order, with lat
                // and lng stored as strings in the JSON object.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lat",m_GPXTrackSegmentData.getLatStr());
                jsonObject.put("lng",m_GPXTrackSegmentData.getLngStr());
                jsonObject.put("alt",m_GPXTrackSegmentData.getEle());
                m_VertexJSONArray.put(jsonObject);
                m_RouteVertexList.add(m_GPXTrackSegmentData.getLatLng());
                m_RouteEleList.add(Float.valueOf(m_GPXTrackSegmentData.getEle()));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setText(XmlPullParser parser) {
        super.setText(parser);
        if(getStartTagName().equalsIgnoreCase("ele")) {
            m_GPXTrackSegmentData.parserElevation(parser);
        }else if(getStartTagName().equalsIgnoreCase("name")) {
            // A later name element overwrites an earlier one.
            m_RouteName = parser.getText();
        }
    }

    public String getRouteName(){
        return m_RouteName;
    }

    public String getVertexJSONStr(){
        return m_VertexJSONArray.toString();
    }

    public JSONArray getVertexJSON(){
        return m_VertexJSONArray;
    }

    public ArrayList<LatLong> getRouteVertexList() { return m_RouteVertexList; }

    public ArrayList<Float> getRouteEleList() { return m_RouteEleList; }
}
