/*
 * Holds an owner's id and name as stored in tr_owner.
 */
package com.brivono.fs.trframework;

public class OwnerRecord {
    final long id;
    final String name;

    public OwnerRecord(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
