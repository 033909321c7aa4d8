package com.evsator.client

import com.evsator.PolicyServer
import com.evsator.client.VersionGate.Status
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VersionGateTest {
    private val policy = PolicyServer("")

    @After
    fun tearDown() = policy.close()

    private fun check(version: String, json: String = policy.json): Status {
        policy.json = json
        return runBlocking { VersionGate.checkStatus(RuntimeEnvironment.getApplication(), version) }
    }

    @Test
    fun belowTheMinimumIsBlockedWithTheDefaultMessage() {
        assertEquals(Status.Blocked("This version of EvsaTor is no longer supported. Please update from Google Play."),
            check("1.0", """{"minVersionAndroid":"1.1"}"""))
    }

    @Test
    fun threeRemindersForTheSameLatestThenBlocked() {
        val update = Status.UpdateAvailable("1.2 is out", "https://example.com/get")
        policy.json = """{"minVersionAndroid":"1.0","latestVersionAndroid":"1.2","updateMessage":"1.2 is out","downloadUrlAndroid":"https://example.com/get"}"""
        repeat(3) { assertEquals(update, check("1.0")) }
        assertEquals(Status.Blocked("1.2 is out You've been reminded 3 times - please update to keep using EvsaTor."), check("1.0"))

        // A new latest version starts the count again.
        val newer = """{"minVersionAndroid":"1.0","latestVersionAndroid":"1.3","updateMessage":"1.3 is out"}"""
        repeat(3) { assertEquals(Status.UpdateAvailable("1.3 is out", null), check("1.0", newer)) }
        // Reaching the latest clears the count.
        assertEquals(Status.UpToDate, check("1.3"))
        assertEquals(Status.UpdateAvailable("1.3 is out", null), check("1.0"))
    }

    @Test
    fun versionsCompareByNumber() {
        assertEquals(Status.UpToDate, check("1.10", """{"minVersionAndroid":"1.9"}"""))
        assertEquals(Status.Blocked("old"), check("1.9", """{"minVersionAndroid":"1.10","message":"old"}"""))
    }

    @Test
    fun malformedOrUnreachablePolicyFailsOpen() {
        assertEquals(Status.UpToDate, check("1.0", """{"latestVersionAndroid":"2.0"""))
        policy.close()
        assertEquals(Status.UpToDate, check("1.0"))
    }
}
