/*
 * Address and tax number record whose getters supply street, zip, city and taxnumber; the id is
 * stored but has no getter.
 */
package com.tormetra.base.pojo;

public class Customer {

    private long id;
    private String street;
    private String zip;
    private String city;
    private String taxnumber;

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getTaxnumber() {
        return taxnumber;
    }
}
