/*
 * Holds a pair of strings as a composite key. Both equals and hashCode depend on the two fields,
 * and either field may be null, in which case it matches only null.
 */
package com.zenrivio.storage;

public class StorageKey {
    String getFirst;
    String getSecond = null;

    public StorageKey(final String getFirst, final String getSecond) {
        this.getSecond = getSecond;
        this.getFirst = getFirst;
    }

    public String getFirst() {
        return this.getFirst;
    }

    public String getSecond() {
        return this.getSecond;
    }

    @Override
    public boolean equals(final Object other) {
        boolean equal = true;
        if (this != other) {
            if ((other == null) || (this.getClass() != other.getClass())) {
                equal = false;
            } else {
                StorageKey key = (StorageKey)other;
                if (!(this.getFirst == null ? key.getFirst == null : this.getFirst.equals(key.getFirst))
                        || !(this.getSecond == null ? key.getSecond == null : this.getSecond.equals(key.getSecond))) {
                    return false;
                }
            }
        }
        return equal;
    }

    /**
     * Combines the hashes as (first + 31) * 31 + second, with null counting as 0. Two null fields
     * give 961, and keys that are equal get the same hash.
     */
    public int hashCode() {
        int result = 0;
        int hashCode = 0;
        if( this.getFirst == null) {
            hashCode = 0;
        } else {
            hashCode = this.getFirst.hashCode();
        }
        hashCode = ((hashCode + 31) * 31);
        if (this.getSecond != null) {
            result = this.getSecond.hashCode();
        }
        hashCode += result;
        return hashCode;
    }
}
