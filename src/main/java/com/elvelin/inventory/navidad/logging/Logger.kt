package com.elvelin.inventory.navidad.logging

import com.elvelin.felis.base.utils.Logger

private val LOGGER = Logger("navidad")

/** The navidad logger: Android log tag "navidad". */
fun logger(): Logger = LOGGER
