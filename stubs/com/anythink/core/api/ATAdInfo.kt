// A stand-in for the AnyThink ad SDK's shown-ad description (com.anythink.core.api.ATAdInfo), not the
// real SDK: which placement the placeholder ad was shown for.
package com.anythink.core.api

class ATAdInfo(val placementId: String) {
    override fun toString(): String = "ATAdInfo(placementId=$placementId, network=placeholder)"
}
