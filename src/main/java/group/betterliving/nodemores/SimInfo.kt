package group.betterliving.nodemores

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/** Which SIM a call went through, as far as the phone lets us see. */
object SimInfo {

    /**
     * The number and the carrier (else the account's label) of the SIM behind [handle];
     * ("", "") when it is unknown or READ_PHONE_STATE isn't granted.
     */
    fun describe(c: Context, handle: PhoneAccountHandle?): Pair<String, String> {
        if (handle == null || c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) return "" to ""
        return try {
            val account = c.getSystemService(TelecomManager::class.java).getPhoneAccount(handle)
                ?: return "" to ""
            val number = (account.subscriptionAddress ?: account.address)?.schemeSpecificPart.orEmpty()
            // The subscription of an account can be asked for from Android 11 on.
            val carrier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sub = c.getSystemService(TelephonyManager::class.java).getSubscriptionId(handle)
                c.getSystemService(SubscriptionManager::class.java)
                    .getActiveSubscriptionInfo(sub)?.carrierName?.toString()
            } else null
            number to (carrier?.takeIf { it.isNotBlank() } ?: account.label?.toString().orEmpty())
        } catch (e: SecurityException) {
            "" to ""
        }
    }
}
