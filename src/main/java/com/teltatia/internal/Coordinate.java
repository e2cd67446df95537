/*
 * A latitude and longitude pair held in two public, mutable fields.
 */
package com.teltatia.internal;

public class Coordinate {

    public double latitude;
    public double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
