/*
 * A login dialog that collects a username and password, shows or hides its optional controls from
 * device properties and network state, and starts authentication through AuthenticationHandler.
 * onAttach must run before onCreateView, because it sets the properties, networking helper and
 * shared preferences that the view setup reads. When authentication succeeds, the success callback
 * first closes the dialog and writes the isMyDocuments flag, then notifies the optional
 * LoginDialogListener. The forgot-password link and the register button instead open a
 * WebViewDialog on a URL built from the stored publisherId and the default locale.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.AuthenticationHandler;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.AuthenticationHandlerListener;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.evsalia.tabook.util.StringHelper;

import java.util.Locale;
import java.util.Properties;

public class LoginDialog extends DialogFragment {
	
	/**
	 * Optional. Every use checks it for null, so a login that succeeds with no listener set still
	 * closes the dialog and saves the flag, but nobody else is told.
	 */
	private LoginDialogListener mDialogListener;
	private NetworkingHelper mNetworkingHelper;
	private Properties mProps;
	private SharedPreferences mSharedPrefs;
	/**
	 * Kept from onAttach and used as the context for authentication, the error dialog and the
	 * success toast.
	 */
	private Activity mActivity;

	@Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
      mActivity=activity;
      // Built from the application context; its Wi-Fi and mobile checks decide which controls are
      // shown and whether loginDevice does anything.
      mNetworkingHelper = new NetworkingHelper(activity.getApplicationContext());
      mProps = DeviceInfo.getProps();
      // The file name comes from the device properties, and this same file holds the publisherId
      // that is read and the isMyDocuments flag that is written.
      mSharedPrefs = activity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE);
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        Log.d("LoginDialog", "onCreateDialog");

        // Window features must be requested before any content is added, so this call comes before
        // the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.login_dialog, container);
        
        EditText userField = (EditText) view.findViewById(R.id.username_textfield);
        EditText pwdField = (EditText) view.findViewById(R.id.password_textfield);
        // Both fields get Typeface.DEFAULT so the masked password renders in the same font as the
        // username.
        pwdField.setTypeface(Typeface.DEFAULT);
        pwdField.setTransformationMethod(new PasswordTransformationMethod());
        userField.setTypeface(Typeface.DEFAULT);
        
        //Forgot password
        TextView forgotTxt = (TextView) view.findViewById(R.id.forgot_password_textfield);
        forgotTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgotPassword();
            }
        });
        
        // A value of "0" always hides the link. Any other value shows it only while Wi-Fi or
        // mobile data is connected.
        if(mProps.getProperty("CST_LOGIN_HAS_FORGOT_PWD").equals("0")){
        	forgotTxt.setVisibility(View.GONE);
        }
        else{
            if(!mNetworkingHelper.isWifiConnected()&&!mNetworkingHelper.isMobileConnected())
                forgotTxt.setVisibility(View.GONE);
        }
        
        
        Button createButton = (Button) view.findViewById(R.id.login_dialog_create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	register();
            }
        });
        
        // The test here is the reverse of the forgot-password test: only "1" can show the button,
        // and only while online. Any other value also hides the separator line. For example, a
        // value of "2" in both properties shows the forgot link but hides registration.
        if(mProps.getProperty("CST_LOGIN_HAS_REGISTER").equals("1")){
        	createButton.setVisibility(View.VISIBLE);
            if(!mNetworkingHelper.isWifiConnected()&&!mNetworkingHelper.isMobileConnected())
                createButton.setVisibility(View.GONE);
        }
        else{
            view.findViewById(R.id.login_dialog_login_without_button_line).setVisibility(View.GONE);
        	createButton.setVisibility(View.GONE);
        }
        
        if(mProps.getProperty("CST_LOGIN_HAS_REMEMBER_ME").equals("0")){
        	((CheckBox)view.findViewById(R.id.remember_me_checkbox)).setVisibility(View.GONE);
        }
        
        Button loginButton = (Button) view.findViewById(R.id.login_download_dialog_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	loginUser();
            }
        });
        
        Button loginWithoutButton = (Button) view.findViewById(R.id.login_dialog_login_without_button);
        loginWithoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	loginDevice();
            }
        });
        
        // The button for logging in without an account appears only when the value is exactly "1".
        if(mProps.getProperty("CST_HAS_LOGIN_OPTIONAL").equals("1")){
        	loginWithoutButton.setVisibility(View.VISIBLE);
        }
        else{
        	loginWithoutButton.setVisibility(View.GONE);
        }


        return view;
  }
  
  /**
   * Call this before authentication finishes, or the onDialogLoginUser and onDialogLoginDevice
   * callbacks are not delivered.
   */
  public void setDialogListener(LoginDialogListener listener) {
      mDialogListener = listener;
  }
  

  
    /**
     * If publisherId is missing it falls back to the empty string. The locale is in
     * Locale.toString form, for example "en_US". The page opens under the same fragment tag that
     * register uses.
     */
    private void forgotPassword() {
        Log.d("LoginDialog", "forgotPassword");

        NetworkUrlBuilder networkUrlBuilder = new NetworkUrlBuilder();
       	String publisherId = mSharedPrefs.getString("publisherId","");
       	String language = Locale.getDefault().toString();
   		String forgotPasswordUrl = networkUrlBuilder.getForgotPasswordUrl(publisherId, language);

        WebViewDialog webViewDialog = new WebViewDialog();

        Bundle args = new Bundle();
        args.putString("url", forgotPasswordUrl);
        
        webViewDialog.setArguments(args);
        webViewDialog.show(getFragmentManager(), "createAccount");
    }
  
  	/**
  	 * Follows the same steps as forgotPassword but builds the create-account URL.
  	 */
  	private void register() {
  		Log.d("LoginDialog", "register");

        NetworkUrlBuilder networkUrlBuilder = new NetworkUrlBuilder();
       	String publisherId = mSharedPrefs.getString("publisherId","");
       	String language = Locale.getDefault().toString();
   		String createAccountUrl = networkUrlBuilder.getCreateAccountUrl(publisherId, language);

        Log.d(getClass().getSimpleName(), "CreateAccount Url = " + createAccountUrl);

        WebViewDialog webViewDialog = new WebViewDialog();

        Bundle args = new Bundle();
        args.putString("url", createAccountUrl);
        
        webViewDialog.setArguments(args);
        webViewDialog.show(getFragmentManager(), "createAccount");
    }
  
  	private void loginUser() {
  		Log.d("LoginDialog", "loginUser");

      // The fields are looked up again through the dialog window instead of being kept from
      // onCreateView.
      final EditText userField = (EditText) getDialog().findViewById(R.id.username_textfield);
      EditText pwdField = (EditText) getDialog().findViewById(R.id.password_textfield);
      pwdField.setTypeface(Typeface.DEFAULT);
      pwdField.setTransformationMethod(new PasswordTransformationMethod());
      userField.setTypeface(Typeface.DEFAULT);   

      final String username = userField.getText().toString();
      final String password = pwdField.getText().toString();
      
      // Blank fields and any whitespace are rejected before a request is made. For example, the
      // username "a b" shows the invalid-login error and returns.
      if(username.isEmpty() || password.isEmpty() || StringHelper.containsWhitespace(username) || StringHelper.containsWhitespace(password)) {
          AuthenticationHandler.showErrorDialog(mActivity, mActivity.getResources().getString(R.string.invalid_login_errormessage));
          return;
      }

      // When authentication fails this callback does nothing, so the dialog stays open for another
      // try.
      AuthenticationHandlerListener activationListener = new AuthenticationHandlerListener() {

          @Override
          public void onAuthenticationSucceed() {
              userDidLoggedIn();
              if(mDialogListener != null){
                  mDialogListener.onDialogLoginUser();
              }
          }

          @Override
          public void onAuthenticationFailed() {

          }
      };

      AuthenticationHandler handler = new AuthenticationHandler(mActivity,activationListener);
      handler.authenticate(username,password);
  	}
  	
  	private void loginDevice() {
  		Log.d("LoginDialog", "loginDevice");
  		// When neither Wi-Fi nor mobile data is connected, the method returns without any
  		// feedback.
  		if(!mNetworkingHelper.isWifiConnected()&&!mNetworkingHelper.isMobileConnected())
            return;

        AuthenticationHandlerListener activationListener = new AuthenticationHandlerListener() {

            @Override
            public void onAuthenticationSucceed() {
                deviceDidLoggedIn();
                if(mDialogListener != null){
                    mDialogListener.onDialogLoginDevice();
                }
            }

            @Override
            public void onAuthenticationFailed() {

            }
        };

        AuthenticationHandler handler = new AuthenticationHandler(mActivity,activationListener);
        // Device login passes null for both the username and the password.
        handler.authenticate(null,null);
  	}
  	
  	/**
  	 * The toast is posted with runOnUiThread, which runs it at once when already on the UI thread
  	 * and queues it otherwise.
  	 */
  	private void userDidLoggedIn(){
  		Log.d(getClass().getSimpleName(), "userDidLoggedIn");
      //set the myDocument shared pref to true, logged in as a user.
        this.getDialog().dismiss();
        mActivity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // 3500 is the toast duration in milliseconds.
                SuperToast.create(mActivity, mActivity.getResources().getString(R.string.login_toast_string), 3500, Style.getStyle(8, SuperToast.Animations.POPUP)).show();
            }
        	
        });


        // apply saves asynchronously. true records that the session belongs to a logged-in user,
        // not a device.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isMyDocuments", true);
        editor.apply();
  		
  	}
  	
    private void deviceDidLoggedIn(){
    	Log.d(getClass().getSimpleName(), "deviceDidLoggedIn");
        this.getDialog().dismiss();
        //set the myDocument shared pref to false, set as a device.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // false records a device login, the opposite of userDidLoggedIn.
        editor.putBoolean("isMyDocuments", false);
        editor.apply();
    }

}
