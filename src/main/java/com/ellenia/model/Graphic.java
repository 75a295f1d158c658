/*
 * Lists the newspaper titles, and toString gives the display title, so A prints as "Daily Graphic"
 * rather than "A".
 */
package com.ellenia.model;

public enum Graphic {

    A("Daily Graphic"),
    B("Graphic Sports"),
    C("Graphic Showbiz"),
    D("The Mirror"),
    E("Graphic Business"),
    F("Junior Graphic");

    String value= "";

    private Graphic(String value){
        this.value = value;
    }


    @Override
    public String toString(){
        return this.value;
    }

}
