/*
 * Holds one chronic prescription row as plain string fields that are set one by one and read back
 * through getters. No field is parsed, checked or defaulted, so each getter returns null until its
 * setter has run.
 */
package com.dradetor.mobile.library.data;

/**
 * One chronic prescription as the booking site lists it.
 */
public class CPQItem {
    /**
     * Every value, the dates and the times count included, stays the exact text it was set with;
     * times is a String, not a number.
     */
    private String date;
    private String no;
    private String deptName;
    private String docName;
    private String pickupDate;
    private String area;
    private String times;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }
}
