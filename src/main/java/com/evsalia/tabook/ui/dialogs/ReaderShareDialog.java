/*
 * Builds a share menu for the open reader document and carries out the option the user picks.
 * onCreateDialog checks whether the document has any non-signature form field, reads feature
 * switches and up to three form e-mail addresses from the device properties, and lists only the
 * options those allow. A tap runs sendForm, sharewithScreenshot or shareSocialMedia, and each of
 * them ends by launching a chooser for an ACTION_SEND intent. setReaderViewControl must be called
 * before the dialog is shown, because every path reads the reader view and the preferences it
 * opens. The screenshot path may first request storage permissions, keeping the dialog hidden
 * until onRequestPermissionsResult receives the answer.
 */
package com.evsalia.tabook.ui.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.util.Security;
import com.pdftron.common.PDFNetException;
import com.pdftron.fdf.FDFDoc;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.PDFDoc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class ReaderShareDialog extends DialogFragment
{
	/**
	 * Reader view that supplies the document, publication ids, context and activity used by every
	 * share action; it is set only through setReaderViewControl.
	 */
	private ReaderViewControl mReaderViewControl;
	/**
	 * Form recipient addresses read from the properties in onCreateDialog; the click handler sends
	 * to whichever one matches the tapped option.
	 */
	private String mEmailAddress1;
	private String mEmailAddress2;
	private String mEmailAddress3;
	/**
	 * Device properties, fetched when the fragment is constructed; they hold the feature switches,
	 * addresses, social media URL and preferences file name.
	 */
	private Properties mProps = DeviceInfo.getProps();
	/**
	 * Private preferences opened in setReaderViewControl; sendForm reads the publisher id and DRM
	 * salt from them.
	 */
	private SharedPreferences mSharedPrefs;

	public ReaderShareDialog()
	{
	}

	/**
	 * Stores the reader view and opens the preferences file named by the
	 * SHARED_PREFERENCES_FILE_NAME property, so it has to run before onCreateDialog or any share
	 * action.
	 */
	public void setReaderViewControl(ReaderViewControl reader_view_control)
	{
		this.mReaderViewControl = reader_view_control;

		// Access the key-value store
		this.mSharedPrefs = this.mReaderViewControl.getContext().getSharedPreferences(this.mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
	}

	/**
	 * A form option is listed only when the document has a form field, form sending is switched on
	 * and that option's address is non-empty. With all three addresses set and both other options
	 * enabled, the list holds five entries.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Log.d("ReaderShareDialog", "onCreateDialog");


		PDFDoc doc = this.mReaderViewControl.getDoc();
		boolean has_form_field = false;
		// With no document, has_form_field stays false and no form option is offered.
		if (doc != null) {
			try {
				FieldIterator fieldIterator = doc.getFieldIterator();
				while (fieldIterator.hasNext()) {
					Field field = fieldIterator.next();
					// fields of type 5 (signature) don't count as form input
					if (field.getType() != Field.e_signature)
						has_form_field = true;
				}
			} catch (PDFNetException e) {
				// An error while iterating keeps whatever has_form_field value was reached before
				// it.
				e.printStackTrace();
			}
		}

		// Each switch counts as on only when its property is exactly "1"; any other value turns it
		// off.
		boolean sharedScreenshot = this.mProps.getProperty("CST_READER_SHARE_HAS_EMAIL_SCREENSHOT").equals("1") ? true : false;
		boolean sharedForm = this.mProps.getProperty("CST_READER_SHARE_HAS_EMAIL_FORM").equals("1") ? true : false;
		this.mEmailAddress1 = this.mProps.getProperty("CST_READER_SHARE_EMAIL_FORM_ADDRESS_1");
		// An empty address hides its option, but the value is still stored in the field.
		boolean sharedForm1 = !this.mEmailAddress1.equals("");
		this.mEmailAddress2 = this.mProps.getProperty("CST_READER_SHARE_EMAIL_FORM_ADDRESS_2");
		boolean sharedForm2 = !this.mEmailAddress2.equals("");
		this.mEmailAddress3 = this.mProps.getProperty("CST_READER_SHARE_EMAIL_FORM_ADDRESS_3");
		boolean sharedForm3 = !this.mEmailAddress3.equals("");

		// create dialog
		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.reader_share_options_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// The view handed to setView is the one filled below, so the option list added after
		// create() still appears in the dialog.
		final Dialog dialog = builder.create();

		// build options dialog
		Button dialog_button = (Button) view.findViewById(R.id.reader_share_options_dialog_button);
		dialog_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		// fill option list
		ArrayList<String> options = new ArrayList<String>();
		// social media share
		if(!this.mProps.getProperty("SOCIAL_MEDIA_URL").equals(""))
			options.add(getString(R.string.reader_share_options_dialog_social_media));
		// email screenshot
		if (sharedScreenshot)
			options.add(getString(R.string.reader_share_options_dialog_send_screenshot));
		// email form
		if (has_form_field && sharedForm && sharedForm1)
			options.add(getString(R.string.reader_share_options_send_form_address_1));
		if (has_form_field && sharedForm && sharedForm2)
			options.add(getString(R.string.reader_share_options_send_form_address_2));
		if (has_form_field && sharedForm && sharedForm3)
			options.add(getString(R.string.reader_share_options_send_form_address_3));

		// add options to list
		ListView list_view = (ListView) view.findViewById(R.id.reader_share_options_dialog_list_view);
		// Clicks are matched by display text, so the option strings must differ from each other
		// for each tap to reach the right action.
		list_view.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.reader_share_options_dialog_list_item, android.R.id.text1, options));
		builder.setView(list_view);

		// add option list event listener
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Identifies the tapped option by comparing its text with the localized strings. For
			// the screenshot option without both storage permissions, it requests them instead,
			// and the capture then happens in onRequestPermissionsResult.
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// touch and play
				String touched_item = (String) parent.getItemAtPosition(position);

				// remove the dialog; while the storage permissions are asked for it is only
				// hidden, so that this fragment stays to receive the answer
				if (touched_item.equals(getString(R.string.reader_share_options_dialog_send_screenshot)) && !checkPermission())
					dialog.hide();
				else
					dialog.dismiss();
				if (touched_item.equals(getString(R.string.reader_share_options_dialog_send_screenshot))) {
					if (!checkPermission()) {
						requestPermission();
					}
					else {
						sharewithScreenshot();
					}

				}
				else if (touched_item.equals(getString(R.string.reader_share_options_send_form_address_1))) {
					Log.d("ReaderShareDialog", "onCreateDialog - reader_share_options_send_form_address_1 ");
					sendForm(mEmailAddress1);
				}
				else if (touched_item.equals(getString(R.string.reader_share_options_send_form_address_2))) {
					Log.d("ReaderShareDialog", "onCreateDialog - reader_share_options_send_form_address_2 ");
					sendForm(mEmailAddress2);
				}
				else if (touched_item.equals(getString(R.string.reader_share_options_send_form_address_3))) {
					Log.d("ReaderShareDialog", "onCreateDialog - reader_share_options_send_form_address_3 ");
					sendForm(mEmailAddress3);
				}
				else if (touched_item.equals(getString(R.string.reader_share_options_dialog_social_media))) {
					Log.d("ReaderShareDialog", "onCreateDialog - reader_share_options_dialog_social_media ");
					shareSocialMedia();
				}
			}
		});

		return dialog;
	}

	///////////////////////////////////////////////////////////////////////
	//
	// E-MAIL FORM
	//
	///////////////////////////////////////////////////////////////////////

	private void sendForm(final String email_address)
	{
		// Exports the open document's field values, merges them into a freshly opened copy of the
		// publication file on disk, saves the result as form.pdf in the external files directory
		// and attaches it to an e-mail for email_address.
		Log.d("ReaderShareDialog", "sendForm - emailAddress = " + email_address);

		try {
			PDFDoc doc = this.mReaderViewControl.getDoc();
			// Captures the current field values of the open document as FDF, before its security
			// is removed.
			FDFDoc fdf = doc.fdfExtract(0);

			doc.removeSecurity();

			// The copy is read from Publications/<title id>/<issue id>/publication.pdf under the
			// app's external files directory.
			PDFDoc read_doc = new PDFDoc(this.mReaderViewControl.getContext().getExternalFilesDir(null).getAbsolutePath()
					+ "/Publications/"
					+ this.mReaderViewControl.getPublication().getTitle_id().toString() + "/"
					+ this.mReaderViewControl.getPublication().getIssue_id().toString() + "/"
					+ "publication.pdf");
			// The password is built from the publisher id and salt in preferences plus the issue
			// id and update timestamp; a missing preference falls back to an empty string.
			String password = Security.generateDRMPassword(this.mSharedPrefs.getString("publisherId", ""), this.mReaderViewControl.getPublication().getIssue_id().toString(), this.mReaderViewControl.getPublication().getUpdateTs().toString(), this.mSharedPrefs.getString("drm_salt", ""));
			read_doc.initStdSecurityHandler(password);

			// Security is removed before the merge, so the saved form.pdf is written without it.
			read_doc.removeSecurity();
			read_doc.fdfMerge(fdf);
			read_doc.save(this.mReaderViewControl.getContext().getExternalFilesDir(null).getAbsolutePath()
					+ "/form.pdf" , 16L, null);

			read_doc.close();
		} catch (PDFNetException e) {
			// After a failure here the e-mail is still prepared and attaches whatever file is at
			// form.pdf at that moment.
			e.printStackTrace();
		}

		// prepare email intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email_address });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		// Points at the same path that save wrote to above.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.mReaderViewControl.getContext().getExternalFilesDir(null).getAbsolutePath() + "/form.pdf")));
		intent.setType("plain/text");

		// send email
		startActivity(Intent.createChooser(intent, getString(R.string.reader_share_options_dialog_send_mail_intent)));
	}

	///////////////////////////////////////////////////////////////////////
	//
	// E-MAIL SCREENSHOT
	//
	///////////////////////////////////////////////////////////////////////
	private boolean checkPermission() {
		// True only when the reader's activity holds both the read and the write external storage
		// permission.
		int readResult = ContextCompat.checkSelfPermission(this.mReaderViewControl.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
		int writeResult = ContextCompat.checkSelfPermission(this.mReaderViewControl.mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {

		// Request code 250 must match the case in onRequestPermissionsResult. The request is this
		// fragment's own, so the answer comes back to it.
		requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},250);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// With both permissions granted, it takes the screenshot. If they were refused and Android
		// (API 23+) asks for a rationale for read storage, it shows an explanation whose OK button
		// requests again. It then returns without dismissing, so the fragment stays alive for the
		// next answer. Every other outcome reaches dismiss().
		switch (requestCode) {
			case 250:

				if (grantResults.length > 0) {
					// grantResults follows the order of the requested array: locationAccepted
					// holds the read storage result and cameraAccepted the write storage result.
					boolean locationAccepted = grantResults[0]==PackageManager.PERMISSION_GRANTED;
					boolean cameraAccepted = grantResults[1]==PackageManager.PERMISSION_GRANTED;

					if (locationAccepted && cameraAccepted) {
						sharewithScreenshot();
					} else {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
								showMessageOKCancel("You need to allow access the permissions",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
															250);
												}
											}
										});
								// Returning here leaves the hidden dialog in place while the
								// rationale is on screen.
								return;
							}
						}
					}
				}
				// The hidden dialog closes once the answer is handled.
				dismiss();
				break;
		}
	}

	/**
	 * Copies the reader view's drawing cache into a bitmap, writes it as JPEG to a file in the
	 * root of external storage (which needs the storage permissions checked earlier) and e-mails
	 * it.
	 */
	private void sharewithScreenshot() {
		// create bitmap screen capture
		Bitmap bitmap;
		// The millisecond timestamp gives each capture its own file name.
		String imagePath = Environment.getExternalStorageDirectory().toString() + "/screen_" + System.currentTimeMillis() + ".jpeg";
		View readerView = this.mReaderViewControl;
		// The drawing cache is enabled only for the capture and turned off right after it.
		readerView.setDrawingCacheEnabled(true);
		bitmap = Bitmap.createBitmap(readerView.getDrawingCache());
		readerView.setDrawingCacheEnabled(false);
		File imageFile = new File(imagePath);

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(imageFile);

			// JPEG quality on the 0 to 100 scale used by Bitmap.compress.
			int quality = 90;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (FileNotFoundException e) {
			// A failed write is only logged, and the e-mail is still sent with the URI of this
			// path.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}




		// Shares the file through a content URI; FLAG_GRANT_READ_URI_PERMISSION below lets the
		// chosen mail app read it.
		Uri screenshotUri = FileProvider.getUriForFile(getActivity(),"com.evsalia.tabook.myfileprovideribg",new File(imagePath));
		// The recipient, subject and body come from string resources, not from the properties.
		String email_address = getString(R.string.reader_share_options_send_screenshot_email_addres);
		String subject = getString(R.string.reader_share_options_send_screenshot_email_subject);
		String body = getString(R.string.reader_share_options_send_screenshot_email_message);

		// send e-mail
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("image/jpg");
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email_address});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);


		startActivity(Intent.createChooser(emailIntent, getString(R.string.reader_share_options_dialog_send_mail_intent)));

	}

	/**
	 * Shows an OK/Cancel alert on the reader's activity; Cancel only closes the alert.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new android.support.v7.app.AlertDialog.Builder(this.mReaderViewControl.mActivity)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	///////////////////////////////////////////////////////////////////////
	//
	// SOCIAL MEDIA SHARE
	//
	///////////////////////////////////////////////////////////////////////

	private void shareSocialMedia()
	{
		// Builds a link from SOCIAL_MEDIA_URL, the PUBLISHER_ID property, the issue id and the
		// device language, for example base/P/42?lang=en, and offers it to any app that accepts
		// plain text.
		String shareText=this.mProps.getProperty("SOCIAL_MEDIA_URL") +
				"/"+this.mProps.getProperty("PUBLISHER_ID")+
				"/"+this.mReaderViewControl
				.getPublication().getIssue_id().toString()+
				"?lang="+	Locale.getDefault().getLanguage();

		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		sharingIntent.setType("text/plain");
		startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.reader_share_options_dialog_title_header)));
	}
}
