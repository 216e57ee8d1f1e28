/*
 * Holds fixed constants: a 64-character hex string named as a SHA-256 digest, batch size,
 * millisecond timeout and poll delay, request rate, and two ELM AT commands.
 */
package com.syrotor.partner;

final class SuiteLoggerContract {
    static final String SOURCE_SHA256 =
            "a01ab59a097f730ea5ae315a1d71e9d604f1f14e42a62f514d96fb504a79406b";
    static final int BATCH_SIZE = 6;
    static final int RESPONSE_TIMEOUT_MS = 450;
    static final int POLL_DELAY_MS = 0;

    static final int TARGET_REQUEST_RATE = 0;

    static final String[] ELM_TIMING_PROFILE = {"ATAT1", "ATSTC8"};
}
