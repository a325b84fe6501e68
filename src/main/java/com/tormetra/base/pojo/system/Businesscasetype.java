/*
 * Enum whose two constants each carry a fixed id, set once in the constructor and returned by
 * getId.
 */
package com.tormetra.base.pojo.system;

/** Business case types of the DSFinV-K, numbered in its order. */
public enum Businesscasetype {
    EINZWECKGUTSCHEINEINLOESUNG(11), MEHRZWECKGUTSCHEINEINLOESUNG(13);

    private final long id;

    Businesscasetype(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
