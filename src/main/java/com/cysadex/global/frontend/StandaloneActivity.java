package com.cysadex.global.frontend;

import com.cysadex.common.frontend.LoggedInActivity;

/**
 * Base for a logged-in screen that is the whole app on its own, without the tabbed main screen.
 */
public class StandaloneActivity extends LoggedInActivity
{
}
