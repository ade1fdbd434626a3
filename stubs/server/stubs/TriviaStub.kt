// Part of the backend stand-in: the trivia game's server, which can't be had here. A plain stand-in
// that lets the app's trivia code run, state in memory. API base /trivia (register, answer,
// suggest, join_team); streams /sse/trivia/global and /sse/trivia/device/{phone}. Scoring is the
// quiz master's: POST /staff/trivia/score {"phoneNumber" (captain), "answer", "correct"}.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class TriviaStub(private val stub: BackendStub, private val maxTeamSize: Int = 8) {
    class Team(val code: String, val name: String, val captainPhone: String) {
        val members = mutableListOf<String>()
        val answers = mutableListOf<String>()
    }

    /** Teams by captain phone. */
    val teams = ConcurrentHashMap<String, Team>()

    fun handle(exchange: HttpExchange, endpoint: String) {
        val body = stub.body(exchange)
        val reply = synchronized(teams) {
            when (endpoint) {
                "register" -> register(body)
                "answer" -> answer(body)
                "suggest" -> suggest(body)
                "join_team" -> joinTeam(body)
                else -> null
            }
        }
        if (reply == null) stub.reply(exchange, 404, JSONObject().put("status", "error"))
        else stub.reply(exchange, 200, reply)
    }

    /** The same code for a phone that already has a team; a new team needs a name. */
    private fun register(body: JSONObject): JSONObject {
        val phone = body.optString("phoneNumber")
        val name = body.optString("teamName")
        val team = teams[phone] ?: if (name.isBlank() || phone.isBlank()) null else {
            var code: String
            do code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            while (teams.values.any { it.code == code })
            Team(code, name, phone).also { teams[phone] = it }
        }
        return if (team == null) JSONObject().put("status", "error").put("error", "Team name required")
        else JSONObject().put("status", "success").put("team_code", team.code).put("team_name", team.name)
    }

    private fun answer(body: JSONObject): JSONObject {
        val phone = body.optString("phoneNumber")
        val team = teams[phone] ?: return JSONObject().put("status", "error").put("error", "Unknown team")
        val answer = body.optString("answer")
        team.answers.add(answer)
        stub.publish("trivia/global", JSONObject().put("type", "answer_submitted").put("phoneNumber", phone).put("answer", answer))
        return JSONObject().put("status", "success")
    }

    private fun suggest(body: JSONObject): JSONObject {
        val team = teams[body.optString("teamPhone")] ?: return JSONObject().put("status", "error").put("error", "Unknown team")
        stub.publish("trivia/device/${team.captainPhone}", JSONObject().put("type", "team_suggestion")
            .put("memberPhone", body.optString("phoneNumber")).put("suggestion", body.optString("answer")))
        return JSONObject().put("status", "success")
    }

    private fun joinTeam(body: JSONObject): JSONObject {
        val team = teams.values.firstOrNull { it.code.equals(body.optString("team_code").trim(), ignoreCase = true) }
            ?: return JSONObject().put("ok", false).put("error", "unknown_code")
        val phone = body.optString("member_phone")
        if (phone !in team.members) {
            if (team.members.size + 1 >= maxTeamSize) return JSONObject().put("ok", false).put("error", "team_full")
            team.members.add(phone)
        }
        stub.publish("trivia/device/${team.captainPhone}", JSONObject().put("type", "team_member_joined")
            .put("memberPhone", phone).put("maxSize", maxTeamSize).put("teamSize", team.members.size + 1))
        return JSONObject().put("ok", true).put("captain_phone", team.captainPhone).put("team_name", team.name)
    }

    /** The quiz master marks a team's answer right or wrong. */
    fun score(exchange: HttpExchange) {
        val body = stub.body(exchange)
        val team = teams[body.optString("phoneNumber")]
        if (team == null) {
            stub.reply(exchange, 404, JSONObject().put("success", false).put("error", "Unknown team"))
            return
        }
        val correct = body.optBoolean("correct")
        val answer = body.optString("answer")
        val label = if (correct) "correct" else "wrong"
        stub.publish("trivia/global", JSONObject().put("type", "answer_scored").put("score_label", label).put("answer_data", answer))
        val feedback = JSONObject().put("type", "answer_feedback").put("correct", correct)
            .put("message", if (correct) "\"$answer\" is correct!" else "\"$answer\" is wrong.")
        (team.members + team.captainPhone).forEach { stub.publish("trivia/device/$it", feedback) }
        stub.reply(exchange, 200, JSONObject().put("success", true))
    }
}
