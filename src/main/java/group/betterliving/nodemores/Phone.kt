package group.betterliving.nodemores

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/** SIM and radio lookups over the phone's telephony stack. */
object Phone {

    /** Why the phone can't reach a mobile network right now: airplane mode is on,
     *  the radio is off, or there is no service. Null when the network looks usable,
     *  or when the state can't be read. */
    fun noNetworkReason(c: Context, sim: String = "ask"): String? {
        // Airplane mode is checked before the permission check, so it is reported even without
        // READ_PHONE_STATE.
        if (Settings.Global.getInt(c.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) return "airplane mode is on"
        // Without READ_PHONE_STATE the service state can't be read, so this reports "no reason"
        // rather than guessing.
        if (!granted(c, Manifest.permission.READ_PHONE_STATE)) return null
        return runCatching {
            // If the chosen SIM doesn't resolve to a subscription, the default TelephonyManager is
            // used instead.
            val tm = c.getSystemService(TelephonyManager::class.java)
                .let { m -> subscriptionFor(c, sim)?.let { m.createForSubscriptionId(it) } ?: m }
            // A null service state falls through to else and yields null.
            when (tm.serviceState?.state) {
                ServiceState.STATE_POWER_OFF -> "the mobile network is off"
                ServiceState.STATE_OUT_OF_SERVICE,
                ServiceState.STATE_EMERGENCY_ONLY -> "no service"
                else -> null
            }
        }.getOrNull()
    }

    /** This app is the phone's default dialer. */
    fun isDefaultDialer(c: Context): Boolean =
        (c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
            .defaultDialerPackage == c.packageName

    private fun granted(c: Context, perm: String) =
        c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    private fun subscriptionFor(c: Context, sim: String): Int? {
        // The SIM choice is 1-based and the slot index is 0-based, so "2" gives slot 1. A
        // non-numeric choice such as "ask" gives null.
        val slot = sim.toIntOrNull()?.minus(1) ?: return null
        if (!granted(c, Manifest.permission.READ_PHONE_STATE)) return null
        return runCatching { c.getSystemService(SubscriptionManager::class.java).getActiveSubscriptionInfoForSimSlotIndex(slot)?.subscriptionId }.getOrNull()
    }

    /** An [SmsManager] bound to the chosen SIM when it can be resolved, else the default one.
     *  Uses `createForSubscriptionId` on API 31+ and `getSmsManagerForSubscriptionId` below it. */
    fun smsManager(c: Context, sim: String): SmsManager {
        val sub = subscriptionFor(c, sim)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = c.getSystemService(SmsManager::class.java)
            if (sub != null) mgr.createForSubscriptionId(sub) else mgr
        } else {
            if (sub != null) SmsManager.getSmsManagerForSubscriptionId(sub) else SmsManager.getDefault()
        }
    }

    /** Number of call-capable phone accounts; 0 without READ_PHONE_STATE or on error. */
    fun simCount(c: Context): Int {
        if (!granted(c, Manifest.permission.READ_PHONE_STATE)) return 0
        return runCatching { (c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).callCapablePhoneAccounts.size }.getOrNull() ?: 0
    }

    /** The PhoneAccount for a chosen SIM slot ("1" or "2") - used to route a call out
     *  THROUGH that SIM. Null when the slot isn't known or matched. */
    fun simAccount(c: Context, sim: String): PhoneAccountHandle? {
        // Here slot holds the subscription id returned by subscriptionFor, not the slot index.
        val slot = subscriptionFor(c, sim) ?: return null
        return runCatching {
            val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val accounts = tm.callCapablePhoneAccounts
            // On API 30+ each account handle is mapped to its subscription id directly. Below
            // that, an account matches if its id equals the subscription id or starts with the
            // SIM's ICCID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val phone = c.getSystemService(TelephonyManager::class.java)
                accounts.firstOrNull { phone.getSubscriptionId(it) == slot }
            } else {
                val iccId = c.getSystemService(SubscriptionManager::class.java)
                    .getActiveSubscriptionInfo(slot)?.iccId
                accounts.firstOrNull { it.id == slot.toString() || (iccId != null && it.id.startsWith(iccId)) }
            }
        }.getOrNull()
    }
}
