/*
 * An IntentService whose work step shows a long toast through MVNotificationManager's application
 * context, whatever intent arrives.
 */
package com.privitro.multivariate_core.notifications

import android.app.IntentService
import android.content.Intent
import android.widget.Toast

internal class MVNotificationIntentService(name: String?) : IntentService(name) {
    override fun onHandleIntent(intent: Intent?) {
        Toast.makeText(
            MVNotificationManager.application?.applicationContext,
            "Check",
            Toast.LENGTH_LONG
        )
            .show()
    }
}
