/*
 * Each instance passes its own new LoginActivityImpl to the ImplActivity base constructor.
 */
package com.ld.sdk;

/**
 * The SDK's login activity: its pages are run by LoginActivityImpl.
 */
public class LoginActivity extends ImplActivity {

    public LoginActivity() {
        super(new LoginActivityImpl());
    }
}
