/*
 * Declares an empty final class with no members or behavior.
 */
package com.syrotor.partner;

public final class ElmProtocol$$ExternalSyntheticBackport1 {}
