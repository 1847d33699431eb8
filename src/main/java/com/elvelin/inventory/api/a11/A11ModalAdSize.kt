package com.elvelin.inventory.api.a11

/** The size of an ad shown in a host view: a banner size or the MREC. */
sealed interface A11ModalAdSize

/** Medium rectangle, 300×250 dp. */
data object A11MrecSize : A11ModalAdSize
