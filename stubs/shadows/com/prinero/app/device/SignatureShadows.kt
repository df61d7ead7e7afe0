// Stand-in for the parts of Android's APK signature check that Robolectric cannot run, so that the
// app's own checks run on real signers: APK digests read the file through a channel instead of a
// mapped DirectByteBuffer, which the JVM keeps from Android's class, and SigningInfo answers with the
// signers it was built from, which Robolectric's own shadow hides.
package com.prinero.app.device

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.util.apk.MemoryMappedFileDataSource")
class ShadowApkDataSource {
  @RealObject private lateinit var real: Any

  @Implementation
  protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
    val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining()) check(channel.read(buffer, start + buffer.position()) >= 0) { "APK ends early" }
    buffer.flip()
    ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
  }
}

// No method is replaced: SigningInfo runs as Android's own.
@Implements(SigningInfo::class)
class ShadowRealSigningInfo
