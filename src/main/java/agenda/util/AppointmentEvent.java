/*
 * Holds one appointment. The constructor fixes uuid, title, start, end, status and location, and
 * only uuid, id and color can change afterwards.
 */
package agenda.util;

import java.util.Calendar;

public class AppointmentEvent  {

    private long uuid;
    private String title;
    private Calendar start;
    private Calendar end;
    private int status;
    private String location;
    private int id;
    private int color;


    /**
     * Leaves the object fields null and the numbers 0.
     */
    public AppointmentEvent(){

    }

    public AppointmentEvent(long uuid, String title, Calendar start, Calendar end, int status, String location) {
        this.uuid = uuid;
        this.title = title;
        // Stores the given Calendar objects themselves, so later changes to them show through
        // getStart and getEnd.
        this.start = start;
        this.end = end;
        this.status = status;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public Calendar getEnd() {
        return end;
    }

    public long getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public Calendar getStart() {
        return start;
    }

    public int getStatus() {
        return status;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }



}
