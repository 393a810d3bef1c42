/*
 * Loads and shows the terms of use: creating the view starts a GetTermsRequest with this fragment
 * as its listener and reports the screen to analytics, and getTermsCompleted later renders the
 * returned HTML into the WebView or shows a dialog.
 */
package com.evmedex.streetbee.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetTermsRequest;

import ru.streetbee.app.R;

public class AgreementFragment extends Fragment implements GetTermsRequest.GetTermsListener {

    WebView webView;
    GetTermsRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.setEnableSliding(true);
        View root = inflater.inflate(R.layout.agreement_fragment, null);
        webView = (WebView) root.findViewById(R.id.webView1);
        request = new GetTermsRequest(getActivity(), root);
        request.setListener(this);
        request.execute();
        // The screen is reported only when the host is a BaseActivity, so other hosts skip
        // analytics instead of failing the cast.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("agreements_screen");
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reply of a request still running when the screen goes is dropped; onCreateView
        // starts a new one.
        request.setListener(null);
    }

    @Override
    public void getTermsCompleted(String text, String error) {
        // A null text means the request failed; connectivity is checked first so an offline device
        // gets the no-internet dialog rather than the request's error text.
        if (text != null)
            Utils.setTaskDescriptionHtml(webView, text);
        else if (!Utils.isOnLine(getActivity()))
            Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
        else
            Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
    }

}
