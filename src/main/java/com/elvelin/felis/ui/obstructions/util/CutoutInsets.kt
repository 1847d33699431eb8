/*
 * Holds the inset of a display cutout on each of the four sides.
 */
package com.elvelin.felis.ui.obstructions.util

data class CutoutInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)
