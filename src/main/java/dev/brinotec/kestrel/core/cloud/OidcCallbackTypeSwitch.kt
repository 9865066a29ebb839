/*
 * Maps a callback to an integer case index for a given dispatch step, returning -1 for null and -2
 * when no case matches.
 */
package dev.brinotec.kestrel.core.cloud

import java.util.Objects

object OidcCallbackTypeSwitch {
    @JvmStatic
    fun switchDispatch(callback: Any?, step: Int): Int {
        // Step must be 0 to 2, else IndexOutOfBoundsException, even for a null callback.
        Objects.checkIndex(step, 3)
        if (callback == null) {
            return -1
        }
        when (step) {
            0 -> {
                if (callback is OidcCallback.Error) {
                    return 0
                }
                if (callback is OidcCallback.Success) {
                    return 1
                }
            }
            // Step 1 matches only Success, so an Error falls through to -2; step 2 gives -2 for
            // any non-null callback.
            1 -> {
                if (callback is OidcCallback.Success) {
                    return 1
                }
            }
            else -> {
            }
        }
        return -2
    }
}
