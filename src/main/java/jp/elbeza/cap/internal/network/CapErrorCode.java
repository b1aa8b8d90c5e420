/*
 * Maps the server's numeric error codes to enum constants and resolves a constant from its exact
 * name. Lookups scan all constants in declaration order. An unknown number yields
 * ErrorCodeParseError, while a null, empty or unknown name yields None.
 */
package jp.elbeza.cap.internal.network;

/**
 * Defines of server error code.
 */
public class CapErrorCode {
    /**
     * Server error code.
     */
    public enum SERVER_ERROR_CODE {
        /**
         * -1 belongs to the constant that fromInteger returns for any unmatched code.
         */
        None(0),
        ErrorCodeParseError(-1),

        DataSequenceError(4001),

        UnknownServerError(6000),

        ParameterError(6100),
        EmptyResultError(6103),
        MethodNotSupported(6104),
        DistributedLock(6600),

        // ------------------------------------
        // Secure Mode
        // ------------------------------------
        SecureModeError(6800),
        SecureModeEmptyBodyError(6801),
        SecureModeClientTimeError(6802),
        SecureModeOTPError(6803),
        SecureModeSecureHashError(6804),

        ParameterIllegalAppid(6805),

        UpdateFunctionNotModified(6806),
        UserNotFound(6807),
        UserFoundButDuplicatedAndNeedDelayedRetry(6808),
        ActionTimeRetryLimitationReached(6809),
        RewardAlreadyDone(6810),
        RewardInProgressAndNeedDelayedRetry(6811),
        RewardAlreadyDoneButPossibleCheated(6812),

        QuestNotAvailable(6815),

        ParamaterIllegalLanguage(6816),
        QuestNotCleared(6817),
        QuestRewardTypeError(6818),
        QuestRewardDataError(6819),
        QuestNotFound(6820);

        private final int value;

        SERVER_ERROR_CODE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static SERVER_ERROR_CODE fromInteger(int value) {
            // The first constant with a matching value wins, so codes must stay unique; numbers in
            // the gaps, such as 6813, map to ErrorCodeParseError.
            for (SERVER_ERROR_CODE serverErrorCode : SERVER_ERROR_CODE.values()) {
                if (serverErrorCode.value() == value) {
                    return serverErrorCode;
                }
            }
            return ErrorCodeParseError;
        }

        public static SERVER_ERROR_CODE fromString(String errorName) {
            if (errorName == null || errorName.isEmpty()) {
                return None;
            }

            for (SERVER_ERROR_CODE serverErrorCode : SERVER_ERROR_CODE.values()) {
                // Matches the constant name case-sensitively as spelled, so "UserNotFound"
                // resolves but "usernotfound" gives None.
                if (serverErrorCode.toString().equals(errorName)) {
                    return serverErrorCode;
                }
            }
            return None;
        }
    }
}
