// Stand-in for the ad consent SDK's ad provider, which no registry here serves.
package com.google.ads.consent;

public class AdProvider {

    private final String name;

    public AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
