package com.quamefen.branchclient

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start under Robolectric as its host (see README), not a test: surefire's default
 * includes leave it out. Does the host's part only: shows MainActivity, starts GoBackendService
 * with the intent the activity asked for, keeps both running for -Dseconds, then destroys them.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(activity.get().application).nextStartedService
        val service = Robolectric.buildService(GoBackendService::class.java, intent).create().startCommand(0, 1)
        Thread.sleep(System.getProperty("seconds", "30").toLong() * 1000)
        activity.pause().stop().destroy()
        service.destroy()
    }
}
