package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/**
 * Stand-in for the Tag Manager SDK's base of string predicates, which no registry serves: a
 * function named by its id that tests a string against another.
 */
abstract class cq {

    private final String functionId;

    cq(String functionId) {
        this.functionId = functionId;
    }

    /** Whether haystack passes the test against needle. */
    protected abstract boolean a(String haystack, String needle, Map<String, TypeSystem.Value> paramMap);
}
