package com.cytetro.casualhookup;

/**
 * Holds the push-message permission name, scoped under the application id.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission string for registering with the push notification service.
     */
    public static final String C2D_MESSAGE = "com.casualhookup.android.permission.C2D_MESSAGE";
  }
}
