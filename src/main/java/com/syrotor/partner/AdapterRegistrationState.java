package com.syrotor.partner;

/** Registration state of a denied adapter, as the backend's denial code tells it. */
enum AdapterRegistrationState {
    NONE,
    PENDING,
    REQUESTABLE;

    /** The backend's contract: these code strings are what adapter-authorization sends. */
    static final String CODE_PENDING = "adapter_registration_pending";
    static final String CODE_NOT_REGISTERED = "adapter_not_registered";

    static AdapterRegistrationState from(String code, boolean canRequest) {
        if (CODE_PENDING.equals(code)) return PENDING;
        if (CODE_NOT_REGISTERED.equals(code) && canRequest) return REQUESTABLE;
        return NONE;
    }
}
