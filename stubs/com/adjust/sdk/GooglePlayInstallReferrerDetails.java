// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): install referrer details.
package com.adjust.sdk;

public class GooglePlayInstallReferrerDetails {
    public String installReferrer;
    public long referrerClickTimestampSeconds;
    public long installBeginTimestampSeconds;
    public long referrerClickTimestampServerSeconds;
    public long installBeginTimestampServerSeconds;
    public String installVersion;
}
