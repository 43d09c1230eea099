/*
 * Holds one trip's time span, its location list, an optional track and distance strings in km and
 * miles, identified by an index given at construction. The time setters widen the span as values
 * arrive rather than overwrite it, and the string getters show "..." for a time that was never
 * set.
 */
package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.lib.HistoTrack;

import java.util.ArrayList;

public class Trip {
    private long startTime = -1;
    private long endTime = -1;
    private ArrayList<Location> locations = new ArrayList<Location>();

    private HistoTrack track = null;

    private int index = 0;

    private String distanceKm = null;
    private String distanceMiles = null;

    public Trip(int index) {
        this.index = index;
    }

    public long getstartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        // Keeps the earliest start, where -1 means unset. Example: setStartTime(500) then
        // setStartTime(300) leaves 300, and a later setStartTime(400) is ignored.
        if (this.startTime == -1 || this.startTime > startTime) {
            this.startTime = startTime;
        }
    }

    public void setEndTime(long endTime) {
        // The test looks at startTime, not endTime, so until a start is set every call replaces
        // the end, even with a smaller value; after that only a later end replaces it.
        if (this.startTime == -1 || this.endTime < endTime) {
            this.endTime = endTime;
        }
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns "..." while the start is unset; otherwise Configuration.getHistoTime formats the
     * time.
     */
    public String getStartTimeString() {
        String ret = "...";
        if (this.startTime != -1) {
            ret = Configuration.getHistoTime(startTime);
        }
        return ret;
    }

    public String getEndTimeString() {
        String ret = "...";
        if (this.endTime != -1) {
            ret = Configuration.getHistoTime(endTime);
        }
        return ret;
    }

    public void addLocation(Location loc) {
        locations.add(loc);
    }

    /**
     * Stores the given list itself, so later addLocation calls also append to the caller's list.
     */
    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public void setTrack(HistoTrack track) {
        this.track = track;
    }

    public HistoTrack getTrack() {
        return this.track;
    }

    public int getIndex() {
        return index;
    }

    public void setDistanceKm(String distanceKmStr) {
        this.distanceKm = distanceKmStr;
    }
    public String getDistanceKm() {
        return distanceKm;
    }

    public void setDistanceMiles(String distanceMilesStr) {
        this.distanceMiles = distanceMilesStr;
    }
    public String getDistanceMiles() {
        return this.distanceMiles;
    }
}
