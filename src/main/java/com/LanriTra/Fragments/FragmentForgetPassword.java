/*
 * Lets a user ask for a password-restore confirmation code by phone number, then hands the
 * normalised number to the login activity to enter the code. The next button checks the field and
 * connectivity, strips plus signs and a leading "38", and sends the request through
 * ServerCommunicator with this fragment as receiver. The server's reply comes back to
 * receiveResponse or receiveError with a tag naming the request. The field is first prefilled from
 * the device number, then overwritten in onStart with the number the login activity holds.
 */
package com.LanriTra.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Interfaces.LoginInterface;
import com.LanriTra.R;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.JsonWorker;
import com.LanriTra.Tools.ObservableSms;
import com.LanriTra.Tools.PhoneNumberRetriever;
import com.LanriTra.Tools.ServerCommunicator;
import com.LanriTra.Tools.ServerErrorProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public class FragmentForgetPassword extends Fragment implements Observer, ApiCommunicatorReceiver {

	private static final String TAG = "FragmentChangePassword";
	private LoginInterface loginInterfaceHolder;
	private EditText phoneNumberField;
	private Button nextButton;
	private ImageView arrow;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unlike the other fragments, this cast is not caught, so a host that is not a
		// LoginInterface throws here.
		loginInterfaceHolder = (LoginInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
		String phoneNumber = PhoneNumberRetriever.tryGetPhoneNumber(getActivity());

		findViews(view);
		setListeners();

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// The device number is used only when it begins with "+380"; any other number leaves the
		// field as laid out.
		if (phoneNumber != null && phoneNumber.startsWith("+380"))
			phoneNumberField.setText(phoneNumber);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onStart() {
		super.onStart();
		phoneNumberField.setText(loginInterfaceHolder.getPhoneNumber());
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any notification from ObservableSms only unregisters this fragment; the data is ignored.
		ObservableSms.getInstance().deleteObserver(this);
		
	}

	@Override
	public void receiveResponse(String response, String tag) {
		if(ServerCommunicator.getRequestCodeTag().equals(tag)) {
			Bundle args = new Bundle();
			
			// Repeats the normalisation used when sending, so the code check gets the same number.
			// For example, "+380501234567" becomes "380501234567" and then "0501234567".
			String phone = phoneNumberField.getText().toString().replaceAll("\\+", "");
			if(phone.startsWith("38")) {
				phone = phone.substring(2);
			}
			args.putString("action", FragmentConfirmCode.getActionRestorePass());
			args.putString("phone", phone);
			loginInterfaceHolder.onCheckCode(args);
			
		} else if (ServerCommunicator.getCheckCodeTag().equals(tag)) {
			
		} else if (ServerCommunicator.getRestorePasswordTag().equals(tag)) {
			AppDelegate.getSharedPreferences().edit();
		}	
	}

	@Override
	public void receiveError(int errorCode, String errorMessage, String tag) {
		// Splits on the first colon only; the text after it is parsed as JSON to get the error
		// code. A toast appears when the processor returns false or parsing throws JSONException.
		String[] messageParts = errorMessage.split(":", 2);
		try {
			if (!ServerErrorProcessor.processError(JsonWorker.getErrorCode(messageParts[1]), tag))
				showToast(R.string._server_error);
		} catch (JSONException e) {
			e.printStackTrace();
			showToast(R.string._server_error);
		}
	}

	private void findViews(View view) {
		phoneNumberField = (EditText) view.findViewById(R.id.forget_password_phone_number);
		nextButton = (Button) view.findViewById(R.id.forget_password_button_change_password);
		arrow = (ImageView) view.findViewById(R.id.forget_password_arrow);
		phoneNumberField.setSelection(4);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);

	}

	private void setListeners() {
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of short-circuit evaluation, connectivity is checked only when the field
				// is not blank.
				if (checkPhoneField() && ServerCommunicator.isOnlineCheck()) {
					Map<String, String> bodyParams = new HashMap<String, String>();
					String phoneNumber = phoneNumberField.getText().toString().replaceAll("\\+", "");
					if(phoneNumber.startsWith("38")) {
						phoneNumber = phoneNumber.substring(2);
					}
					bodyParams.put("phone", phoneNumber);
					ServerCommunicator.requestConfirmationCodeRestorePass(FragmentForgetPassword.this,
							bodyParams);
				}

			}
		});


		arrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginInterfaceHolder.onBackPressed();
			}
		});
	}

	private boolean checkPhoneField() {
		boolean filled = true;
		// Only blank input is rejected after trimming; the number's format is not checked here.
		if (phoneNumberField.getText().toString().trim().length() == 0) {
			filled = false;
			Toast popUp = Toast.makeText(getActivity(), (R.string._enter_your_phone_number),
					Toast.LENGTH_SHORT);
			setGravityCenter(popUp).show();
		}

		return filled;
	}

	private void showToast(int id) {
		Toast popUp = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
		setGravityCenter(popUp).show();
	}

	/**
	 * Centres the text only when the toast's default view holds an android.R.id.message TextView.
	 * The toast is returned so the call can be chained with show.
	 */
	private Toast setGravityCenter(Toast toast) {
		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		if (v != null)
			v.setGravity(Gravity.CENTER);
		return toast;
	}
}
