package com.velnelia.cgad.ad.data;

/**
 * How many ads were loaded on date (yyyy-MM-dd).
 */
public class CgAdReadRecord {
    private String date;
    private int count;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
