package dev.brinotec.kestrel.core.phone

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide revision counter, bumped whenever the phone session changes. */
object PhoneSessionEvents {
    /**
     * StateFlow skips equal values, so each change needs a new number.
     */
    private val state = MutableStateFlow(0)
    val revisions: StateFlow<Int> = state.asStateFlow()

    /**
     * Collectors may see only the latest revision.
     */
    fun notifyChanged() {
        state.value = state.value + 1
    }
}
