// A stand-in for the VPN engine's periodic subscription-refresh job (com.jalderio.svpn.job), not the
// real library. In this app the subscription is loaded by the app itself (LineRepository.updateLines
// after sign-in) and the engine keeps no subscriptions of its own, so the job has nothing to fetch:
// schedule() has no work to start.
package com.jalderio.svpn.job

object SSRSubUpdateJob {
    fun schedule() {
    }
}
