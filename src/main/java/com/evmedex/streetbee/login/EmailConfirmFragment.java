/*
 * Shows the address just registered and helps the user open its mailbox. getProviderByEmail maps
 * the address's domain to one of three webmail URLs. openEmailList uses that URL as a key to pick
 * installed send-capable apps of the same provider, and offers them with a browser entry and a
 * cancel entry; gotoBrowser opens the URL itself. The complete link ends the login activity with
 * success and the profile flag set. The address comes from the arguments written by newInstance.
 */
package com.evmedex.streetbee.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.streetbee.app.R;

public class EmailConfirmFragment extends Fragment implements View.OnClickListener {

    private static final String PARAM_EMAIL = "PARAM_EMAIL";

    private static final String MAIL_URL = "http://mail.ru/";
    private static final String YANDEX_URL = "https://mail.yandex.ru/";
    private static final String GMAIL_URL = "http://gmail.com/";

    private static final Pattern[] GMAIL_PATTERN = {Pattern.compile("gmail[.]com$"),
            Pattern.compile("googlemail[.][a-z.]{2,6}$")
    };
    private static final Pattern[] YANDEX_PATTERN = {Pattern.compile("yandex[.](ru|ua|com)$"),
            Pattern.compile("ya[.](ru|ua|com)$")
    };
    private static final Pattern[] MAIL_PATTERN = {Pattern.compile("mail[.]ru$"),
            Pattern.compile("inbox[.]ru$"),
            Pattern.compile("bk[.]ru$"),
            Pattern.compile("list[.]ru$"),
    };
    /**
     * Set in onCreateView and not null after that, since missing arguments give "" instead; the
     * click handlers that read it run only once the view exists.
     */
    protected String mEmail;

    /**
     * The address goes into the arguments bundle so it is still there when the framework recreates
     * the fragment.
     */
    public static Fragment newInstance(String email) {
        Fragment fr = new EmailConfirmFragment();
        Bundle arg = new Bundle();
        arg.putString(PARAM_EMAIL, email);
        fr.setArguments(arg);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arg = getArguments();
        if (arg != null) {
            mEmail = arg.getString(PARAM_EMAIL, "");
        } else {
            mEmail = "";
        }
        View view = inflater.inflate(R.layout.fragment_email_confirm, container, false);
        view.findViewById(R.id.button_open).setOnClickListener(this);
        view.findViewById(R.id.tv_complete).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_email)).setText(mEmail);
        ((LoginActivity) getActivity()).sentScreenGoogleAnalytics("email_confirm_screen");
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_open:
                if (Utils.isOnLine(getActivity())) {
                    openEmailList();
                } else{
                    Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
                }
                break;
            case R.id.tv_complete:
                ((LoginActivity) getActivity()).gotoMainScreen(true, true);
                break;
            default:
                break;
        }
    }

    private void openEmailList() {
        final List<String> packagesName = new ArrayList<String>();
        final List<ResolveInfo> info = new ArrayList<ResolveInfo>();

        final String name = getProviderByEmail();
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Lists every activity able to handle a plain-text ACTION_SEND, the set the provider apps
        // are picked from.
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(
                shareIntent, 0);
        // With no known provider the filter is skipped, leaving only the browser and cancel
        // entries.
        if (!resInfos.isEmpty() && name != null) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                // An app is kept only if its package name matches the detected provider; for an
                // address ending in "ya.ru" the provider is YANDEX_URL, so only packages
                // containing "yandex.mail" pass.
                if (packageName.contains("android.gm") && name.equals(GMAIL_URL)
                        || packageName.contains("mail.mailapp") && name.equals(MAIL_URL)
                        || packageName.contains("yandex.mail") && name.equals(YANDEX_URL))
                {
                    // info and packagesName grow together, so dialog position i refers to
                    // info.get(i) for each app entry.
                    info.add(resInfo);
                    CharSequence label = resInfo.loadLabel(getActivity().getPackageManager());
                    packagesName.add(label.toString());
                }
            }
        }
        // Browser and cancel are always the last two entries, which is how the click handler tells
        // them apart from apps.
        packagesName.add(getString(R.string.email_confirm_go_to_browser));
        packagesName.add(getString(R.string.email_confirm_cancel));
        if (packagesName.size() > 1) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity()).setItems(
                            packagesName.toArray(new String[packagesName.size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // With one matching app the list is app, browser, cancel:
                                    // which 0 launches the app, 1 opens the browser, 2 dismisses.
                                    if (which == packagesName.size() - 1) {
                                        //cancel
                                        dialog.dismiss();
                                    } else if (which == packagesName.size() - 2) {
                                        gotoBrowser();
                                    } else {
                                        openApp(info.get(which).activityInfo.packageName);
                                    }
                                }
                            });
            builder.show();
        }
    }
    protected void gotoBrowser() {
        // open browser
        Intent browserIntent;
        String name = getProviderByEmail();
        // An unknown provider falls back to GMAIL_URL.
        if (name != null) {
             browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
        } else {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GMAIL_URL));
        }
        startActivity(browserIntent);
    }

    private String getProviderByEmail() {
        // Domains are matched in lower case, as the patterns are written.
        String email = mEmail.toLowerCase(Locale.ROOT);
        // Providers are tried in this order and the first match wins; the returned URL is also the
        // key openEmailList compares with equals, and null means no provider matched.
        for (Pattern p : YANDEX_PATTERN) {
            if (p.matcher(email).find()) return YANDEX_URL;
        }
        for (Pattern p : GMAIL_PATTERN) {
            if (p.matcher(email).find()) return GMAIL_URL;
        }
        for (Pattern p : MAIL_PATTERN) {
            if (p.matcher(email).find()) return MAIL_URL;
        }
        return null;
    }

    private boolean openApp(String packageName) {
        // null when the package has no launcher activity; the method then returns false and starts
        // nothing.
        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(i);
        return true;
    }
}
