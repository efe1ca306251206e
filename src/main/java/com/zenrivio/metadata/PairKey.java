/*
 * Pairs two strings as a key whose equality needs both of its own fields non-null and equal to the
 * other key's fields.
 */
package com.zenrivio.metadata;

public class PairKey {
    public String first;
    public String second;

    public PairKey() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PairKey))
            return false;
        PairKey other = (PairKey) obj;
        // A key with a null field equals only itself, e.g. two (null, null) keys differ although
        // both hash to 961.
        return (first != null && second != null
                && first.equals(other.first) && second.equals(other.second));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        return result;
    }
}
