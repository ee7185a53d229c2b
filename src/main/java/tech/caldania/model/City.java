/*
 * Getters only; gson fills fields by name, so the JSON keys must be prov, city and district.
 */
package tech.caldania.model;

/**
 * One place row from the provience, city and district lookups, read by gson.
 */
public class City {
    private String prov;
    private String city;
    private String district;

    public String getProv() {
        return prov;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
