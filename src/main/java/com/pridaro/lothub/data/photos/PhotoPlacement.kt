package com.pridaro.lothub.data.photos

/**
 * Whether newly added photos go before the existing ones ([FIRST], the default)
 * or after them ([LAST]).
 */
enum class PhotoPlacement {
    FIRST,
    LAST;

    /** The lowercase stored form. */
    val stored: String get() = if (this == LAST) STORED_LAST else STORED_FIRST

    /**
     * fromStored matches "last" in any case, such as "Last". Null, empty or any other text gives
     * FIRST.
     */
    companion object {
        const val STORED_FIRST = "first"
        const val STORED_LAST = "last"

        /** Parses a stored value back; unknown/null falls back to [FIRST] (the default). */
        fun fromStored(raw: String?): PhotoPlacement =
            if (raw != null && raw.equals(STORED_LAST, ignoreCase = true)) LAST else FIRST
    }
}
