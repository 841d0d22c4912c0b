package com.galsatix.vpn.repository

/**
 * Return codes of LineRepository.autoSelectLine: no line, a new line chosen, or the line
 * unchanged.
 */
object AutoSelectResult {
    const val None = 1
    const val Success = 2
    const val Similar = 3
}
