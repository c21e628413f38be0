package com.dranefen.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Test fun firstRunAsksWhoUsesThePhoneThenShowsTheChildsHome() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ask = dialog()!!
        assertEquals("Who will use this phone?", shadowOf(ask as android.app.AlertDialog).title)
        ask.tap("My child")
        val shown = home.window.decorView.texts()
        assertTrue(shown.toString(), "Hi Champ!" in shown)
        assertTrue(shown.toString(), "0" in shown)      // the stars pill
    }
}
