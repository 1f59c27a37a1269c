// Stand-in for the AMap location SDK's AMapLocation: an Android Location fix plus the address
// parts of the place, as Android's Geocoder gave them (null when it gave none).
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
    /**
     * The error code is always 0 here; the SDK puts a failed fix's code in this exception.
     */
    private final AMapLocException exception = new AMapLocException(0);
    private String country;
    private String province;
    private String city;
    private String district;
    private String street;
    private String address;

    AMapLocation(Location location, Address place) {
        super(location);
        if (place != null) {
            country = place.getCountryName();
            province = place.getAdminArea();
            city = place.getLocality();
            district = place.getSubLocality();
            street = place.getThoroughfare();
            if (place.getMaxAddressLineIndex() >= 0) {
                address = place.getAddressLine(0);
            }
        }
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }

    /** Android's Geocoder has no administrative area code, so there is none. */
    public String getAdCode() {
        return null;
    }
}
