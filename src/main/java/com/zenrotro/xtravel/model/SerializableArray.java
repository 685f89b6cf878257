/*
 * Wraps a HashMap from int keys to values so the collection serializes; the values must themselves
 * be Serializable for that to succeed.
 */
package com.zenrotro.xtravel.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An int-keyed map that can travel in a Bundle (a SparseArray would lose its contents).
 */
public class SerializableArray<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<Integer, E> values = new HashMap<Integer, E>();

    public void put(int key, E value) {
        values.put(key, value);
    }
}
