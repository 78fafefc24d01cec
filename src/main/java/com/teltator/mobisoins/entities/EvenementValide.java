/*
 * Holds two public ints pairing an old id with a new id.
 */
package com.teltator.mobisoins.entities;

public class EvenementValide {
    public int oldId;
    public int newId;
}
