package net.cyvenor.sdk;

public interface StatusListener
{
    void onStatusChanged();
}
