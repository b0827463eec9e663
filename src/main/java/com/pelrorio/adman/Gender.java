/*
 * Fixed set of genders, each carrying a one-letter text id.
 */
package com.pelrorio.adman;

public enum Gender {
    NONE("_"), MALE("M"), FEMALE("F");

    public final String id;

    Gender(String id) {
        this.id = id;
    }
}
