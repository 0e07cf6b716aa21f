package com.callebex.sdk.service.api.enumerator;

/**
 * The key server environments. The system property "callebex.url", read here, points all three at
 * another server (e.g. http://127.0.0.1:port/).
 */
public enum Url {
    QA("https://qa.callebex.invalid/"),
    SANDBOX("https://sandbox.callebex.invalid/"),
    PRODUCTION("https://api.callebex.invalid/");

    private final String url;

    Url(String url) {
        this.url = url;
    }

    public String getUrl() {
        String address = System.getProperty("callebex.url", url);
        return address.endsWith("/") ? address : address + "/";
    }
}
