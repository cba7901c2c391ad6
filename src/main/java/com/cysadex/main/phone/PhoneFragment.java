package com.cysadex.main.phone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.frontend.AppBadger;

/**
 * The phone page (call history and voicemail). Of the calls the app keeps only the number of
 * missed calls, which it shows; with none it says there are no recent calls.
 */
public class PhoneFragment extends Fragment
{
    private TextView text;

    public static PhoneFragment newInstance()
    {
        return new PhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        text = new TextView(requireContext());
        text.setGravity(Gravity.CENTER);
        return text;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        int missedCalls = Constants.getInt(AppBadger.PREF_NUM_MISSED_CALLS, 0);
        if (missedCalls > 0)
        {
            text.setText(getString(R.string.phone_missed_calls, missedCalls));
        }
        else
        {
            text.setText(R.string.phone_no_calls);
        }
    }
}
