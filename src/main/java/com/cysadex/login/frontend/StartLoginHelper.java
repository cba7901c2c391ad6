package com.cysadex.login.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

/**
 * Last step of the login flow: opens the main user interface on a mailbox.
 */
public class StartLoginHelper {
	private static final Logger log = new Logger(StartLoginHelper.class);

	private StartLoginHelper() {
	}

	/**
	 * Makes the mailbox current and starts the main UI class of PrimaryUIManager on it, on the
	 * given tab if there is one. The extras and data of the launching intent are passed on.
	 * PrimaryUIManager.showTab and showDefaultUI build their own intent with no room for them, so
	 * the same intent is built here.
	 */
	public static void launchMailboxOrTutorials(Activity activity,
	                                            long mailboxId,
	                                            AccountManagementInterface accountInterface,
	                                            TabEnum tab,
	                                            Bundle extras,
	                                            Uri data) {
		log.i("Launch mailbox ", mailboxId, " on tab ", tab);
		accountInterface.setCurrentMailbox(mailboxId);

		Intent intent = new Intent(activity, PrimaryUIManager.getMainUIClass());
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.setData(data);
		if (tab != null) {
			intent.putExtra("com.cysadex.cp.Telkomsel_12501.TabId", tab);
		}
		intent.putExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", mailboxId);
		activity.startActivity(intent);
	}
}
