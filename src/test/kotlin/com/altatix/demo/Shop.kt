/*
 * Serves a loopback shop for browser tests through LocalSite, routing each path to a handler that
 * builds an Answer. Without an account, "/" always serves the home. With an account, "/" serves
 * the sign-in form until the request carries the shop's cookie. The /login route checks the email
 * and password, then either sets the cookie or, when the account has a TOTP secret, sends the code
 * form that /verify checks. The orders route exists only when orders is non-null.
 */
package com.altatix.demo

import com.altatix.LocalSite
import com.altatix.automator.auth.Credentials
import com.altatix.automator.auth.Totp
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlin.text.Charsets.UTF_8

/**
 * A tiny shop on loopback for the browser tests: its home has a heading, a button and a list the
 * button fills from /api/orders ([orders], or nothing served when null). With an [account] the
 * home asks for a password first, then for the account's one-time code when it has a secret; a
 * sign-in sets the cookie named [session].
 */
internal fun shop(
    account: Credentials? = null,
    orders: String? = """[{"name":"Blue mug"}]""",
    session: String = "shop${System.nanoTime()}",
): LocalSite {
    // The cookie name comes from session, whose default includes System.nanoTime(), so shops
    // sharing one browser keep separate sign-ins; "/" only checks that the Cookie header contains
    // this name=value text.
    val cookie = "$session=in"
    fun page(title: String, body: String) = LocalSite.Answer("<!doctype html><title>$title</title>$body")
    val home = page(
        "Shop",
        """<h1>Orders</h1><button onclick="load()">Load orders</button><ul aria-label="Orders list"></ul>
        <script>async function load() {
          const items = await (await fetch('/api/orders')).json()
          document.querySelector('ul').innerHTML = items.map(i => '<li>' + i.name + '</li>').join('')
        }</script>""",
    )
    val signIn = page(
        "Sign in",
        """<form method="post" action="/login"><label>Email <input type="email" name="email"></label>
        <label>Password <input type="password" name="password"></label><button type="submit">Sign in</button></form>""",
    )
    val code = page("Code", """<form method="post" action="/verify"><label>Code <input name="code" autocomplete="one-time-code"></label></form>""")
    // Reads a urlencoded body: pairs split on '&', those without '=' are dropped, and the key and
    // value split at the first '='. A value such as "a=b" therefore keeps its '=', and a repeated
    // key keeps its last value.
    fun form(exchange: HttpExchange): Map<String, String> = String(exchange.requestBody.readAllBytes(), UTF_8)
        .split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('='), UTF_8) }
    // A 303 with Location "/" makes the browser fetch the home with GET, now carrying the cookie
    // just set, so the "/" check passes.
    fun signedIn(exchange: HttpExchange): LocalSite.Answer {
        exchange.responseHeaders.add("Set-Cookie", "$cookie; Path=/")
        exchange.responseHeaders.add("Location", "/")
        return LocalSite.Answer(ByteArray(0), status = 303)
    }
    val routes = mutableMapOf<String, (HttpExchange) -> LocalSite.Answer>(
        "/" to { exchange ->
            when {
                // Any path reaching this handler other than exactly "/" gets an empty 404, not the
                // home page.
                exchange.requestURI.path != "/" -> LocalSite.Answer(ByteArray(0), status = 404)
                // With an account, a request whose Cookie header lacks the shop's cookie gets the
                // sign-in form instead of the home.
                account != null && exchange.requestHeaders.getFirst("Cookie")?.contains(cookie) != true -> signIn
                else -> home
            }
        },
        "/login" to { exchange ->
            val sent = form(exchange)
            when {
                // No account, a wrong email or a wrong password all re-serve the sign-in form,
                // with no error text.
                account == null || sent["email"] != account.email || sent["password"] != account.password -> signIn
                // Without a secret, a correct password signs in at once; otherwise no cookie is
                // set until /verify accepts a code.
                account.totpSecret == null -> signedIn(exchange)
                else -> code
            }
        },
        "/verify" to { exchange ->
            val secret = account?.totpSecret
            val now = System.currentTimeMillis()
            // The code Totp.code gives for now and for 30 000 ms earlier are both accepted, so a
            // code read just before its window changes still signs in; any other code re-serves
            // the code form.
            if (secret != null && form(exchange)["code"] in setOf(Totp.code(secret, now), Totp.code(secret, now - 30_000))) {
                signedIn(exchange)
            } else {
                code
            }
        },
    )
    // With orders null, no /api/orders route is registered.
    orders?.let { body -> routes["/api/orders"] = { LocalSite.Answer(body, "application/json") } }
    return LocalSite(routes)
}
