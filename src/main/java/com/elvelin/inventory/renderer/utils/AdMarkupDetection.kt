package com.elvelin.inventory.renderer.utils

/** What [AdFormatDetector] made of a piece of ad markup, and why. */
data class AdMarkupDetection(
    val kind: AdMarkupKind,
    val confidence: DetectionConfidence,
    val reasons: List<String>,
)

enum class AdMarkupKind { VAST, MRAID, HTML, UNKNOWN }

enum class DetectionConfidence { LOW, MEDIUM, HIGH }
