package com.velrera.camera.data;

/**
 * The version check's answer: the lowest version code still allowed, the latest one, and where to
 * get it.
 */
public class versionResp {

    private int min;
    private int latest;
    private String link;

    public versionResp(int min, int latest, String link) {
        this.min = min;
        this.latest = latest;
        this.link = link;
    }

    public int getMin() {
        return min;
    }

    public int getLatest() {
        return latest;
    }

    public String getLink() {
        return link;
    }
}
