/*
 * Declares an empty public final class with no members or behavior.
 */
package com.syrotor.partner;

public final class ObdActivityBackport {}
