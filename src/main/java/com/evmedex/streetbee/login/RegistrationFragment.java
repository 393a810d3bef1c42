/*
 * Checks that email and password are not empty, then sends the trimmed email, password and code
 * through RegistrationRequest. On success it logs the sign-up and pushes EmailConfirmFragment for
 * the address; the tv_registration link opens the terms in AgreementFragment.
 */
package com.evmedex.streetbee.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.RegistrationRequest;

import ru.streetbee.app.R;

public class RegistrationFragment extends Fragment implements View.OnClickListener, RegistrationRequest.RegistrationListener {

    protected AQuery mAq;
    /**
     * Created with the view in onCreateView, with this fragment as listener for loginCompleted.
     */
    protected RegistrationRequest mRegRequest;

    public static Fragment newInstance() {
        return new RegistrationFragment();
    }


    protected EditText mEtEmail;
    protected EditText mEtPass;
    /**
     * The code field is optional; registration checks only email and password.
     */
    protected EditText mEtCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mAq = new AQuery(getActivity());
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        view.findViewById(R.id.button_reg).setOnClickListener(this);
        view.findViewById(R.id.tv_registration).setOnClickListener(this);
        mEtEmail= (EditText) view.findViewById(R.id.et_login);
        mEtPass= (EditText) view.findViewById(R.id.et_pass);
        mEtCode = (EditText) view.findViewById(R.id.et_code);
        mRegRequest = new RegistrationRequest(getActivity(), view);
        mRegRequest.setLoginListener(this);
        ((LoginActivity) getActivity()).sentScreenGoogleAnalytics("registrations_screen");
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The agreement is pushed as non-root, so back returns to this form.
            case R.id.tv_registration:
                ((LoginActivity) getActivity()).showFragment(new AgreementFragment(), false);
                break;
            case R.id.button_reg:
                if (Utils.isOnLine(getActivity())) {
                    registration();
                } else {
                    Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
                }
                break;
            default:
                break;
        }
    }

    private void registration() {
        // Lengths are taken before trimming, so a field of spaces passes here yet is sent as an
        // empty string.
        if (mEtPass.length() == 0 || mEtEmail.length() == 0) {
            Utils.showOkDialog(R.string.reg_empty_pass_login, this, getActivity().getSupportFragmentManager());
            return;
        }
        // Each value is trimmed, so "  x  " is sent as "x".
        mRegRequest.execute(mEtEmail.getText().toString().trim(), mEtPass.getText().toString().trim(), mEtCode.getText().toString().trim());
    }

    /**
     * Registration results arrive through this callback; the sign-up is logged to Answers with
     * method "email" whatever the outcome.
     */
    @Override
    public void loginCompleted(Boolean success, String error) {
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("email")
                .putSuccess(success));
        // EmailConfirmFragment is pushed as non-root, so the back list then holds LoginFragment
        // and RegistrationFragment below it.
        if (success) {
            ((LoginActivity) getActivity()).sentEventGoogleAnalytics("registration_is_completed");
            Utils.hideKeyBoard(getActivity());
            ((LoginActivity) getActivity()).showFragment(EmailConfirmFragment.newInstance(mEtEmail.getText().toString()), false);
        } else {
            Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
        }

    }
}
