// Stand-in for a phone reading an APK afresh each time it is opened: Robolectric keeps every APK it
// has parsed in a JVM-wide cache keyed by path, so getPackageArchiveInfo on a path it read before
// would answer with the first file that stood there, whatever the file holds now. Apps' files load
// afresh here; the system's framework, overlays and shared libraries keep Robolectric's cache.
package com.prinero.app.device;

import android.content.res.ApkAssets;
import android.content.res.loader.AssetsProvider;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.CppApkAssets;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowArscApkAssets9;

@Implements(value = ApkAssets.class, isInAndroidSdk = false)
public class ShadowFreshApkAssets extends ShadowArscApkAssets9 {
  // ApkAssets' PROPERTY_SYSTEM, PROPERTY_DYNAMIC (shared library) and PROPERTY_OVERLAY flags.
  private static final int CACHED = 1 | 2 | 8;

  @Implementation
  protected static long nativeLoad(int format, String path, int flags, AssetsProvider assets) throws IOException {
    if ((flags & CACHED) != 0) return ShadowArscApkAssets9.nativeLoad(format, path, flags, assets);
    CppApkAssets apk = CppApkAssets.Load(path, false);
    if (apk == null) throw new IOException("Failed to load asset path " + path);
    return Registries.NATIVE_APK_ASSETS_REGISTRY.register(apk);
  }
}
