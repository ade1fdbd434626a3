// Part of the backend stand-in: the loyalty programme, state in memory. Under /apps/buddies:
// loyalty/balance (GET ?phone_number=), points (PUT, redeem), loyalty/checkin (POST, with a
// cooldown and a maximum) and loyalty/pin (POST check_account, set_pin, verify_pin). A check-in or
// a redemption sends a message to that phone's notification stream.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

class LoyaltyStub(
    private val stub: BackendStub,
    private val cooldownSeconds: Long = 86400,
    private val maxPoints: Int = 20,
    private val maxPinAttempts: Int = 3,
) {
    class Account(var pin: String) {
        var balance = 0
        var lastCheckInMs = 0L
        var attemptsLeft = 0
        var lockedUntil = 0L
    }

    /** Accounts by phone number. */
    val accounts = HashMap<String, Account>()

    fun handle(exchange: HttpExchange, endpoint: String) {
        val reply = synchronized(accounts) {
            when (endpoint) {
                "loyalty/balance" -> balance(stub.query(exchange)["phone_number"].orEmpty())
                "points" -> redeem(stub.body(exchange))
                "loyalty/checkin" -> checkIn(stub.body(exchange))
                "loyalty/pin" -> pin(stub.body(exchange))
                else -> null
            }
        }
        if (reply == null) stub.reply(exchange, 404, JSONObject().put("success", false))
        else stub.reply(exchange, 200, reply)
    }

    private fun notify(phone: String, message: String) {
        stub.publish("notifications/device/$phone", JSONObject().put("message", message).put("type", "success"))
    }

    private fun balance(phone: String): JSONObject {
        val account = accounts[phone]
            ?: return JSONObject().put("success", false).put("postway_opt_in", false)
                .put("message", "This number isn't enrolled in the loyalty program.")
        return JSONObject().put("success", true).put("phone_number", phone).put("balance", account.balance)
            .put("postway_opt_in", true).put("postway_notifications", true)
    }

    private fun redeem(body: JSONObject): JSONObject {
        val phone = body.optString("phone_number")
        val account = accounts[phone] ?: return JSONObject().put("success", false).put("message", "Not enrolled.")
        val points = body.optInt("points_to_redeem")
        if (points <= 0 || points > account.balance) {
            return JSONObject().put("success", false).put("message", "Only ${account.balance} points to redeem.")
        }
        account.balance -= points
        notify(phone, "You redeemed $points points. Thank you!")
        return JSONObject().put("success", true).put("balance", account.balance).put("dollar_value", points.toDouble())
    }

    private fun checkIn(body: JSONObject): JSONObject {
        val phone = body.optString("phone_number")
        val account = accounts[phone] ?: return JSONObject().put("success", false).put("message", "Not enrolled.")
        val now = System.currentTimeMillis()
        return when {
            account.balance >= maxPoints ->
                JSONObject().put("success", false).put("message", "Maximum points reached! Redeem to continue earning.")
            now - account.lastCheckInMs < cooldownSeconds * 1000 ->
                JSONObject().put("success", false).put("message", "You already checked in. Come back later!")
            else -> {
                account.balance++
                account.lastCheckInMs = now
                notify(phone, "Checked in! You now have ${account.balance} points.")
                JSONObject().put("success", true).put("message", "Checked in! +1 point").put("balance", account.balance)
            }
        }
    }

    private fun pin(body: JSONObject): JSONObject? {
        val phone = body.optString("phone_number")
        val account = accounts[phone]
        val now = System.currentTimeMillis()
        return when (body.optString("action")) {
            "check_account" -> JSONObject().put("exists", account != null).put("has_pin", account != null)
                .put("locked", account != null && account.lockedUntil > now)
            "set_pin" -> if (account != null) {
                JSONObject().put("success", false).put("message", "This number already has a PIN.")
            } else {
                accounts[phone] = Account(body.optString("pin")).apply { attemptsLeft = maxPinAttempts }
                JSONObject().put("success", true)
            }
            "verify_pin" -> when {
                account == null -> JSONObject().put("success", false).put("message", "No account for this number.")
                account.lockedUntil > now -> JSONObject().put("success", false).put("locked_until", account.lockedUntil / 1000)
                account.pin == body.optString("pin") -> {
                    account.attemptsLeft = maxPinAttempts
                    JSONObject().put("success", true)
                }
                else -> {
                    account.attemptsLeft--
                    if (account.attemptsLeft <= 0) {
                        account.lockedUntil = now + 15 * 60 * 1000
                        account.attemptsLeft = maxPinAttempts
                        JSONObject().put("success", false).put("locked_until", account.lockedUntil / 1000)
                    } else JSONObject().put("success", false).put("attempts_remaining", account.attemptsLeft)
                }
            }
            else -> null
        }
    }
}
