/*
 * Checks that a voice the player cannot open leaves the service in place. The shadow media player
 * throws IOException for the Constants.OPEN_VOICE source. After create and startCommand, the test
 * still gets the service back, and its player is not playing.
 */
package com.rennovo.xyyd.services

import com.rennovo.xyyd.constants.Constants
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class VoicePlayServiceTest {

    @Test
    fun voiceThatCannotBeReadLeavesTheServiceRunning() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(Constants.OPEN_VOICE), IOException("unreachable"))
        val service = Robolectric.buildService(VoicePlayService::class.java).create().startCommand(0, 1).get()
        assertFalse(service.player!!.isPlaying)
    }
}
