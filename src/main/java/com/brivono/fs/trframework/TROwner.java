package com.brivono.fs.trframework;

/** An organization that owns devices. */
public class TROwner {
    public final long id;
    public final String name;

    /**
     * Copies the id and name, so later reassignment of the record's fields does not reach this
     * owner.
     */
    TROwner(OwnerRecord record) {
        id = record.id;
        name = record.name;
    }
}
