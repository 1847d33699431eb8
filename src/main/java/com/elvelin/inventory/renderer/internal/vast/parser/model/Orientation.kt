package com.elvelin.inventory.renderer.internal.vast.parser.model

/** The orientation a creative is picked for. */
enum class Orientation { PORTRAIT, LANDSCAPE, UNSPECIFIED }
