/*
 * Handles email and password login, a forgot-password dialog, a link to registration and a social
 * login path. The social path runs vk login, saves the account and sends LoginSocialRequest. When
 * the reply asks for registration, it obtains an email through EmailDialog and sends
 * RegistrationSocialRequest; mSocType, mSocId and mToken carry the credentials between these
 * steps. Each request reports back through a listener callback here, which logs the outcome to
 * Answers and either finishes the activity through gotoMainScreen or shows a dialog.
 */
package com.evmedex.streetbee.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.evmedex.streetbee.dialogs.EmailDialog;
import com.evmedex.streetbee.dialogs.ForgotPassDialog;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.social.vk.Account;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.LoginRequest;
import com.evmedex.streetbee.webapi.LoginSocialRequest;
import com.evmedex.streetbee.webapi.RegistrationSocialRequest;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import ru.streetbee.app.R;

public class LoginFragment extends Fragment implements View.OnClickListener,
        LoginRequest.LoginListener, LoginSocialRequest.LoginSocialListener,
        RegistrationSocialRequest.RegistrationSocialListener, EmailDialog.EmailDialogListener, ForgotPassDialog.ForgotPassDialogListener {

    protected AQuery mAq;
    private static final int ACTIVITY_SSO = 1000;
    /**
     * Request code with which showInformDialog makes this fragment the dialog's target.
     */
    private static final int INFORM_RESTORED_PASS_DIALOG = 233;


    public static Fragment newInstance() {
        return new LoginFragment();
    }


    /**
     * Built in onCreateView with the view and with this fragment as listener, so each new view
     * gets fresh request objects.
     */
    protected LoginRequest mLoginRequest;
    protected LoginSocialRequest mLoginSocialRequest;
    protected RegistrationSocialRequest mRegSocialRequest;

    protected EditText mEtEmail;
    protected EditText mEtPass;
    String mEmail;
    /**
     * Social credentials stored by firstLogin and confirmEmail and reused when the email step
     * sends the registration request.
     */
    String mSocId;
    String mSocType;
    String mToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        mAq = new AQuery(getActivity());
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mEtPass = (EditText) view.findViewById(R.id.et_pass);
        mEtEmail = (EditText) view.findViewById(R.id.et_login);
        view.findViewById(R.id.tv_registration).setOnClickListener(this);
        view.findViewById(R.id.button_login).setOnClickListener(this);
        view.findViewById(R.id.tv_forgot_pass).setOnClickListener(this);
        ((LoginActivity) getActivity()).sentScreenGoogleAnalytics("authorizations_screen");
        mLoginRequest = new LoginRequest(getActivity(), view);
        mLoginRequest.setLoginListener(this);
        mLoginSocialRequest = new LoginSocialRequest(getActivity(), view);
        mLoginSocialRequest.setLoginListener(this);
        mRegSocialRequest = new RegistrationSocialRequest(getActivity(), view);
        mRegSocialRequest.setLoginListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Pushed as a non-root fragment, so back returns to this screen.
            case R.id.tv_registration:
                ((LoginActivity) getActivity()).showFragment(RegistrationFragment.newInstance(),
                        false);
                break;
            case R.id.button_login:
                // Offline, no request is started and only the no-internet dialog is shown.
                if (Utils.isOnLine(getActivity())) {
                    loginPressed();
                } else {
                    Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
                }
                break;
            case R.id.tv_forgot_pass:
                if (Utils.isOnLine(getActivity())) {
                    forgotPressed();
                } else {
                    Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
                }
                break;
            default:
                break;
        }
    }


    /**
     * Restored from storage before vk login, then filled and saved when its result arrives.
     */
    Account mVkAccount= new Account();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_VK_LOGIN is handled; a non-OK result shows the social_error dialog, and any
        // other request code is ignored.
        switch (requestCode) {
            case REQUEST_VK_LOGIN:
                if (resultCode == Activity.RESULT_OK)
                    handleVkData(data);
                else {
                    Utils.showOkDialog(R.string.social_error, this, getActivity().getSupportFragmentManager());
                }
                break;
            default:
                break;
        }
    }

    private void initResult() {
        Message m = new Message();
        m.what = StartMenuActivity.FRAGMENT_ACTIVE;
        m.obj = this;
        StartMenuActivity.hFragmentActivity.sendMessage(m);
    }

    private static final int REQUEST_VK_LOGIN = 1200;
    private void showInformDialog(String str) {
        // The dialog is tied to this fragment as its target under INFORM_RESTORED_PASS_DIALOG.
        SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage(str)
                .setTitle(R.string.information)
                .setPositiveButtonText(R.string.dialog_ok_btn)
                .setTargetFragment(this, INFORM_RESTORED_PASS_DIALOG)
                .show();
    }

    private void forgotPressed() {
        ForgotPassDialog f = new ForgotPassDialog();
        // The target is this fragment, the ForgotPassDialogListener whose onPasswordRestored shows
        // the outcome.
        f.setTargetFragment(this, 1);
        f.show(getActivity().getSupportFragmentManager(), LoginFragment.class.getName());
    }

    private void loginPressed() {
        // EditText.length() counts raw characters, so a field holding only spaces passes this
        // check.
        if (mEtPass.length() == 0 || mEtEmail.length() == 0) {
            Utils.showOkDialog(R.string.logint_empty_pass_login, this, getActivity().getSupportFragmentManager());
            return;
        }
        mLoginRequest.execute(mEtEmail.getText().toString(), mEtPass.getText().toString());
    }

    private void vkPressed() {
        // The saved account is loaded first; the vk login screen's result comes back through
        // onActivityResult with REQUEST_VK_LOGIN.
        mVkAccount.restore(getActivity());
        Intent intent = new Intent();
        intent.setClass(getActivity(), com.evmedex.streetbee.screens.social.vk.LoginActivity.class);
        startActivityForResult(intent, REQUEST_VK_LOGIN);
    }

    private void handleVkData(Intent data) {
        mVkAccount.access_token = data.getStringExtra("token");
        // A missing user_id extra gives 0; the id is sent as its decimal text, so 12345 becomes
        // "12345".
        mVkAccount.user_id = data.getLongExtra("user_id", 0);
        mVkAccount.save(getActivity());
        firstLogin("vk", mVkAccount.user_id + "", mVkAccount.access_token);
    }

    private void firstLogin(String type, String id, String token) {
        mSocType = type;
        mSocId = id;
        mToken = token;
        // The first argument is empty here, where the registration call later passes the email.
        mLoginSocialRequest.execute("", mSocType, mSocId, mToken);
    }


    @Override
    public void loginCompleted(Boolean success, String error) {
        // The attempt is logged before branching, so failures are counted too.
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod("email")
                .putSuccess(success));
        if (success) {
            Utils.hideKeyBoard(getActivity());
            ((LoginActivity) getActivity()).gotoMainScreen(true, false);
        } else {
            Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void loginSocialCompleted(Boolean success, String error, Boolean shoudRegistred) {
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod("social")
                .putSuccess(success));
        if (success) {
            ((LoginActivity) getActivity()).gotoMainScreen(true, false);
        } else if (shoudRegistred) {
            confirmEmail(mSocType, mSocId, mToken);
        } else {
            Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void loginRegistCompleted(Boolean success, String error) {
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("social")
                .putSuccess(success));
        if (success) {
            ((LoginActivity) getActivity()).gotoMainScreen(true, false);
        } else {
            Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
        }

    }

    private void confirmEmail(String type, String id, String token) {
        mSocType = type;
        mSocId = id;
        mToken = token;
        // The first branch registers right away with mEmail; the other shows EmailDialog,
        // targeting this fragment, which answers through onEmailConfirmed or onEmailNotConfirmed.
        if (type == "facebook" && !mEmail.isEmpty()) {
            mRegSocialRequest.execute(mEmail, mSocType, mSocId, mToken, "");
        } else {
            EmailDialog f = new EmailDialog();
            f.setTargetFragment(this, 3);
            f.show(getActivity().getSupportFragmentManager(), EmailDialog.class.getName());
        }
    }

    @Override
    public void onEmailConfirmed(String email) {
        // Uses the address from the dialog together with the credentials stored by confirmEmail.
        mRegSocialRequest.execute(email, mSocType, mSocId, mToken, "");
    }

    @Override
    public void onEmailNotConfirmed() {
        // Calls confirmEmail again with the same credentials, which can show the dialog once more.
        confirmEmail(mSocType, mSocId, mToken);
    }

    @Override
    public void onPasswordRestored(boolean isRestored, String text) {
        // A failure with empty text shows nothing.
        if(isRestored) {
            showInformDialog(getString(R.string.forgot_pass_restored));
        } else if(!text.isEmpty()) {
            showInformDialog(text);
        }
    }
}
