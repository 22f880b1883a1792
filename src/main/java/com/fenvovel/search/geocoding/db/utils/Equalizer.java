package com.fenvovel.search.geocoding.db.utils;

/**
 * To check if two objects are equal.
 */
public interface Equalizer <T> {
    boolean equals(T one, T two);
}
