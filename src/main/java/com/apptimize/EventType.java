/*
 * Constants only, with no fields or behaviour. Their ordinals follow declaration order, so
 * inserting a constant shifts the ordinals after it.
 */
package com.apptimize;

/** Kinds of diagnostic event that the SDK reports through its event sink. */
enum EventType {
    VARIABLE_ERROR,
    CHECKSUM_MISMATCH,
    CHECKSUM_ERROR,
    PARSE_ERROR,
    USER_ATTRIBUTE,
    STORED_ENTRY,
    FORCED_LOGGING,
    SIGNING_CERTIFICATE,
    SETTINGS,
    ERROR
}
