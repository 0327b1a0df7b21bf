/*
 * Holds a visitor's location in final fields that are set once in the constructor and read back
 * through one getter each. Nothing is checked, so coordinates and strings come through exactly as
 * given, nulls included.
 */
package com.zoho.livechat.android;

/**
 * Where the visitor is, as sent with a new chat.
 */
public class LocationInfo {

    /**
     * Degrees as given, with no range enforced.
     */
    private final double latitude, longitude;

    private final String country, city, state, countryCode, zip;

    public LocationInfo(double latitude, double longitude, String country, String city, String state, String countryCode, String zip) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.city = city;
        this.state = state;
        this.countryCode = countryCode;
        this.zip = zip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getZip() {
        return zip;
    }

}
