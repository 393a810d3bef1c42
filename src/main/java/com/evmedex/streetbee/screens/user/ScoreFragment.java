/*
 * Shows the account balance and sends withdrawal requests to a payment system the user picks from
 * a spinner. The account info request starts as soon as the view is created. Its reply fills the
 * balance and stores the AccountInfo that a withdrawal requires. Picking a system reconfigures the
 * single account field and refills it from that system's cached number. Pressing withdraw
 * validates the amount and the account, saves the account, and asks for confirmation. Confirming
 * maps the spinner position to a system id and sends the request. A successful reply clears the
 * amount and reloads the balance.
 */
package com.evmedex.streetbee.screens.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmedex.streetbee.dialogs.WarningDialog;
import com.evmedex.streetbee.model.AccountInfo;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.PhoneNumberFilter;
import com.evmedex.streetbee.utils.PhoneNumberTextWatcher;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetAccountInfoRequest;
import com.evmedex.streetbee.webapi.GetMyMoneyRequest;

import ru.streetbee.app.R;

public class ScoreFragment extends BaseFragment implements View.OnClickListener,
        GetAccountInfoRequest.GetAccountInfoListener, WarningDialog.WarningDialogListener,
        GetMyMoneyRequest.GetMyMoneyListener {
	/**
	 * Ids sent with the withdrawal request; onPositiveClick picks one from the selected spinner
	 * position.
	 */
	private static final String SYSTEM_ID_QIWI = "qiwi";
	private static final String SYSTEM_ID_WEBMONEY = "webmoney";
	private static final String SYSTEM_ID_YD = "yandexmoney";
	private static final String SYSTEM_ID_PAYPAL = "paypal";
	private static final String SYSTEM_ID_WWF = "wwf";
	/**
	 * Payment constants are spinner positions in the bill_payments_systems array, so their values
	 * must follow that array's order; the _DIGIT constants are length limits passed to
	 * Utils.isValidNumber.
	 */
	private static final int PAYMENT_QIWI = 1;
	private static final int PAYMENT_QIWI_DIGIT = 11;

	private static final int PAYMENT_YD = 2;
	private static final int PAYMENT_WWF = 3;
	private static final int PAYMENT_PAYPAL = 4;
	private static final int PAYMENT_WEBMONEY = 5;
	private static final int PAYMENT_WEBMONEY_DIGIT = 12;
	private static final int PAYMENT_YD_DIGIT_MIN = 12;
	private static final int PAYMENT_YD_DIGIT_MAX = 16;

	private static final int PAYMENT_NONE = 0;

	private Button btGetMyMoney;
	private TextView tvMoney,tvBillNumber;
	private EditText etMoneyCount, etBillNumber;
	/**
	 * Set only by a successful account info reply; while it is null, getMyMoney shows an error
	 * instead of withdrawing.
	 */
	private AccountInfo item;

	private Spinner spPaySystems;
	private LinearLayout llWWF;
	/**
	 * Per-system account numbers cached from preferences so that switching systems can refill the
	 * field without reading preferences again.
	 */
	private String billNumberQIWI = "";
	private String billNumberYD = "";
	private String billNumberPAYPAL = ""; 
	private String billNumberWEBMONEY = ""; 
	private TextView tvPaymentSystem;

	private GetAccountInfoRequest requestInfo;
	/**
	 * Captured before any DigitsKeyListener is installed, so the PayPal case can restore free text
	 * input.
	 */
	private KeyListener defKeyListener;
	/**
	 * Holds the amount between showing the confirmation dialog and onPositiveClick sending it.
	 */
	private int amountToCharge = 0;
	private GetMyMoneyRequest requestGetMoney;
	
	/**
	 * A single instance is kept so updatePaymentData can remove it before it would be added a
	 * second time.
	 */
	private PhoneNumberTextWatcher mPhoneNumberWatcher = new PhoneNumberTextWatcher();
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.bill_fragment, null);
		Utils.setEnableSliding(true);
		btGetMyMoney = (Button) root.findViewById(R.id.button_bill_get_money);
		tvBillNumber = (TextView) root.findViewById(R.id.text_view_bill_number);
		root.findViewById(R.id.button_bill_save_change)
				.setOnClickListener(this);
		tvMoney = (TextView) root.findViewById(R.id.text_view_bill_money_count);
		etMoneyCount = (EditText) root.findViewById(R.id.edit_text_bill_count);
		spPaySystems = (Spinner) root
				.findViewById(R.id.spinner_payment_system);
		etBillNumber = (EditText) root.findViewById(R.id.edit_text_payment_bill);
		llWWF = (LinearLayout) root.findViewById(R.id.layout_wwf);
		btGetMyMoney.setOnClickListener(this);
		// Stays disabled until the amount field has text; the watcher below toggles it.
		btGetMyMoney.setEnabled(false);
		etBillNumber.setEnabled(true);
		// Must be read here, before updatePaymentData replaces the key listener.
		defKeyListener = etBillNumber.getKeyListener();

		requestInfo = new GetAccountInfoRequest(getActivity(), root);
		requestInfo.setListener(this);
		requestInfo.execute();

		requestGetMoney = new GetMyMoneyRequest(getActivity(), root);
		requestGetMoney.setListener(this);

		ArrayAdapter<?> adapterSpiner = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item,
				getResources().getStringArray(R.array.bill_payments_systems)) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					// Only the PAYMENT_WWF row gets the icon, and other rows are cleared because
					// dropdown views are recycled.
					if (position == PAYMENT_WWF) {
						textView.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.wwf_icon, 0, 0, 0);
						textView.setCompoundDrawablePadding(5);
					} else {
						textView.setCompoundDrawables(null, null, null, null);
						textView.setCompoundDrawablePadding(0);
					}
				}
				return view;
			}
		};
		adapterSpiner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPaySystems.setAdapter(adapterSpiner);
		spPaySystems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				updatePaymentData(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The cache must be loaded before the first updatePaymentData, which copies the cached
		// number into the field.
		loadBillNumbers();
		spPaySystems.setSelection(PAYMENT_YD);
		updatePaymentData(PAYMENT_YD);

		etMoneyCount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					btGetMyMoney.setEnabled(true);
				} else {
					btGetMyMoney.setEnabled(false);
				}

			}
		});
		
		if ( getActivity() instanceof BaseActivity ) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("scores_screen");
		}
		return root;
	}

	/**
	 * Validates before anything is sent. With no AccountInfo yet, it shows an error. An amount
	 * that fails parsing stays 0, for example an overflowing "99999999999", and gets the same
	 * incorrect value dialog as a typed 0. A nonzero amount goes on only if save() accepts and
	 * stores the account.
	 */
	private void getMyMoney() {
		if ( item == null ) {
			Utils.showOkDialog(R.string.unexpected_error, this, getActivity().getSupportFragmentManager());
		} else {
			String count = etMoneyCount.getText().toString();
			if ( Utils.isValidNumber(count) ) {
				int amount = 0;
				try {
					amount = Integer.parseInt(count);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				if ( amount == 0 ) {
					Utils.showOkDialog(R.string.bill_incorrect_value, this, getActivity().getSupportFragmentManager());
				} else {
					if ( save() ) {
						showWarningDialog(amount);
					}
				}
				
				
			} else {
				Utils.showOkDialog(R.string.bill_incorrect_value,
						this, getActivity().getSupportFragmentManager());
			}
		}
	}
	
	/**
	 * Builds the message from the amount, for example 500 gives the warning text, then " 500", the
	 * currency and "?". The fragment is set as the dialog's target; the confirmed path continues
	 * in onPositiveClick.
	 */
	private void showWarningDialog(int amount) {
		amountToCharge = amount;
		String currency = getString(R.string.statistic_currency);
		WarningDialog dialog = new WarningDialog();
		Bundle args = new Bundle();
		String message = getString(R.string.bill_warning_message) + " " + amount + currency + "?";
		args.putString("DIALOG_MESSAGE_KEY", message);
		args.putString("DIALOG_TITLE_KEY", "");
		args.putInt("DIALOG_OK_BUTTON_KEY", R.string.yes);
		args.putInt("DIALOG_NO_BUTTON_KEY", R.string.no);
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 0);
		dialog.show(getActivity().getSupportFragmentManager(), WarningDialog.class.getName());
	}

	/**
	 * A QIWI account is stripped to digits before sending, while save() stores the formatted text.
	 * Positions without a case, such as PAYMENT_NONE, leave systemId empty.
	 */
	@Override
	public void onPositiveClick() {
		String currentAccount = etBillNumber.getText().toString();
		String systemId = "";
		switch (spPaySystems.getSelectedItemPosition()) {
		case PAYMENT_QIWI:
			systemId = SYSTEM_ID_QIWI;
			currentAccount = getPnoneDigit(currentAccount);			
			break;
		case PAYMENT_YD:
			systemId = SYSTEM_ID_YD;
			break;
		case PAYMENT_WWF:
			systemId = SYSTEM_ID_WWF;
			break;
		case PAYMENT_PAYPAL:
			systemId = SYSTEM_ID_PAYPAL;
			break;
		case PAYMENT_WEBMONEY:
			systemId = SYSTEM_ID_WEBMONEY;
			break;
		}
		requestGetMoney.execute(amountToCharge, systemId,currentAccount);
	}

	@Override
	public void onNegativeClick() {
		
	}

	/**
	 * On success, clearing the amount also disables the button through its watcher, and the info
	 * request is run again to refresh the balance. On success, a non-empty message is still shown.
	 */
	@Override
	public void loadingCompleted(boolean isSuccess, String error) {
		if ( isSuccess ) {
			amountToCharge = 0;
			etMoneyCount.setText("");
			requestInfo.execute();
			if ( !error.isEmpty() ) {
				Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
			}
		} else {
			Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
		}
		
	}

	private void loadBillNumbers() {
		billNumberQIWI = Utils.loadStringFromPref(getActivity(), "billNumberQIWI");
		billNumberYD = Utils.loadStringFromPref(getActivity(), "billNumberYD");
		billNumberPAYPAL = Utils.loadStringFromPref(getActivity(), "billNumberPAYPAL");
		billNumberWEBMONEY = Utils.loadStringFromPref(getActivity(), "billNumberWEBMONEY");
	}

	private void saveBillNumbers(String billKey, String newVal) {
		Utils.saveStringToPref(getActivity(), billKey, newVal);
	}

	/**
	 * The field is first reset to enabled, with no phone watcher, no filters and the default hint,
	 * so QIWI settings never carry over to another system. Each case then installs its own key
	 * listener, input type and cached text.
	 */
	protected void updatePaymentData(int pos) {	
		etBillNumber.setEnabled(true);
		etBillNumber.removeTextChangedListener(mPhoneNumberWatcher);
		etBillNumber.setFilters(new InputFilter[]{}); 
		etBillNumber.setHint(R.string.bill_number_hint);
		switch (pos) {
		case PAYMENT_NONE:
			visibleBillNumber(true);
			// Disabled after visibleBillNumber, which may just have enabled the field.
			etBillNumber.setEnabled(false);
			etBillNumber.setText("");
			break;
		case PAYMENT_QIWI:			
			visibleBillNumber(true);
			etBillNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			etBillNumber.setHint(R.string.q_phone_hint);
			etBillNumber.setInputType(InputType.TYPE_CLASS_PHONE);			
			etBillNumber.setText(billNumberQIWI);			
			if(billNumberQIWI.isEmpty()){
				// An empty QIWI number is seeded with the "+7(" prefix for the phone watcher to
				// continue.
				etBillNumber.setText("+7(");
			}			
			etBillNumber.addTextChangedListener(mPhoneNumberWatcher);
			// Filters are set after setText, so they limit later edits to 16 characters; the
			// restored text is not passed through them.
			etBillNumber.setFilters(new InputFilter[]{
					new PhoneNumberFilter(),  
                    new InputFilter.LengthFilter(16)
                    });			
			break;
		case PAYMENT_YD:
			visibleBillNumber(true);
			etBillNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			etBillNumber.setText(billNumberYD);
			break;
		case PAYMENT_WWF:
			// WWF needs no account number, so the field is hidden and the WWF block is shown
			// instead.
			visibleBillNumber(false);
			break;
		case PAYMENT_PAYPAL:
			visibleBillNumber(true);
			etBillNumber.setKeyListener(defKeyListener);
			etBillNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			etBillNumber.setText(billNumberPAYPAL);
			break;
		case PAYMENT_WEBMONEY:
			visibleBillNumber(true);
			etBillNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			etBillNumber.setText(billNumberWEBMONEY);
			break;
		}
		if(etBillNumber.getText().toString().isEmpty()){
		}
	}

	// Switches between the account number input and the WWF block, only when the state changes
	private void visibleBillNumber(boolean visible) {
		if ((llWWF.getVisibility() == View.VISIBLE) == visible) {
			tvBillNumber.setVisibility(visible ? View.VISIBLE : View.GONE);
			etBillNumber.setVisibility(visible ? View.VISIBLE : View.GONE);
			etBillNumber.setEnabled(visible);
			llWWF.setVisibility(visible ? View.GONE : View.VISIBLE);

		}
	}

	@Override
	public void loadingCompleted(AccountInfo item, String error) {
		if ( item == null ) {
			if ( error.isEmpty() ) {
				Utils.showOkDialog(R.string.unexpected_error, this, getActivity().getSupportFragmentManager());
			} else {
				Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
			}
		} else {
			String currency = getString(R.string.statistic_currency);
			this.item = item;
			tvMoney.setText(Utils.intFmt(item.getBalance()) + currency);
		}
	}

	private void saveLocal(){
		String newNumber = etBillNumber.getText().toString();
		if(spPaySystems.getSelectedItemPosition()==PAYMENT_QIWI){
			newNumber = getPnoneDigit(newNumber);
		}
		saveBillNumbers("billNumberYD", newNumber);
	}
	/**
	 * Checks the field against the rules of the selected system, then writes it to preferences and
	 * to the cache. QIWI is checked on its digits only, for example "+7(912)345-67-89" gives
	 * "79123456789", which is 11 digits. A failure shows that system's dialog and returns false.
	 * Positions without a case, NONE and WWF, return true unchecked.
	 */
	private boolean save(){
		String newNumber = etBillNumber.getText().toString();
		switch (spPaySystems.getSelectedItemPosition()){
		case PAYMENT_QIWI:
			if(Utils.isValidNumber(getPnoneDigit(newNumber),PAYMENT_QIWI_DIGIT)){
				saveBillNumbers("billNumberQIWI", newNumber);
				billNumberQIWI = newNumber;
			} else{
				Utils.showOkDialog(R.string.bill_system_qiwi_worning,
						this, getActivity().getSupportFragmentManager());
				return false;
			}
			break;
		case PAYMENT_YD: 
			if(Utils.isValidNumber(newNumber,PAYMENT_YD_DIGIT_MIN,PAYMENT_YD_DIGIT_MAX)){
				saveBillNumbers("billNumberYD", newNumber);
				billNumberYD = newNumber;
			} else {
				Utils.showOkDialog(R.string.bill_system_yd_worning,
						this, getActivity().getSupportFragmentManager());
				return false;
			}
			break;
		case PAYMENT_PAYPAL:
			if(Utils.isValidEmail(newNumber)){
				saveBillNumbers("billNumberPAYPAL", newNumber);
				billNumberPAYPAL = newNumber;
			} else{
				Utils.showOkDialog(R.string.bill_system_paypal_worning,
						this, getActivity().getSupportFragmentManager());
				return false;
			}
			break;
		case PAYMENT_WEBMONEY:
			if(Utils.isValidNumber(newNumber,PAYMENT_WEBMONEY_DIGIT)){
				saveBillNumbers("billNumberWEBMONEY", newNumber);
				billNumberWEBMONEY = newNumber;
			} else{
				Utils.showOkDialog(R.string.bill_system_web_money_worning,
						this, getActivity().getSupportFragmentManager());
				return false;
			}
			break;
		}
		return true;
	}
	
	/**
	 * Removes only the "+", "(", ")" and "-" characters; spaces and other characters stay.
	 */
	private String getPnoneDigit(String newNumber) {
		return newNumber.replace("+", "").replace("(", "").replace(")", "").replace("-", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bill_get_money:
			getMyMoney();
			break;
		case R.id.button_bill_save_change:
			// The result is ignored; an invalid value only shows the warning dialog.
			save();			
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		
	}



}
