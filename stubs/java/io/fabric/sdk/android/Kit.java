package io.fabric.sdk.android;

/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), which no registry serves: a service started
 * with Fabric.with.
 */
public abstract class Kit {
}
