/*
 * Drives an XmlPullParser over GPX input, taken either from a string or from a file, and builds a
 * GPXData from it. Each wpt or trk start tag creates a child parser, which then receives the
 * start, text and end events until its element closes. A finished waypoint is added to GPXData,
 * and a finished track's vertices are handed over with setVertext. The gpx end tag triggers the
 * ascent/descent and distance calculations. The method returns a GPXStatus and clears m_GPXData
 * when an exception occurs.
 */
package com.belleria.sportmanager.datamanager.gpxconverter.dataparser;

import android.util.Log;

import com.belleria.sportmanager.datamanager.gpxconverter.GPXStatus;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXData;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXInputData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxXmlParser {

    /**
     * This limit is checked before each trkpt end is passed to the track parser, so at most 30000
     * points are stored and the next trkpt triggers outofLimit.
     */
    public static final int    LIMIT_VERTICES = 30000;
    /**
     * A new GPXData is created at the gpx start tag and set to null when parsing throws. The wpt,
     * trk and gpx end handlers use it without a null check, so they rely on an enclosing gpx
     * element.
     */
    public GPXData              m_GPXData = null;

    public GPXStatus parser(GPXInputData gpxInputData){
        FileInputStream fileInputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            if (!gpxInputData.isStringType()) {
                fileInputStream = new FileInputStream(new File(gpxInputData.filePath));
                // A null encoding lets the pull parser detect the encoding from the document
                // itself.
                parser.setInput(fileInputStream, null);
            }else{
                parser.setInput(new StringReader(gpxInputData.gpxStr));
            }
            GPXBaseParser currentChildParser = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_DOCUMENT) {
                    Log.v("Chk", "START_DOCUMENT");
                } else if(eventType == XmlPullParser.START_TAG){

                    String tagName =  parser.getName();
                    if(tagName.equalsIgnoreCase("wpt")) {
                        currentChildParser = new GPXWaypointParser();
                        currentChildParser.setStartTag(parser);
                    }else if(tagName.equalsIgnoreCase("trk")) {
                        currentChildParser = new GPXTrackParser();
                        currentChildParser.setStartTag(parser);
                    }else if(tagName.equalsIgnoreCase("gpx")) {
                        m_GPXData = new GPXData();
                    }else {
                        // Tags outside any wpt or trk element are ignored, because no child parser
                        // is active then.
                        if(currentChildParser != null){
                            currentChildParser.setStartTag(parser);
                        }
                    }

                } else if(eventType == XmlPullParser.END_TAG){
                    String tagName =  parser.getName();
                    if(tagName.equalsIgnoreCase("gpx")) {

                        m_GPXData.generateAscentDescent();
                        m_GPXData.generateDistance();

                    }else if(tagName.equalsIgnoreCase("wpt")) {
                        currentChildParser.setEndTag(parser);
                        m_GPXData.addGpxWaypoint((GPXWaypointParser) currentChildParser);
                        currentChildParser = null;
                    }else if(tagName.equalsIgnoreCase("trkpt") && currentChildParser instanceof GPXTrackParser){
                        GPXTrackParser gpxTrackParser = (GPXTrackParser)currentChildParser;
                        // With 30000 points already stored, the next trkpt end returns at once.
                        // The rest of the document and the gpx-end calculations are skipped.
                        if(gpxTrackParser!= null && gpxTrackParser.getRouteVertexList().size()>=LIMIT_VERTICES){
                            // the track has more vertices than allowed
                            return GPXStatus.outofLimit;
                        }else{
                            currentChildParser.setEndTag(parser);
                        }
                    }else if(tagName.equalsIgnoreCase("trk")) {
                        // The track parser is handed to GPXData before its own end handling runs;
                        // the reference is then dropped, so later tags are ignored until the next
                        // wpt or trk.
                        m_GPXData.setVertext((GPXTrackParser) currentChildParser);
                        currentChildParser.setEndTag(parser);
                        currentChildParser = null;
                    }else {
                        if(currentChildParser != null){
                            currentChildParser.setEndTag(parser);
                        }
                    }
                } else if(eventType == XmlPullParser.TEXT){
                    if(currentChildParser != null ){
                        currentChildParser.setText(parser);
                    }
                }
                eventType = parser.next();
            }
            Log.v("Chk", "end");
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the partial data makes isParserSuccess return false after any exception,
            // such as a non-numeric coordinate or a wpt outside a gpx element.
            m_GPXData = null;
            return GPXStatus.parserFail;
        } finally {
            if (fileInputStream != null) {
                try {
                    // The close runs in finally, so the file is released on success, on failure
                    // and on the early outofLimit return.
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return GPXStatus.success;
    }

    /**
     * Only checks whether GPXData exists. Exceptions are the only thing that clear it, so this
     * does not tell success apart from outofLimit.
     */
    public boolean isParserSuccess(){
        return m_GPXData != null;
    }

}
