/*
 * Extension functions turn a billing phase's period string into display text, passing Period.ZERO
 * as the parse fallback; the cycle text covers one period and the duration text covers all cycles.
 */
package com.altero.pugpig.net.auth

import com.android.billingclient.api.ProductDetails
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.TimeUtils
import java.time.Period
import kotlin.math.max

fun ProductDetails.PricingPhase.getCycle(): String =
    TimeUtils.periodFromString(billingPeriod, Period.ZERO).let { StringUtils.cycleStringFromTemporalAmount(it) }

fun ProductDetails.PricingPhase.getDuration(): String {
    val period = TimeUtils.periodFromString(billingPeriod, Period.ZERO)
    // A billingCycleCount below 1 counts as one cycle, so a P1M phase with 0 cycles yields one
    // month.
    val cycleCount = max(1, billingCycleCount)
    return period.multipliedBy(cycleCount).let { durationPeriod ->
        StringUtils.durationStringFromTemporalAmount(durationPeriod)
    }
}
