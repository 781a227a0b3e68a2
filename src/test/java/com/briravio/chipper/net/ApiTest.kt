/*
 * Checks Api sign-in against the StandIns server. Calls made while signed out fail with a message,
 * and the right password stores a cookie and opens /api/state. Repeated wrong passwords lock
 * login. login returns null on success and an error message otherwise.
 */
package com.briravio.chipper.net

import com.briravio.chipper.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test fun loginKeepsTheCookieAndOpensTheApi() = StandIns().use { s ->
        val api = s.model().api
        runBlocking {
            assertFalse(api.signedIn())
            assertEquals("Signed out. Connect again.", runCatching { api.get("/api/state") }.exceptionOrNull()?.message)
            // A null result means the login succeeded.
            assertNull(api.login(s.password))
            assertTrue(api.prefs.cookie.isNotEmpty())
            assertTrue(api.signedIn())
            assertTrue(api.get("/api/state").has("jobs"))
        }
    }

    @Test fun wrongPasswordsAreRefusedThenLocked() = StandIns().use { s ->
        val api = s.model().api
        runBlocking {
            // Four wrong tries each report a wrong password; the fifth reports the lock.
            repeat(4) { assertEquals("Wrong password.", api.login("nope")) }
            assertEquals("Too many wrong tries. Locked for 15 minutes.", api.login("nope"))
            // Locked: even the right password is refused, and no cookie is kept.
            assertEquals("Too many wrong tries. Locked for 15 minutes.", api.login(s.password))
            assertEquals("", api.prefs.cookie)
        }
    }
}
