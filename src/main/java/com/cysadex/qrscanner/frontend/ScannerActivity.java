package com.cysadex.qrscanner.frontend;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.util.Strings;

/**
 * Login through a QR code that holds a login link (android_id, subscriber and password
 * parameters). The camera is a device this build does not drive: the scanned text arrives as the
 * string extra EXTRA_SCANNED_TEXT. The link is read like a dynamic link and the provider's
 * branding is fetched.
 */
public class ScannerActivity extends StartLoginActivity {
	private static final Logger log = new Logger(ScannerActivity.class);

	public static final String EXTRA_SCANNED_TEXT = "com.cysadex.cp.Telkomsel_12501.ScannedText";

	private TextView messageView;

	public ScannerActivity() {
		super(Type.QR_SCANNER);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageView = new TextView(this);
		messageView.setText(R.string.login_scanner_prompt);
		setContentView(messageView);

		String scannedText = getIntent().getStringExtra(EXTRA_SCANNED_TEXT);
		if (scannedText != null) {
			onCodeScanned(scannedText);
		}
	}

	private void onCodeScanned(String scannedText) {
		// The text is not logged: it may hold a password.
		log.i("QR code scanned");
		Uri link = Uri.parse(scannedText);
		boolean providerStored = Constants.contains(Constants.PREF_SERVICE_PROVIDER_ID);
		if (link.isHierarchical()) {
			// Fetches the branding of the code's provider when no provider is stored yet.
			fetchUrlParams(link);
		}
		if (Strings.isEmpty(dynamicCdapId)) {
			log.i("No service provider ID in the QR code");
			messageView.setText(R.string.login_scanner_invalid_code);
			return;
		}

		log.user("Service provider id from QR code: ", dynamicCdapId);
		messageView.setText(R.string.please_wait);
		if (providerStored) {
			// fetchUrlParams keeps a stored provider; a scanned code replaces it.
			retrieveBranding(dynamicCdapId);
		}
	}

	/**
	 * The CDAP host could not be resolved after a scan, so there is no usable network.
	 */
	public void handleNoNetworkAfterQRScan() {
		log.i("No network after QR scan");
		messageView.setText(R.string.login_scanner_no_network);
	}
}
