/*
 * Shows a question page where the user enters an address in six text fields and confirms it on a
 * map. onCreateView fills the fields from the saved response. The next button copies the fields
 * into the response's Address and opens QuestionAddressMapFragment as a child, which reports back
 * through onPositiveClick or onNegativeClick. The approved flag on the stored Address is this
 * page's answer state: setStatus writes it and shows it, an edit to region, city, street or house
 * clears it, and isValidAanswers and onBackPressed turn it into isAnswered.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;

public class QuestionAddressFragment extends BaseQuestionFragment implements View.OnClickListener, QuestionAddressMapFragment.QustionAddressMapListener {

	/**
	 * Only message code hUpdateUI acts on; it refills the fields from whatever address the
	 * response holds when the message arrives.
	 */
	protected static final int UPDATE_UI = 0;
	private EditText etCity;
	private EditText etPostcode;
	private EditText etCountry;
	private EditText etRegion;
	private EditText etStreet;
	private EditText etHome;
	private Button btnNext;
	private TextView tvAddressTitle;
	private TextView tvAddressStatus;
	private ImageView ivAddresStatus;
	/**
	 * Each page's own handler, for the fields of its most recently created view. onPositiveClick
	 * posts to it rather than touching the fields directly.
	 */
	public Handler hUpdateUI;
	private ScrollView svView;
	/**
	 * Request code given with setTargetFragment, so the map fragment can reach this page through
	 * getTargetFragment.
	 */
	static final int REQUST_CODE_MAP = 124;

	/**
	 * The question travels in the arguments bundle under "QUSTION_ITEM_KEY", which Android keeps
	 * when it recreates the fragment.
	 */
	public static BaseFragment newInstance(QuestionItem qiInfo) {
		QuestionAddressFragment fragment = new QuestionAddressFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("QUSTION_ITEM_KEY", qiInfo);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called before anything else here, because the handler, the title and the field refill
		// below all read questionItem.
		initQustion();
        hUpdateUI=new Handler() {
			@Override
			public void handleMessage(Message msg) {
			        switch (msg.what) {
					case UPDATE_UI:
						if(questionItem.getUserResponse().address!=null)setAddressFields(questionItem.getUserResponse().address);
						break;
					default:
						break;
					}
			}
		};
		View root = inflater.inflate(R.layout.qustions_fragment_address, container, false);
		initImageTitle(root);
		svView = (ScrollView)root.findViewById(R.id.scroll_view_q_address);
		etCity = (EditText) root.findViewById(R.id.q_address_city);
		etPostcode = (EditText) root.findViewById(R.id.q_address_postcode);
		etCountry = (EditText) root.findViewById(R.id.q_address_country);
		etRegion = (EditText) root.findViewById(R.id.q_address_region);
		etStreet = (EditText) root.findViewById(R.id.q_address_street);
		etHome = (EditText) root.findViewById(R.id.q_address_home);
		btnNext = (Button) root.findViewById(R.id.q_address_btn_next);
		tvAddressTitle = (TextView) root.findViewById(R.id.text_view_q_address_title);
		tvAddressStatus = (TextView) root.findViewById(R.id.text_view_q_address_approved);
		ivAddresStatus = (ImageView) root.findViewById(R.id.image_view_q_address_approoved);
		btnNext.setOnClickListener(this);
		TextView tv = (TextView) root.findViewById(R.id.q_main_qustion_text);
		tv.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setLinksClickable(true);
		
		// Restores an address entered earlier or confirmed on the map. Only setAddressFields
		// attaches the text watchers, so with no address yet, typing does not touch the status.
		if(questionItem.getUserResponse().address!=null){
			setAddressFields(questionItem.getUserResponse().address);
		}
		
		if (getActivity() instanceof BaseActivity) {((BaseActivity)getActivity()).sentScreenGoogleAnalytics("address_question");};
		return root;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        s.onStart();
    }

	@Override
    public void onStop() {
        super.onStop();
        s.onStop();
    }
    
	/**
	 * Requires a non-null address in the response, otherwise the last line throws
	 * NullPointerException. The label, the icon and the stored flag always change together.
	 */
	private void setStatus(boolean approved) {
		if(approved) {
			tvAddressStatus.setText(R.string.q_address_approoved);
			ivAddresStatus.setImageResource(R.drawable.ico_check);
		} else {
			tvAddressStatus.setText(R.string.q_address_not_approoved);
			ivAddresStatus.setImageResource(R.drawable.ico_cross);
		}
		questionItem.getUserResponse().address.setApproved(approved);
	}
	
	public void setAddressFields(Address address){
		// Watchers come off before setText so that the refill does not fire onTextChanged, which
		// would call setStatus(false) and wipe out the approval being restored.
		etRegion.removeTextChangedListener(textWatcher);
		etCity.removeTextChangedListener(textWatcher);
		etStreet.removeTextChangedListener(textWatcher);
		etHome.removeTextChangedListener(textWatcher);
		etRegion.setText(address.getRegion()); 
		etCity.setText(address.getCity());
		etStreet.setText(address.getStreet());
		etHome.setText(address.getHouse());
		etPostcode.setText(address.getPostalcode());
		etCountry.setText(address.getCountry());
		// Postcode and country are refilled too, but only these four fields are watched.
		if(address.isApproved()) setStatus(true); else setStatus(false);
		addTextWacher(etRegion);
		addTextWacher(etCity);
		addTextWacher(etStreet);
		addTextWacher(etHome);
	}

	/**
	 * One watcher is shared by the four watched fields. Any change marks the address unapproved,
	 * so the user has to confirm it on the map again.
	 */
	protected TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setStatus(false);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private void addTextWacher(EditText etText) {
		etText.addTextChangedListener(textWatcher);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.q_address_btn_next:
			openAddressMap();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Creates the Address if there is none, then copies all six fields as plain strings, so an
	 * empty field becomes an empty string. Coordinates and the approved flag are left as they are.
	 */
	private void saveCurrentAddress(){
		if(questionItem.getUserResponse().address==null) questionItem.getUserResponse().address=new Address();
		questionItem.getUserResponse().address.setPostalcode(etPostcode.getText().toString());
		questionItem.getUserResponse().address.setCountry(etCountry.getText().toString());
		questionItem.getUserResponse().address.setRegion(etRegion.getText().toString());
		questionItem.getUserResponse().address.setCity(etCity.getText().toString());
		questionItem.getUserResponse().address.setStreet(etStreet.getText().toString());
		questionItem.getUserResponse().address.setHouse(etHome.getText().toString());
	}

	/**
	 * Saves the fields and opens the map fragment in the child container, with a back-stack entry,
	 * targeting this fragment.
	 */
	private void openAddressMap() {
			saveCurrentAddress();
			// Hides the pager's buttons while the map is open; the map's close and OK buttons send
			// SHOW_BUTTONS when its tag is 0.
			QuestionsPagerFragment.hButtonsControl.sendEmptyMessage(QuestionsPagerFragment.HIDE_BUTTONS);
			QuestionAddressMapFragment f =  new QuestionAddressMapFragment();
			// Java assigns the reference, so the map works on the same Address object that is
			// stored in the response until it swaps in a geocoding result.
			f.currentAddres=questionItem.getUserResponse().address;
			f.setTargetFragment(this, REQUST_CODE_MAP);
		    FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setCustomAnimations(
					R.anim.enter, R.anim.exit,
					R.anim.pop_enter, R.anim.pop_exit);
			ft.replace(R.id.q_address_container, f);
			ft.addToBackStack(null);
			ft.commit();
	}
	

	private boolean checkFieldEmpty(EditText t){
		if(t.length()==0) return false; else return true;
	}

	@Override
	public void onPositiveClick(Address updatedAddres, int tag) {
		// Here setStatus(true) still writes to the previously stored address, which
		// saveCurrentAddress created before the map opened. The next line replaces that address
		// with updatedAddres, and the delayed UPDATE_UI refill then shows updatedAddres's own
		// flag.
		if (updatedAddres.isAddressFilled()) {
			setStatus(true);
		}
		questionItem.getUserResponse().address=updatedAddres;
		hUpdateUI.sendEmptyMessageDelayed(UPDATE_UI, 100);	
	}

	@Override
	public void onNegativeClick() {/*close*/}

	@Override
	public void onFragmentSelected() {}
	
	/**
	 * Always returns true. It only records isAnswered from the approved flag, and when the address
	 * is approved it first copies the current field text into it. With a null question or a null
	 * address, isAnswered is left unchanged.
	 */
	@Override
	public boolean isValidAanswers() {
		if(questionItem!=null) if(questionItem.getUserResponse().address!=null){
			if(questionItem.getUserResponse().address.isApproved()){
				saveCurrentAddress();
				questionItem.getUserResponse().isAnswered = true;
			} else questionItem.getUserResponse().isAnswered = false;	
		}
		return true;
	}

	@Override
	public void blockScrollView(boolean block) {
		svView.requestDisallowInterceptTouchEvent(true);
	}
	
	@Override
	public void onBackPressed(){
		// With no address yet, isApproved throws, the catch ends the method and nothing is saved.
		try {
			if(questionItem!=null){
				if(questionItem.getUserResponse().address.isApproved()){
					questionItem.getUserResponse().isAnswered = true;
				} else questionItem.getUserResponse().isAnswered = false;
				s.saveTaskCache();
			}
		} catch (Exception e) {}
	}
}
