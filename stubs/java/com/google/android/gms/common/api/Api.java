// Stands in for com.google.android.gms.common.api.Api (an API handle given to addApi) of Google Play services.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
