package com.teltario.soundrecorder.transcription

import kotlin.math.pow
import kotlin.math.sqrt

object ContrastColorGenerator {
    /**
     * Generate colors with high luminance that meet contrast requirements.
     * @param sourceColors Colors placed first in the result; further colors are chosen to differ most from them.
     * @param maxColors Maximum number of colors to generate.
     * @return The source colors followed by high-luminance colors with the greatest difference from the colors already chosen.
     */
    fun generateHighLuminanceColors(sourceColors: Collection<Int> = emptyList(), maxColors: Int = 20): List<Color> {
        if (sourceColors.size > maxColors) {
            // With more source colors than allowed, keep the first maxColors and generate none.
            return sourceColors.take(maxColors).map { Color.fromInt(it) }
        }
        // Collect saturated candidate colors with enough contrast against white
        val brightColors = mutableListOf<Color>().apply {
            // Steps of 20 from 55 give 11 values per channel, so 1331 candidates before filtering.
            for (r in 55..255 step 20) {
                for (g in 55..255 step 20) {
                    for (b in 55..255 step 20) {
                        val color = Color(r, g, b)
                        // Contrast 4.5 needs relative luminance at most about 0.183, since 1.05 /
                        // (0.183 + 0.05) ≈ 4.5.
                        if (color.saturation() >= 0.5 && color.contrastToWhite() >= 4.5) {
                            add(color)
                        }
                    }
                }
            }
        }

        val generatedColors = sourceColors.map { Color.fromInt(it) }.toMutableList()

        // Stops early when candidates run out, so the result can be shorter than maxColors.
        while (brightColors.isNotEmpty() && generatedColors.size < maxColors) {
            // Find the color that is most distinct from already generated colors
            val maxSelectedColor = if (generatedColors.isEmpty()) {
                brightColors.removeAt(0)
            } else {
                // The greatest summed RGB distance wins, and ties keep the earliest candidate. The
                // result is never null because the loop runs only while candidates remain.
                brightColors.maxByOrNull { candidate ->
                    generatedColors.sumOf { it.distanceTo(candidate) }
                }!!
            }
            generatedColors.add(maxSelectedColor)
            brightColors.remove(maxSelectedColor)
        }

        return generatedColors
    }

    data class Color(val red: Int, val green: Int, val blue: Int) {
        /**
         * Calculate the relative luminance of the color.
         * @return The relative luminance as per WCAG 2.0.
         */
        private fun relativeLuminance(): Double {
            /**
             * Calculate the luminance of a single color channel.
             * @param channel The color channel value (0-255).
             * @return The luminance value for the channel.
             */
            fun channelLuminance(channel: Int): Double {
                val c = channel / 255.0
                // Example: channel 128 gives c ≈ 0.502 and luminance ≈ 0.216.
                return if (c <= 0.03928) {
                    c / 12.92
                } else {
                    ((c + 0.055) / 1.055).pow(2.4)
                }
            }

            // The weights sum to 1.0, so white gives 1.0 and black gives 0.0.
            val r = channelLuminance(red) * 0.2126
            val g = channelLuminance(green) * 0.7152
            val b = channelLuminance(blue) * 0.0722
            return r + g + b
        }

        /**
         * Calculate the contrast ratio against white.
         * @return The contrast ratio compared to white (255, 255, 255).
         */
        fun contrastToWhite(): Double {
            // Calculate the contrast ratio between the color and white
            val luminance = relativeLuminance()
            return if (luminance > 1.0) {
                (luminance + 0.05) / 1.05
            } else {
                // White's luminance is 1.0, so the ratio is 1.05 / (L + 0.05). For example, L =
                // 0.1 gives 7.0.
                1.05 / (luminance + 0.05)
            }
        }

        fun distanceTo(other: Color): Double {
            return sqrt(
                (red - other.red).toDouble().pow(
                    2) + (green - other.green).toDouble().pow(2) + (blue - other.blue).toDouble().pow(2)
            )
        }

        /**
         * Calculate the saturation of the color.
         * Formula: 1 - min(R, G, B) / max(R, G, B)
         * If max(R, G, B) is 0, saturation is 0.
         */
        fun saturation(): Double {
            val max = maxOf(red, green, blue)
            val min = minOf(red, green, blue)
            return if (max == 0) {
                0.0
            } else {
                // Example: (200, 100, 100) gives 1 - 100 / 200 = 0.5.
                1.0 - (min.toDouble() / max)
            }
        }

        /**
         * Convert the color to an RGB integer value.
         * @return The RGB integer representation of the color.
         */
        fun toInt(): Int {
            return android.graphics.Color.rgb(red, green, blue)
        }

        companion object {
            /**
             * Create a Color instance from an RGB integer value.
             * @param color The RGB integer value.
             * @return The corresponding Color instance.
             */
            fun fromInt(color: Int): Color {
                // The alpha byte is dropped, so 0xFF336699 gives (51, 102, 153).
                val red = (color shr 16) and 0xFF
                val green = (color shr 8) and 0xFF
                val blue = color and 0xFF
                return Color(red, green, blue)
            }
        }
    }
}
