/*
 * Classifies ad markup as VAST, MRAID, HTML or UNKNOWN, each result carrying a confidence and
 * readable reasons. detect strips a leading BOM and tries an XML parse to get the root tag. It
 * then tests for a VAST root, then scores MRAID indicators, then checks HTML-like tags, and falls
 * back to UNKNOWN, logging every result. XML parsing refuses external entities and DTDs where the
 * parser allows and returns null on any failure, so markup that isn't well-formed XML simply has
 * no root tag. isVast and isLikelyMraid are thin filters over detect.
 */
package com.elvelin.inventory.renderer.utils

import com.elvelin.inventory.renderer.utils.logger.RLog
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.SAXException

object AdFormatDetector {

    fun detect(content: String): AdMarkupDetection {
        logV("detect content=${content.take(100)}")

        if (content.isBlank()) {
            return AdMarkupDetection(
                kind = AdMarkupKind.UNKNOWN,
                confidence = DetectionConfidence.LOW,
                reasons = listOf("Content is blank")
            ).also { logI(it.toString()) }
        }

        val normalized = stripBom(content)
        val rootTag = tryParseRootTagName(normalized)
        logV("rootTag=$rootTag")

        // A VAST root wins outright, whatever MRAID strings the content contains.
        detectVast(rootTag)?.let {
            return it.also { detection -> logI(detection.toString()) }
        }

        detectMraid(normalized, rootTag)?.let {
            return it.also { detection -> logI(detection.toString()) }
        }

        // Reached only when the MRAID score stayed below 4.
        if (looksLikeHtml(normalized)) {
            return AdMarkupDetection(
                kind = AdMarkupKind.HTML,
                confidence = DetectionConfidence.MEDIUM,
                reasons = listOf("Detected HTML-like markup")
            ).also { logI(it.toString()) }
        }

        return AdMarkupDetection(
            kind = AdMarkupKind.UNKNOWN,
            confidence = DetectionConfidence.LOW,
            reasons = listOf("No reliable VAST or MRAID indicators found")
        ).also { logI(it.toString()) }
    }

    fun isVast(content: String): Boolean =
        detect(content).kind == AdMarkupKind.VAST

    fun isLikelyMraid(content: String): Boolean {
        val detection = detect(content)
        return detection.kind == AdMarkupKind.MRAID &&
                detection.confidence != DetectionConfidence.LOW
    }

    private fun detectVast(rootTag: String?): AdMarkupDetection? {
        // String?.equals is null-safe, so content that failed to parse never matches; the match
        // ignores case but a namespace prefix such as v:VAST would not match.
        if (rootTag.equals("VAST", ignoreCase = true)) {
            return AdMarkupDetection(
                kind = AdMarkupKind.VAST,
                confidence = DetectionConfidence.HIGH,
                reasons = listOf("XML root tag is <VAST>")
            )
        }

        return null
    }

    private fun detectMraid(content: String, rootTag: String?): AdMarkupDetection? {
        // Plain substring checks on the lowercased whole text, so matches inside comments or
        // string literals count too.
        val lower = content.lowercase()
        val reasons = mutableListOf<String>()

        val strongApiCalls = listOf(
            "mraid.getstate(",
            "mraid.getversion(",
            "mraid.isviewable(",
            "mraid.getplacementtype(",
            "mraid.open(",
            "mraid.close(",
            "mraid.expand(",
            "mraid.resize(",
            "mraid.playvideo(",
            "mraid.storepicture(",
            "mraid.usecustomclose(",
            "mraid.createcalendarevent(",
            "mraid.supports(",
            "mraid.addeventlistener(",
            "mraid.removeeventlistener("
        ).filter { it in lower }
        logV("strongApiCalls=$strongApiCalls")

        val eventNames = listOf(
            "mraid.error",
            "mraid.ready",
            "mraid.sizechange",
            "mraid.statechange",
            "mraid.viewablechange"
        ).filter { it in lower }
        logV("eventNames=$eventNames")

        val hasMraidJsRef = "mraid.js" in lower
        // A bare mraid. reference counts only alongside HTML-like content, while window.mraid
        // counts on its own.
        val hasMraidObjectRef = "window.mraid" in lower || ("mraid." in lower && looksLikeHtml(content))

        var score = 0

        if (hasMraidJsRef) {
            score += 4
            reasons += "Contains mraid.js"
        }

        if (strongApiCalls.isNotEmpty()) {
            // One API call adds 4 and three or more add 6. Example: mraid.js (4) plus two calls
            // (5) scores 9, giving HIGH.
            score += minOf(strongApiCalls.size, 3) + 3
            reasons += "Contains MRAID API calls: ${strongApiCalls.take(5).joinToString()}"
        }

        if (eventNames.isNotEmpty()) {
            score += 1
            reasons += "Contains MRAID event names: ${eventNames.take(5).joinToString()}"
        }

        if (hasMraidObjectRef) {
            score += 1
            reasons += "Contains mraid object reference"
        }

        if (looksLikeHtml(content)) {
            score += 1
            reasons += "Content looks like HTML"
        }

        // Only content that parsed as XML with a non-html root is penalised; HTML that fails XML
        // parsing has a null root and loses nothing. Example: an XML root <Ad> containing only
        // mraid.js scores 4 - 2 = 2 and returns null.
        if (rootTag != null && !rootTag.equals("html", ignoreCase = true)) {
            if (rootTag.equals("VAST", ignoreCase = true)) {
                return null
            }

            score -= 2
            reasons += "Parsed as XML with non-HTML root <$rootTag>"
        }

        // 7 or more gives HIGH, 4 to 6 MEDIUM, and below 4 no MRAID result. Example: an HTML page
        // with one mraid.open( call scores 4 + 1 (object reference) + 1 (HTML) = 6, giving MEDIUM.
        return when {
            score >= 7 -> AdMarkupDetection(
                kind = AdMarkupKind.MRAID,
                confidence = DetectionConfidence.HIGH,
                reasons = reasons
            )

            score >= 4 -> AdMarkupDetection(
                kind = AdMarkupKind.MRAID,
                confidence = DetectionConfidence.MEDIUM,
                reasons = reasons
            )

            else -> null
        }
    }

    private fun looksLikeHtml(content: String): Boolean {
        val trimmed = content.trimStart()
        if (trimmed.startsWith("<!doctype html", ignoreCase = true)) return true

        val lower = trimmed.lowercase()
        // Any of these tags anywhere in the text is enough; <a needs a trailing space so longer
        // tag names such as <abbr are not counted.
        return lower.contains("<html") ||
                lower.contains("<head") ||
                lower.contains("<body") ||
                lower.contains("<script") ||
                lower.contains("<meta") ||
                lower.contains("<div") ||
                lower.contains("<style") ||
                lower.contains("<a ") ||
                lower.contains("<!doctype html")
    }

    private fun tryParseRootTagName(content: String): String? {
        val document = createDoc(content)
        logV( "document=$document")
        // Null whenever createDoc fails; with namespace awareness on, tagName keeps any prefix.
        return document?.documentElement?.tagName
    }

    private fun createDoc(content: String): Document? {
        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            documentBuilderFactory.isNamespaceAware = true
            // Keep external entities and DTDs from being loaded where the parser supports it
            for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
            )) {
                // Each feature is set on its own, so one the parser doesn't support is skipped
                // without affecting the others.
                try {
                    documentBuilderFactory.setFeature(feature, false)
                } catch (_: Exception) {
                }
            }
            // A DTD can declare entities that expand without bound, so none is allowed. A parser
            // that can't refuse one doesn't get content that declares one.
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (_: Exception) {
                // This fallback match is case-sensitive and skips parsing entirely.
                if (content.contains("<!DOCTYPE")) return null
            }
            // Leading whitespace is trimmed because an XML declaration must come first or the
            // parse fails.
            val xmlSanitized = stripBom(content).trimStart()
            val dataSource = xmlSanitized.byteInputStream(Charsets.UTF_8)
            val docBuilder = documentBuilderFactory.newDocumentBuilder()
            return docBuilder.parse(dataSource).apply {
                documentElement?.normalize()
            }
        } catch (e: SAXException) {
            // Every failure is logged at verbose level and falls through to return null.
            logV("Could not create document due to ${e.stackTraceToString()}", e)
        } catch (e: IOException) {
            logV("Could not create document due to ${e.stackTraceToString()}", e)
        }
        catch (e: Exception) {
            logV("Could not create document due to ${e.stackTraceToString()}", e)
        }
        return null
    }

    /**
     * Removes at most one leading U+FEFF.
     */
    private fun stripBom(value: String): String =
        if (value.isNotEmpty() && value[0] == '\uFEFF') value.substring(1) else value


    private fun logV(msg: String, err: Throwable? = null) = RLog.v(RLog.Tag.FORMAT, "[AdFormatDetector] $msg", err)
    private fun logI(msg: String) {
        RLog.i(RLog.Tag.FORMAT, "[AdFormatDetector] $msg")
    }


}
