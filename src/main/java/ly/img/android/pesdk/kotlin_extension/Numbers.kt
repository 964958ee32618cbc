/*
 * Clamp helpers: butMax caps an Int, butMin floors a Long.
 */
package ly.img.android.pesdk.kotlin_extension

fun Int.butMax(max: Int) = coerceAtMost(max)

fun Long.butMin(min: Long) = coerceAtLeast(min)
