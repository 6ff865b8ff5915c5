/*
 * Holds a user's name and a phone number reduced to digits, with a leading "38" dropped, so both
 * input styles give the same stored number.
 */
package com.LanriTra.Models;

public class User {

    private String phoneNumber, firstName;

    public User(String name, String phone){
        this.firstName = name;
        // \D strips every non-digit: "+38 (050) 12" becomes "3805012", then "05012". phone must
        // not be null.
        this.phoneNumber = phone.replaceAll("\\D", "");
        // 1 touch - 380***, 2 touch - +380***
        if(this.phoneNumber.startsWith("38"))
            this.phoneNumber = this.phoneNumber.substring(2);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

}
