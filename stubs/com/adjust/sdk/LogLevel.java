// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): log levels.
package com.adjust.sdk;

public enum LogLevel {
    INFO
}
