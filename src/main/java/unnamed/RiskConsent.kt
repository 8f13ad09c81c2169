package unnamed

// The six acknowledgements are bits 0 to 5 of acknowledged; the last one is the terms.
data class RiskConsent(
    val acknowledged: Int = 0,
    val elapsedMillis: Long = 0L,
    val readLongEnough: Boolean = false
) {
    val riskAccepted: Boolean get() = (acknowledged and 0x1F) == 0x1F
    val termsAccepted: Boolean get() = (acknowledged and 0x20) != 0

    fun isComplete(): Boolean = riskAccepted && termsAccepted && readLongEnough

    companion object {
        // The copy Java callers use: bit i of mask keeps property i of consent.
        @JvmStatic
        fun copy(consent: RiskConsent, acknowledged: Int, elapsedMillis: Long, readLongEnough: Boolean, mask: Int): RiskConsent = RiskConsent(
            if (mask and 1 != 0) consent.acknowledged else acknowledged,
            if (mask and 2 != 0) consent.elapsedMillis else elapsedMillis,
            if (mask and 4 != 0) consent.readLongEnough else readLongEnough
        )
    }
}
