package com.zenrivio.report;

/**
 * A named screen view; string_name1 holds the screen name.
 */
public class ScreenViewReport extends Report {
}
