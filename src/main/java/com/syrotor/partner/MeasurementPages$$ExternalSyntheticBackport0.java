/*
 * Declares an empty public final class with no members.
 */
package com.syrotor.partner;

public final class MeasurementPages$$ExternalSyntheticBackport0 {}
