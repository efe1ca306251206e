package com.google.analytics.containertag.common;

/**
 * Stand-in for the Tag Manager SDK's function names (see com.google.tagmanager.cq).
 */
public enum FunctionType {
    ENDS_WITH
}
