/*
 * Pairs through woscollector links against a collector server started for each test, with
 * PAIRING_CODE mapped to ALLIANCE_ID. It covers a link arriving at a running activity, a code the
 * server refuses and a link with no code. Each case checks the alliance row, the message and what
 * SecureTokenStore holds.
 */
package com.calrinia.woscollector

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val server = startCollector()
    private val connected = app.getString(R.string.status_alliance_connected, ALLIANCE_ID)

    @After
    fun stopServer() = server.stop()

    @Test
    fun linkArrivingWhileOpenPairsAndANewStartKeepsIt() {
        val controller = launch()
        // The activity is already running, so this goes through onNewIntent; the spaces and lower
        // case must still pair.
        controller.newIntent(pairLink("%20abc123%20"))
        val activity = controller.get()
        waitFor { activity.value(R.id.allianceStatusRow) == connected }
        assertEquals(app.getString(R.string.pair_success), activity.text(R.id.errorText))
        assertTrue(SecureTokenStore(app).read().isNotBlank())
        // A fresh activity reads the alliance from preferences, so the pairing survives a new
        // start.
        assertEquals(connected, launch().get().value(R.id.allianceStatusRow))
    }

    @Test
    fun wrongCodeShowsTheServersMessageAndStaysPending() {
        val activity = launch(pairLink("WRONG")).get()
        waitFor { activity.text(R.id.errorText).isNotEmpty() }
        assertEquals(app.getString(R.string.pair_failed) + "\n알 수 없는 페어링 코드입니다.", activity.text(R.id.errorText))
        assertEquals(app.getString(R.string.status_alliance_pending), activity.value(R.id.allianceStatusRow))
        assertEquals("", SecureTokenStore(app).read())
    }

    @Test
    fun linkWithoutCodeIsInvalid() {
        val activity = launch(pairLink(null)).get()
        assertEquals(app.getString(R.string.pair_link_invalid), activity.text(R.id.errorText))
        assertEquals(0L, CollectorPreferences(app).allianceId)
    }
}
