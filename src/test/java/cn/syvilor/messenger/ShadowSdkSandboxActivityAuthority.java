/*
 * A Robolectric shadow bound by class name to a platform class outside the public SDK. It answers
 * the sandbox check for every intent, so starting a tab's child activity goes on as it would on a
 * device.
 */
package cn.syvilor.messenger;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's answer to "is this an SDK-sandbox activity?", which ActivityThread asks when
 * LocalActivityManager starts a tab's child activity. Robolectric's package manager can't answer
 * it; on a device the app's own activities are never sandbox activities.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    // Always false, so every intent is treated as an ordinary activity start.
    return false;
  }
}
