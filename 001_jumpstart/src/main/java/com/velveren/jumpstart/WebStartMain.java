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
}
