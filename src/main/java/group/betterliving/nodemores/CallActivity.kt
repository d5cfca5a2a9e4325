package group.betterliving.nodemores

import android.app.Activity

// SKELETON: signatures only, to be written for real by [Call screen].
class CallActivity : Activity() {
    companion object {
        fun refresh() {}
    }
}
