package com.belleria.sportmanager.datamanager.gpxconverter.datamodel;

/**
 * The route a GPX import produced and the path of its JSON file. Distances are metres.
 */
public class GPXOutputData {
    public String ID;
    public String name;
    public String filePath;
    public double distance;
    public double ascent;
    public double descent;
    public int difficulty;

    public GPXOutputData(GPXData gpxData, String filePath) {
        this.ID = gpxData.m_RouteGUID;
        this.name = gpxData.getRouteName();
        this.filePath = filePath;
        this.distance = gpxData.m_RouteDistance;
        this.ascent = gpxData.m_Ascent;
        this.descent = gpxData.m_Descent;
        this.difficulty = gpxData.m_Difficulty;
    }
}
