package com.galsatix.vpn.repository

/**
 * Two line kind codes, Normal as 1 and Senior as 2.
 */
object LineType {
    const val Normal = 1
    const val Senior = 2
}
