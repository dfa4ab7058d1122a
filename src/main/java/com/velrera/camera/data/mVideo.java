/*
 * Holds one saved video's path, modification date, size in bytes, title and a mutable selection
 * flag. Sorting a list of these puts the oldest date first.
 */
package com.velrera.camera.data;

import java.util.Date;

public class mVideo implements Comparable<mVideo> {

    private String path;
    private Date lastModified;
    private long size;
    private String title;
    private boolean isSelected = false;

    public mVideo(String path, Date lastModified, long size, String title) {
        this.path = path;
        this.lastModified = lastModified;
        this.size = size;
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public int compareTo(mVideo other) {
        // Ascending order by date: a clip modified earlier sorts before a later one. A null date
        // on either side makes Date.compareTo throw NullPointerException.
        return lastModified.compareTo(other.lastModified);
    }
}
