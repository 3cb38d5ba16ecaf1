package com.calvivik.view.base;

/**
 * Base of the common-group picking screens; they close as the contact-picking chain does.
 */
public class BaseHRCommonActivity extends BaseHrActivity {
}
