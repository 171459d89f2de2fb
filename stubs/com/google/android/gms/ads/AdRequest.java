// Stand-in for the AdMob ad request (built empty by AdmobAdapter).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
