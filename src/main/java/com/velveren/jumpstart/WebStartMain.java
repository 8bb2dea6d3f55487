/*
 * Runs the doMain pipeline without the GUI setup, cookie manager or HTTP authenticator, so any
 * existing defaults stay in place and authenticationInteractor remains null; the security manager
 * is still cleared.
 */
package com.velveren.jumpstart;

public class WebStartMain extends Main {


    public static void main(String[] args) {
        new WebStartMain().doMain(args);
    }

    @Override
    protected void prepareGUI() {
    }

    @Override
    protected void prepareCookieManager() {
    }

    @Override
    protected void prepareHTTPAuthenticator() {
    }

    @Override
    protected AllLogger createAllLogger() {
        return super.createAllLogger();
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
