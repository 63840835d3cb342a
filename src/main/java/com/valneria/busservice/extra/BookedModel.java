/*
 * Holds one booking as plain strings, set once by a constructor and read through getters. No field
 * is parsed or checked, so dates and times stay in whatever form the caller passed.
 */
package com.valneria.busservice.extra;

/**
 * One booking of myBookingList or myCancelBookingList; a cancelled one comes without a cancel flag.
 */
public class BookedModel {
    /**
     * Package-private and non-final, so code in this package can still change them after
     * construction.
     */
    String id, status, source, destination, pickup, bookdate, busname, url, start_time, cancel_available;

    public BookedModel(String id, String status, String source, String destination, String pickup, String bookdate,
                       String busname, String url, String start_time, String cancel_available) {
        this.id = id;
        this.status = status;
        this.source = source;
        this.destination = destination;
        this.pickup = pickup;
        this.bookdate = bookdate;
        this.busname = busname;
        this.url = url;
        this.start_time = start_time;
        this.cancel_available = cancel_available;
    }

    /**
     * The nine-argument form stores "0" as cancel_available, so a model built without a flag reads
     * "0" and never null.
     */
    public BookedModel(String id, String status, String source, String destination, String pickup, String bookdate,
                       String busname, String url, String start_time) {
        this(id, status, source, destination, pickup, bookdate, busname, url, start_time, "0");
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getPickup() {
        return pickup;
    }

    public String getBookdate() {
        return bookdate;
    }

    public String getBusname() {
        return busname;
    }

    public String getUrl() {
        return url;
    }

    public String getStart_time() {
        return start_time;
    }

    /**
     * Returned as a string rather than a boolean; callers compare the value themselves.
     */
    public String getCancel_available() {
        return cancel_available;
    }
}
