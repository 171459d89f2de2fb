// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one value and where it came from.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public String asString() {
        return value;
    }

    /** A static (absent) value gives 0; other text must parse as a long. */
    public long asLong() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + value + "] is not a long", e);
        }
    }

    /** A static (absent) value gives 0.0; other text must parse as a double. */
    public double asDouble() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0.0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + value + "] is not a double", e);
        }
    }

    /** A static (absent) value gives false; otherwise "true"/"1" or "false"/"0", any case. */
    public boolean asBoolean() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return false;
        String s = value.trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        throw new IllegalArgumentException("[" + value + "] is not a boolean");
    }

    public int getSource() {
        return source;
    }

    @Override
    public String toString() {
        return value;
    }
}
