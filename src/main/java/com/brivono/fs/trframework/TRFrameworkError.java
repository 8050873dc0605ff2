/*
 * Lists the kinds of failure a TRError can carry; TRError's checks test NotAuthorized,
 * CredentialInvalid and AlreadyExists by identity.
 */
package com.brivono.fs.trframework;

public enum TRFrameworkError {
    TRFrameworkErrorUndefined, TRFrameworkErrorInvalidParameter, TRFrameworkErrorInvalidOperation,
    TRFrameworkErrorGeneral, TRFrameworkErrorDatabase, TRFrameworkErrorApiNotInitialized,
    TRFrameworkErrorSyncActive, TRFrameworkErrorDeviceActive, TRFrameworkErrorAlreadyAuthorized,
    TRFrameworkErrorNotAuthorized, TRFrameworkErrorCredentialInvalid, TRFrameworkErrorAlreadyExists,
    TRFrameworkErrorDevice, TRFrameworkErrorUserCancelled, TRFrameworkErrorPostFlashDiscoveryFailed
}
