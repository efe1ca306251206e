package com.google.analytics.midtier.proto.containertag;

/**
 * Stand-in for the Tag Manager SDK's container value types (see com.google.tagmanager.cq).
 */
public final class TypeSystem {

    private TypeSystem() {
    }

    /** A value of a function's parameter. */
    public static final class Value {
    }
}
