/*
 * Holds one route's metadata and its place, sign and turn lists as a serializable object. The
 * three lists are created once in the constructor and owned by the object. The list setters copy
 * entries into them, and the getters hand out those same live lists, so a caller holding one sees
 * later changes. A route's identity depends on its type: self-made routes are keyed by their
 * creation timestamp.
 */
package com.belleria.workoutplus.data;

import com.belleria.workoutplus.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyRoute implements Serializable {
    private String name;
    private double distance;
    private double ascent;
    private double descent;
    private int difficulty;
    private String thumbnail;
    private String filePath;
    private String datetimeCreate;
    private String datetimeUpdate;
    private List<MyPlace> listMyPlace;
    private List<MySign> listMySign;
    private List<TurnByTurn> listTurnByTurn;
    private String id;
    private String type = "Self";

    private String pic_url;
    private String chartString;
    private boolean isFavorite = false;

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String url) {
        this.pic_url = url;
    }

    /**
     * Creates the lists here so the other methods can use them directly; the list fields are only
     * ever cleared or refilled, never reassigned.
     */
    public MyRoute() {
        listMyPlace = new ArrayList<>();
        listMySign = new ArrayList<>();
        listTurnByTurn = new ArrayList<>();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * Turns the numeric difficulty into display symbols through the shared Utils helper, the same
     * one Plan uses for its level.
     */
    public String getDifficultySymbolString() {
        return Utils.getDifficultySymbolString(difficulty);
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setDatetimeCreate(String datetimeCreate) {
        this.datetimeCreate = datetimeCreate;
    }

    public String getDatetimeCreate() {
        return datetimeCreate;
    }

    public void setDatetimeUpdate(String datetimeUpdate) {
        this.datetimeUpdate = datetimeUpdate;
    }

    public String getDatetimeUpdate() {
        return datetimeUpdate;
    }

    /**
     * Replaces the contents of the owned list rather than adopting the argument, so later changes
     * to the caller's list do not reach this route; passing null leaves the list empty.
     */
    public void setListMyPlace(List<MyPlace> listMyPlacePram) {
        listMyPlace.clear();
        if (listMyPlacePram != null) {
            listMyPlace.addAll(listMyPlacePram);
        }
    }

    public List<MyPlace> getListMyPlace() {
        return listMyPlace;
    }

    /**
     * Same copy-in rule as setListMyPlace: the contents are replaced, and null empties the list.
     */
    public void setListMySign(List<MySign> listMySignPram) {
        listMySign.clear();
        if (listMySignPram != null) {
            listMySign.addAll(listMySignPram);
        }
    }

    public List<MySign> getListMySign() {
        return listMySign;
    }

    /**
     * Same copy-in rule as setListMyPlace: the contents are replaced, and null empties the list.
     */
    public void setListTurnByTurn(List<TurnByTurn> listTurnByTurnPram) {
        listTurnByTurn.clear();
        if (listTurnByTurnPram != null) {
            listTurnByTurn.addAll(listTurnByTurnPram);
        }
    }

    public List<TurnByTurn> getListTurnByTurn() {
        return listTurnByTurn;
    }

    /**
     * Resets the route data fields to null or zero and empties the three lists in place; id, type,
     * pic_url, chartString and the favorite flag keep their values.
     */
    public void clear() {
        name = null;
        distance = 0;
        ascent = 0;
        descent = 0;
        difficulty = 0;
        thumbnail = null;
        filePath = null;
        datetimeCreate = null;
        datetimeUpdate = null;

        if (listMyPlace != null)
            listMyPlace.clear();
        if (listMySign != null)
            listMySign.clear();

        if (listTurnByTurn != null)
            listTurnByTurn.clear();
    }

    /**
     * With the default type "Self", the id is the creation timestamp string, so such a route has
     * no id until setDatetimeCreate is called; any other type returns the stored id field.
     */
    public String getId() {
        if ("Self".equals(type)) {
            return datetimeCreate;
        } else {
            return id;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Takes an integer flag: 1 means favorite, and any other value means not.
     */
    public void setFavorite(int isFavorite) {
        this.isFavorite = isFavorite == 1;
    }
}
