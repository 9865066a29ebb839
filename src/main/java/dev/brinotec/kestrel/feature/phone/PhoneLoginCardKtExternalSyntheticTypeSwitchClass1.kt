package dev.brinotec.kestrel.feature.phone

import dev.brinotec.kestrel.core.phone.PhoneAuthException
import java.util.Objects

internal object PhoneLoginCardKtExternalSyntheticTypeSwitchClass1 {
    /**
     * Returns 0 for PhoneAuthException, 1 for IllegalArgumentException, -1 for null, -2 otherwise;
     * i picks the first case to test.
     */
    fun switchDispatch(o: Any?, i: Int): Int {
        var i = i
        // Throws IndexOutOfBoundsException unless i is 0, 1 or 2.
        Objects.checkIndex(i, 3)
        if (o == null) return -1
        when (i) {
            0 -> {
                if (o is PhoneAuthException) {
                    i = 0
                } else if (o is IllegalArgumentException) {
                    i = 1
                } else {
                    i = -2
                }
            }
            1 -> {
                i = if (o is IllegalArgumentException) {
                    1
                } else {
                    -2
                }
            }
            else -> i = -2
        }
        return i
    }
}
