/*
 * Settings screen built from the preferences_headers resource. It trims and wires up the header
 * list, makes the action-bar home button go back and limits which fragments may be opened. It also
 * passes permission results on to a single registered listener.
 */
package com.quameto.android.solitaires;

import android.view.MenuItem;

import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsActivityV2 extends AppCompatPreferenceActivity {

    private PermissionResultListener mPermissionResultListener;

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preferences_headers, target);

        // Iterator removal lets the purchase header be dropped mid-walk when D.GOOGLE_IAP is off.
        // The consent and contact headers get their launch intents.
        Iterator<Header> iter = target.iterator();
        while (iter.hasNext()) {
            Header header = iter.next();

            if (!D.GOOGLE_IAP && header.id == R.id.preference_header_purchase) {
                iter.remove();
            } else if (header.id == R.id.preference_header_consent) {
                header.intent = ConsentRequestActivity.prepareIntent();
            } else if (header.id == R.id.preference_header_contact_us) {
                header.intent = ContactUsActivity.prepareIntent();
            }
        }

        try {
            // Any exception from showing the up arrow, such as when no action bar exists, is
            // ignored.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// If going back throws, the item falls through to the default handling.
		if (id == android.R.id.home) {
            try {
                onBackPressed();
                return true;
            } catch (Exception e) {   }
        }
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }

        // Only fragments named by a header in the resource may be opened. The list is reloaded
        // here without the filtering done in onBuildHeaders.
        List<Header> headers = new ArrayList<>();
        loadHeadersFromResource(R.xml.preferences_headers, headers);

        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Holds a single listener; setting another replaces it, and null stops forwarding.
	 */
	public void setPermissionResultListener(PermissionResultListener permissionResultListener) {
		this.mPermissionResultListener = permissionResultListener;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwarded after the default handling, passing on only the request code and the grant
		// results.
		if (mPermissionResultListener != null) {
			mPermissionResultListener.onPermissionResult(requestCode, grantResults);
		}
	}
}
