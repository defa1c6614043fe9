package agenda.util;

import java.util.Calendar;

public class AppointmentEvent  {

    private long startTime;
    private String title;
    private Calendar start;
    private Calendar end;
    private int status;
    private String location;
    private int id;
    private int color;


    public AppointmentEvent(){

    }

    public AppointmentEvent(long startTime, String title, Calendar start, Calendar end, int status, String location) {
        this.startTime = startTime;
        this.title = title;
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

    public long getStartTime() {
        return startTime;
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

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }



}
