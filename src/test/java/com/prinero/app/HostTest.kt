package com.prinero.app

import android.os.Looper
import com.facebook.react.ReactApplication
import java.time.Duration
import org.junit.Assert.assertThrows
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls reach the module the way JS does: through the host that MainApplication starts. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  val app = RuntimeEnvironment.getApplication()
  val host get() = (app as ReactApplication).reactHost

  fun call(function: String, vararg args: Any?) = host.call("StowStorage", function, *args)

  /** The message of the error a call fails with, as JS receives it. */
  fun error(function: String, vararg args: Any?) = assertThrows(Exception::class.java) { call(function, *args) }.message

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun started() = shadowOf(app).nextStartedActivity
}
