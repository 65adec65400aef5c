package com.altatix.demo.video

import com.altatix.client.request.ChromeNetworkRequest
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.StepCall

/**
 * Attaches the API calls the browser made to the step they belong to, and resolves each one to
 * its endpoint's handler in the scenario repo.
 *
 * Pure join: it never reads the network. Chrome already saw the requests; we just line them up in
 * time.
 */
object StepCalls {
    /** Window, in ms, that counts a request as caused by a step. */
    const val CALL_MS = 3_000L

    /**
     * A step is written as it being done. A request observed fractionally before the action's time
     * is therefore still that action, not the last one — the page wasn't yet on the next URL.
     */
    private const val EARLY_MS = 50L

    /** Most calls kept per step. */
    private const val MAX_CALLS = 12

    private const val ENDPOINT = "endpoint"

    /** `{id}`, `:id`, `<id>`, `[id]`, a bare `*` — all mean "one segment". */
    private val VARIABLE = Regex("""\{[^}]*}|:[^/]+|<[^>]*>|\[[^]]*]|\*""")

    fun of(
        moments: List<Long>,
        requests: List<ChromeNetworkRequest>,
        endpoints: List<DemoCandidate>,
    ): List<List<StepCall>> {
        // Ties keep their input order because sortedBy is stable, so among steps with the same
        // moment the later index owns the request.
        val order = moments.indices.sortedBy { moments[it] }
        val byStep = List(moments.size) { mutableListOf<StepCall>() }

        requests.sortedBy { it.at }.forEach { request ->
            // The last action at or before the request. Nothing after it — that's not ours to claim.
            // A request a heartbeat early was made by THIS action; one earlier than that is older
            // still and belongs to no step.
            val owner =
                order.lastOrNull { idx -> moments[idx] <= request.at + EARLY_MS } ?: return@forEach
            // Only requests up to CALL_MS after the owning moment are kept. One up to EARLY_MS
            // before it gives a negative gap and still counts.
            if (request.at - moments[owner] > CALL_MS) return@forEach
            val endpoint = match(request.method, request.path, endpoints)

            byStep[owner] +=
                StepCall(
                    method = request.method,
                    path = request.path,
                    status = request.status,
                    handler = endpoint?.let(::handlerOf),
                    file = endpoint?.file,
                    line = endpoint?.line,
                )
        }
        // Requests were added in time order, so each step keeps its earliest MAX_CALLS calls.
        return byStep.map { it.take(MAX_CALLS) }
    }

    /** The most specific endpoint that could serve [method] [path], if any can. */
    fun match(method: String, path: String, endpoints: List<DemoCandidate>): DemoCandidate? {
        val asked = segments(path)
        // The score is literal * 2 plus 1 for a declared method, so a method only breaks ties. For
        // example, `/users/settings` scores 4 or 5 and `/users/{id}` scores 2 or 3.
        return endpoints
            .asSequence()
            .filter { it.kind == ENDPOINT && (it.method == null || it.method.equals(method, ignoreCase = true)) }
            .mapNotNull { endpoint -> matchRoute(endpoint = endpoint, asked = asked) }
            // More literal segments wins: `/users/{id}` must not shadow `/users/settings`.
            .maxByOrNull { (endpoint, literal) -> literal * 2 + if (endpoint.method != null) 1 else 0 }
            ?.first
    }

    /** `"GetUsers.kt:42"` — file name and line, so a reader can tell two handlers in one file apart. */
    private fun handlerOf(endpoint: DemoCandidate): String =
        endpoint.file.substringAfterLast('/') + ":" + endpoint.line

    /**
     * The query is dropped and empty segments vanish, so `/a//b/?x=1` and `a/b` both give [a, b].
     */
    private fun segments(path: String): List<String> =
        path.substringBefore('?').trim('/').split('/').filter { it.isNotEmpty() }

    private fun matchRoute(endpoint: DemoCandidate, asked: List<String>): Pair<DemoCandidate, Int>? {
        val route = segments(endpoint.path)
        // A variable stands for exactly one segment, so routes of another length can never match.
        if (route.size != asked.size) return null

        var literal = 0
        for (i in route.indices) {
            when {
                VARIABLE.matches(route[i]) -> Unit

                // Literal segments compare case-sensitively, unlike the method.
                route[i].equals(asked[i], ignoreCase = false) -> literal++

                else -> return null
            }
        }
        return endpoint to literal
    }
}
