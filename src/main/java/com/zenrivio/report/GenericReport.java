/*
 * A Report subclass that adds nothing, for reports without a dedicated factory.
 */
package com.zenrivio.report;

public class GenericReport extends Report {
}
