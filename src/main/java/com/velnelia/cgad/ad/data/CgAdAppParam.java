/*
 * Carries an application number and a user id as ints, set through setters only.
 */
package com.velnelia.cgad.ad.data;

public class CgAdAppParam {
    private int applicationNo;
    private int uid;

    public void setApplicationNo(int applicationNo) {
        this.applicationNo = applicationNo;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
