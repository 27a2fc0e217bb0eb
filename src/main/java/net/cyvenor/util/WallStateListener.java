/*
 * One-method callback for a change in wall state, taking no arguments.
 */
package net.cyvenor.util;

public interface WallStateListener
{
    void onStateChanged();
}
