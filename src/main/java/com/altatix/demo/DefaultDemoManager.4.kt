package com.altatix.demo

import com.altatix.client.response.DemoSignInResponse
import com.altatix.demo.capture.SceneCapturer
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

class DefaultDemoManager(
    private val workspace: () -> Path?,
    private val capturer: SceneCapturer,
    private val accounts: DemoAccounts,
) : DemoManager {

  override suspend fun signIn(origin: String, timeoutMs: Long): DemoSignInResponse {
    requireApp(origin)
    val root = workspace() ?: throw DemoException(409, "Open a folder first.")
    val base = ready(origin)
    val open = capturer.look(base, null)
    // An already signed-in app is a quick no-op, not an error.
    if (!open.signIn) return DemoSignInResponse("signed-in", "already", open)

    // Kept so a failed bot sign-in still shows up in the final reason.
    var cause: DemoException? = null

    // A saved test account signs in by itself. Loading it blocks, so it runs on the IO pool.
    runInterruptible(Dispatchers.IO) { accounts.load(root, base) }?.let { account ->
      try {
        val signed = capturer.botSignIn(base, account)
        keepSignIn(base)
        return DemoSignInResponse("signed-in", "bot", signed, account = account.email)
      } catch (e: DemoException) {
        cause = e
      }
    }

    // With no saved account, or one that did not sign in, wait for a person to do it.
    val waited = try {
      // Only DemoException falls through to the failure report; other errors propagate.
      val signed = capturer.awaitSignIn(base, timeoutMs)
      keepSignIn(base)
      return DemoSignInResponse("signed-in", "person", signed)
    } catch (e: DemoException) {
      e
    }

    // runCatching also catches cancellation; ensureActive rethrows it when this coroutine was
    // cancelled, while any other failure only leaves the final look null.
    val look = runCatching { capturer.look(base, null) }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        .getOrNull()
    // The bot failure comes first, then the wait failure, so "A." and "B." give "A. B."; with no
    // saved account only the wait message remains.
    val reason = listOfNotNull(cause?.message, waited.message).joinToString(" ")
    return DemoSignInResponse("failed", look = look, reason = reason)
  }

  // Refresh the saved session after a sign-in; a failure here does not fail the sign-in.
  private suspend fun keepSignIn(origin: String) {
    val root = workspace() ?: return
    runCatching { accounts.keepSession(root, origin) }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
  }

  // Bring the app up, check that it answers, and return the address to use.
  private suspend fun ready(origin: String): String {
    val app = startApp(origin)
    if (app.state != "ready") {
      throw DemoException(409, app.problem ?: "Nothing answers at $origin.")
    }
    // With no url from the app, the given origin is used.
    return app.url ?: origin
  }

  companion object
}
