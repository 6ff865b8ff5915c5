/*
 * Methods a login-flow activity offers its fragments: moving between login screens, holding a
 * phone number, and launching the main application.
 */
package com.LanriTra.Interfaces;

import android.os.Bundle;

public interface LoginInterface {
	public void onRegistrationRedirect();
	public void onForgetPasswordClick();
	public void onLoginClick();
	public void onCheckCode(Bundle params);
	public void onChangePasswordClick(Bundle params);
	public void onBackPressed();
	public String getPhoneNumber();
	public void setPhoneNumber(String number);
	public void startApplicationActivity();
}
