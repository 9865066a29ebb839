/*
 * Sends a list of pace sections through an Intent as two parallel double arrays that are matched
 * by index. putPaceSections writes both arrays or neither, and readPaceSections rebuilds the
 * pairs.
 */
package dev.brinotec.kestrel.core.location

import android.content.Intent

// 变速段过 intent 的键名。
private const val EXTRA_PACE_ENDS = "pace_ends"

private const val EXTRA_PACE_FACTORS = "pace_factors"

/**
 * 把变速段过 Service 的 intent 边界。两个姊妹数组（ends / factors），必须同进同出，不能出现"只到了一半"。
 */
internal fun Intent.readPaceSections(): List<PaceSection>? {
  val ends = getDoubleArrayExtra(EXTRA_PACE_ENDS)
  val factors = getDoubleArrayExtra(EXTRA_PACE_FACTORS)
  // For example, three ends and two factors throw an IllegalArgumentException here.
  require((ends == null && factors == null) || (ends != null && factors != null && ends.size == factors.size))
  // Missing arrays give null, and two empty arrays give an empty list.
  return ends?.indices?.map { PaceSection(endMeters = ends[it], speedFactor = checkNotNull(factors)[it]) }
}

internal fun Intent.putPaceSections(sections: List<PaceSection>?) {
  // With a null list no extras are written, so a later read returns null.
  if (sections == null) return
  putExtra(EXTRA_PACE_ENDS, sections.map { it.endMeters }.toDoubleArray())
  putExtra(EXTRA_PACE_FACTORS, sections.map { it.speedFactor }.toDoubleArray())
}
