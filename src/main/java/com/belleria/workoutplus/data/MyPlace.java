/*
 * Describes a map point by its coordinates, address, id and name, plus optional route data: an
 * encoded overview polyline, vertex maps, turn-by-turn steps, and distance, ascent and descent
 * totals. Setters store the references they are given, so lists passed in stay shared with the
 * caller. marker and polyline are transient, so they come back null after deserialization. clear
 * wipes the route data but keeps the point itself.
 */
package com.belleria.workoutplus.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class MyPlace implements Serializable {
    private double latitude;
    private double longitude;
    private String id;
    /**
     * Held as Object; callers cast back to the map type they stored. Map objects are not kept when a
     * route is serialized.
     */
    private transient Object marker;
    /**
     * Transient like marker, so it is lost when the place is serialized and reads back as null.
     */
    private transient Object polyline;
    private String overviewPolyline;
    /**
     * Each vertex is one string-keyed map; this class only stores the list and never reads its
     * keys.
     */
    private List<HashMap<String, String>> vertices;
    private List<TurnByTurn> listTurnByTurn;
    private double distance;
    private double ascent;
    private double descent;
    private String address;
    private String name;

    /**
     * Route fields start as null or zero, and id and name stay null until their setters run.
     */
    public MyPlace(double latitude, double longitude, String address){
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress(){
        return address;
    }

    /**
     * Changes only the coordinates; the address is not updated to match.
     */
    public void setLatLng(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude(){
        return latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setMarker(Object marker) {
        this.marker = marker;
    }

    public Object getMarker() {
        return marker;
    }

    public void setPolyline(Object polyline) {
        this.polyline = polyline;
    }

    public Object getPolyline() {
        return polyline;
    }

    public void setOverviewPolyline(String overviewPolyline){
        this.overviewPolyline = overviewPolyline;
    }

    public String getOverviewPolyline(){
        return overviewPolyline;
    }

    public void setVertices(List<HashMap<String, String>> vertices){
        this.vertices = vertices;
    }

    public List<HashMap<String, String>> getVertices(){
        return vertices;
    }

    public void setListTurnByTurn(List<TurnByTurn> listTurnByTurn){
        this.listTurnByTurn = listTurnByTurn;
    }

    public List<TurnByTurn> getListTurnByTurn(){
        return listTurnByTurn;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public void setAscent(double ascent) {
        this.ascent = ascent;
    }

    public double getAscent() {
        return ascent;
    }

    public void setDescent(double descent) {
        this.descent = descent;
    }

    public double getDescent() {
        return descent;
    }

    /**
     * Returns route data to the state a new instance has, keeping the coordinates, address, id,
     * name and marker.
     */
    public void clear(){
        polyline = null;
        overviewPolyline = null;
        // The list is emptied before the reference is dropped, so a caller still holding the list
        // it passed to setVertices sees it empty too; the turn-by-turn list below behaves the same
        // way.
        if (vertices != null) {
            vertices.clear();
            vertices = null;
        }
        if (listTurnByTurn != null) {
            listTurnByTurn.clear();
            listTurnByTurn = null;
        }
        // Totals go back to 0, the same as for a newly built place.
        distance = 0;
        ascent = 0;
        descent = 0;
    }
}
