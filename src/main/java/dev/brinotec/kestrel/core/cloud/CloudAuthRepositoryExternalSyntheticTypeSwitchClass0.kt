package dev.brinotec.kestrel.core.cloud

import java.util.Objects

object CloudAuthRepositoryExternalSyntheticTypeSwitchClass0 {
    @JvmStatic
    fun switchDispatch(obj: Any?, step: Int): Int {
        // Step must be 0 to 2, else IndexOutOfBoundsException, even for null obj.
        Objects.checkIndex(step, 3)
        if (obj == null) {
            return -1
        }
        when (step) {
            0 -> {
                val isError: Boolean = obj is OidcCallback.Error
                if (isError) {
                    return 0
                }
                val isSuccess: Boolean = obj is OidcCallback.Success
                if (isSuccess) {
                    return 1
                }
            }
            // Step 1 skips the Error case.
            1 -> {
                val isSuccess1: Boolean = obj is OidcCallback.Success
                if (isSuccess1) {
                    return 1
                }
            }
            else -> {
            }
        }
        // -2 means nothing matched; step 2 always lands here.
        return -2
    }
}
