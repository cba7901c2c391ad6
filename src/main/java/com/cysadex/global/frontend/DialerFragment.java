/*
 * Builds its layout in code rather than from XML: a phone-type text field above a Call button. A
 * click trims the entered text. When anything remains, it asks Koin for a CallHelper bound to this
 * fragment's context and starts a VoIP call.
 */
package com.cysadex.global.frontend;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.cysadex.call.OutgoingType;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * Dialer page of the add-call screen: a number field and a Call button that starts a VoIP call
 * to the number through CallHelper.
 */
public class DialerFragment extends Fragment
{
    private static final Logger log = new Logger(DialerFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText number = new EditText(requireContext());
        // TYPE_CLASS_PHONE brings up a phone keypad, but the text is passed on as entered and is
        // not checked as a number.
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setHint(R.string.dialer_number_hint);
        layout.addView(number);

        Button call = new Button(requireContext());
        call.setText(R.string.dialer_call);
        call.setOnClickListener(v -> {
            String toCall = number.getText().toString().trim();
            // Example: "  " trims to an empty string, so there is no call and no log line.
            if (!TextUtils.isEmpty(toCall))
            {
                log.user("Call from dialer to ", toCall);
                // CallHelper is a Koin factory that takes a Context parameter, so each click
                // builds a new helper for this fragment's context.
                KoinJavaComponent.get(CallHelper.class,
                                      null,
                                      () -> DefinitionParametersKt.parametersOf(requireContext()))
                                 .startCall(toCall, toCall, "Dialer", false, OutgoingType.VOIP, 0);
            }
        });
        layout.addView(call);

        return layout;
    }
}
