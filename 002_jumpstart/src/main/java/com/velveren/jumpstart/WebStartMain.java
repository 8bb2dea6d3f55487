package com.velveren.jumpstart;

/**
 * Keeps the host's look and feel, cookie handler and authenticator; authHandler therefore stays
 * null.
 */
public class WebStartMain extends Main {
    public static void main(String[] args) {
        new WebStartMain().run(args);
    }

    @Override
    protected void applyLookAndFeel() {
        // do nothing
    }

    @Override
    protected void installCookieManager() {
        // do nothing
    }

    @Override
    protected void installAuthenticator() {
        // do nothing
    }

    @Override
    protected JumpStartUi createUi() {
        return super.createUi();
    }
}
