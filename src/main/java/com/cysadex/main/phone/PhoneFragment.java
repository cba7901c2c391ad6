package com.cysadex.main.phone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.cp.Telkomsel_12501.R;

/**
 * The phone page (call history and voicemail). The app keeps no call history yet, so it shows
 * that there are no recent calls.
 */
public class PhoneFragment extends Fragment
{
    public static PhoneFragment newInstance()
    {
        return new PhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TextView text = new TextView(requireContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.phone_no_calls);
        return text;
    }
}
