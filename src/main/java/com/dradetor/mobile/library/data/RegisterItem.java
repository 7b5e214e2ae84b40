/*
 * Holds one register board row and derives two values instead of storing them: getRoomID turns the
 * free-text room into a sort key, and getTimeString maps the session number to a label from
 * CommandPool.timeList.
 */
package com.dradetor.mobile.library.data;

/**
 * One room on the live register board: the number being seen, room, session (1-3) and doctor.
 */
public class RegisterItem {
    private int no;
    private String room;
    private int time;
    private String doctor;
    private String doctorIDString;
    private String title;
    private String deptName;

    /**
     * The room's digits as a number, for ordering; a room without digits sorts last.
     */
    public int getRoomID() {
        // Strips every non-digit, so room "B201" becomes "201" and sorts as 201; a null room is
        // treated as empty.
        String digits = room == null ? "" : room.replaceAll("\\D", "");
        // More than six digits also goes last, which keeps parseInt well inside int range.
        if (digits.length() == 0 || digits.length() > 6)
            return 999999;
        return Integer.parseInt(digits);
    }

    public String getTimeString() {
        // Session 1 reads timeList[0]; 0, a negative value or anything past the table's end gives
        // an empty string instead of an index error.
        if (time < 1 || time > CommandPool.timeList.length)
            return "";
        return CommandPool.timeList[time - 1];
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getDoctorIDString() {
        return doctorIDString;
    }

    public void setDoctorIDString(String doctorIDString) {
        this.doctorIDString = doctorIDString;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
