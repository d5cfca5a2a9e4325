package group.betterliving.nodemores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// SKELETON: signatures only, to be written for real by [Remote].
object Remote {
    open class ApiException(message: String) : Exception(message)
    class HttpException(val code: Int, val json: JSONObject?) : ApiException("HTTP $code")
    class Plan(val name: String, private val numbers: JSONObject) {
        fun number(key: String): Int? = if (numbers.has(key)) numbers.optInt(key) else null
    }

    fun request(method: String, path: String, body: JSONObject?, token: String? = null): JSONObject = throw ApiException("TODO")
    fun deviceId(c: Context): String = "TODO"
    fun refresh(c: Context) {}
    fun featureOff(c: Context, key: String): Boolean = false
    fun maxGroups(c: Context): Int = 3
    fun maxMembers(c: Context): Int = 20
    fun planRingSeconds(c: Context): Int? = null
    fun planPauseSeconds(c: Context): Int? = null
    fun timingCustom(c: Context): Boolean = false
    fun analytics(c: Context, key: String): String = ""
    fun plans(c: Context): List<Plan> = emptyList()
    fun runProfiles(c: Context): JSONArray? = null
}
