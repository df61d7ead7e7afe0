package com.prinero.app

import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsAndLoadsTheModule() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication()
    val module = (app as ReactApplication).reactHost.module("StowStorage")
    assertSame(app, module.appContext.reactContext)
  }
}
