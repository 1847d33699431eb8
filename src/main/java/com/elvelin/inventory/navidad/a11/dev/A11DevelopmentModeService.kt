package com.elvelin.inventory.navidad.a11.dev

/** The app's development-mode settings; handed in by the SDK's caller. */
interface A11DevelopmentModeService
