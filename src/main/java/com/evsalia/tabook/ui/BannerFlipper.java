/*
 * A self-advancing banner carousel for the main screen, which fades between child views every five
 * seconds and draws small square page markers along its bottom edge. Each child position is
 * matched to a folder under the banner root directory, and that folder's JSON file is read into a
 * BannerImage. A horizontal swipe on ACTION_UP moves to the next or previous banner. A tap reads
 * the current banner's target and opens a publication detail screen, a login dialog, a
 * create-account web dialog or a web page. Auto-flipping halts once the last child is reached, so
 * the rotation runs through the banners once.
 */
package com.evsalia.tabook.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewFlipper;

import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.PublicationDetailActivity;
import com.evsalia.tabook.WebViewActivity;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.WebViewDialog;
import com.evsalia.tabook.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of the in-animation, so onAnimationEnd runs each time a newly
 * shown child has finished fading in.
 */
public class BannerFlipper extends ViewFlipper implements Animation.AnimationListener {

    private MainActivity mActivity;
    private SharedPreferences mSharedPrefs;
    /**
     * X position recorded on ACTION_DOWN and compared on ACTION_UP to tell a swipe from a tap.
     */
    private float initialX;

    /**
     * The view is built on the application context, while mActivity is kept for starting
     * activities and showing dialogs; the preferences file name comes from the DeviceInfo
     * properties, and children advance every 5000 ms once flipping starts.
     */
    public BannerFlipper(MainActivity mainActivity) {
        super(mainActivity.getApplicationContext());
        mActivity = mainActivity;
        Properties props = DeviceInfo.getProps();
        mSharedPrefs = mActivity.getApplicationContext().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        setFlipInterval(5000);
    }

    /**
     * Installs 200 ms fade-in and fade-out animations; stopListener does nothing until this has
     * run, because it checks for an in-animation first.
     */
    public void startListener() {
        Log.d(getClass().getSimpleName(), "startListener");
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(200);
        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1,0);
        alphaAnimationOut.setInterpolator(new AccelerateInterpolator());
        alphaAnimationOut.setDuration(200);

        this.setInAnimation(alphaAnimation);
        this.setOutAnimation(alphaAnimationOut);
        this.getInAnimation().setAnimationListener(this);
        
    }
    /**
     * Cancels the in-animation and detaches this listener before stopping the automatic advance.
     */
    public void stopListener() {
        Log.d(getClass().getSimpleName(), "stopListener");
        if (this.getInAnimation() != null) {
            this.getInAnimation().cancel();
            this.getInAnimation().setAnimationListener(null);
            this.stopFlipping();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Log.d(getClass().getSimpleName(), "Event = " + e);
        // Consuming ACTION_DOWN by returning true is what lets the same gesture's ACTION_UP reach
        // this view, where the start and end X values are compared.
        if (this.getDisplayedChild() != this.getChildCount()) {
            switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = e.getX();
                return true;
            case MotionEvent.ACTION_UP:
                // Movement of more than 10 pixels either way counts as a swipe; anything smaller
                // is handled as a tap.
                int threshold = 10;
                bannerTouchEvent(e, threshold);

                break;
            }
        }
        return false;
    }

    /**
     * Uses the eventPos-th entry of the banner root listing as the folder for child eventPos,
     * reads every line of each .json file in it, and builds the banner from the url, target and id
     * keys. If several .json files exist, the last one read wins; a missing key or a read failure
     * is printed and yields null, as does an out-of-range position.
     */
    public BannerImage getBannerEvent(int eventPos) {
        BannerImage bannerImage = null;
        try {
            File bannerDir = FolderStructureHelper.getInstance().getBannerRootDirectory(mActivity.getApplicationContext());
            // listFiles() can return null for a missing or unreadable directory, so it is checked
            // before indexing; for example, three entries and eventPos 3 gives null.
            if (bannerDir != null && bannerDir.listFiles()!= null && bannerDir.listFiles().length > eventPos) {
                File bannerEntryDir = bannerDir.listFiles()[eventPos];
                if (bannerEntryDir.listFiles()!= null) {
                    File[] bannerFiles = bannerEntryDir.listFiles();
                    JSONObject bannerJson = null;
                    for (File f : bannerFiles) {
                        if (f.getName().endsWith(".json")) {
                            BufferedReader reader = new BufferedReader(new FileReader(f));
                            StringBuilder builder = new StringBuilder();
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                builder.append(line);
                                
                            }
                            reader.close();
                            bannerJson = new JSONObject(builder.toString());
                        }
                        
                    }
                    Log.d("BannerImage", "getBannerEvent - bannerJson = " + bannerJson);
                    if (bannerJson != null) {
                        bannerImage = new BannerImage(bannerJson.getString("url"), bannerJson.getString("target"), bannerJson.getString("id"));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bannerImage;
    }
    /**
     * Draws the children first and then paints the page markers on top, and only when there is
     * more than one banner to page through.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.getChildCount() > 1) {
            int horizontalMargin = this.getWidth() / 2;

            float indicatorSpacing = (float) 20;

            float indicatorRadius = (float) 10;
            // page indicators are centred horizontally near the bottom edge
            float leftOffset = horizontalMargin - this.getChildCount() * indicatorSpacing / 2.0F;
            float topOffset = this.getHeight() - (int) indicatorSpacing;
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            canvas.save();
            for (int x = 0; x < this.getChildCount(); x++) {
                // The displayed child is drawn in white and the others in gray, both at alpha 160
                // of 255.
                boolean selected = x == this.getDisplayedChild();
                if (selected) {
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(160);
                    canvas.drawRect((float) leftOffset, topOffset, leftOffset + indicatorRadius, (float) topOffset
                            + indicatorRadius, paint);
                } else {
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(160);
                    canvas.drawRect((float) leftOffset, topOffset, leftOffset + indicatorRadius, (float) topOffset
                            + indicatorRadius, paint);
                }

                leftOffset = leftOffset + indicatorSpacing;
            }
            canvas.restore();
        }
    }
    /**
     * At the last child, automatic flipping is stopped instead of restarted, so the carousel does
     * not wrap to the first banner by itself. The swipe handler goes through this check each time
     * it restarts the timer.
     */
    @Override
    public void startFlipping() {
        if (getDisplayedChild() == getChildCount() - 1) {
            stopFlipping();
        } else {
            super.startFlipping();
        }
    }
    /**
     * Reads the banner entry for the child that has just faded in.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(getClass().getSimpleName(), "onAnimationEnd");
        Log.d(getClass().getSimpleName(), "getDisplayedChild() = " + getDisplayedChild());
        Log.d(getClass().getSimpleName(), "getInAnimation() = " + getInAnimation());
        getBannerEvent(getDisplayedChild());

    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Overlay permission is granted at install below Android M. From M on, a missing permission
     * sends the user to the system settings screen and returns false, and the result of that
     * screen is not reported back to this method.
     */
    public boolean checkDrawOverlayPermission() {
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (!Settings.canDrawOverlays(mActivity)) {
            // if not construct intent to request permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mActivity.getPackageName()));
            // request permission via the settings screen
            mActivity.startActivity(intent);
            return false;
        }

        return true;
    }

    /**
     * Compares the ACTION_UP X value with initialX. Example: down at 100 and up at 80 gives 20 >
     * 10, so the next banner is shown; down at 80 and up at 100 shows the previous one; down at
     * 100 and up at 95 counts as a tap.
     */
    private void bannerTouchEvent(MotionEvent e, int threshold) {
        Log.d(getClass().getSimpleName(), "bannerTouchEvent");
        float finalX = e.getX();

        if (initialX - finalX > threshold)
        {
            Log.d(getClass().getSimpleName(), "bannerTouchEvent - showNext()");
            getBannerEvent(getDisplayedChild());
            if (getChildCount() > 1) {
                showNext();
                
                // Stopping and then starting again resets the five-second timer after a manual
                // swipe, and it stops the automatic advance once the last child is showing.
                this.stopFlipping();
                this.startFlipping();
            }

        } else {
            if (finalX - initialX > threshold) {
                Log.d(getClass().getSimpleName(), "bannerTouchEvent - showPrevious()");
                getBannerEvent(getDisplayedChild());
                if (getChildCount() > 1) {
                    showPrevious();
                    
                    this.stopFlipping();
                    this.startFlipping();
                }
            } else {
                Log.d(getClass().getSimpleName(), "bannerTouchEvent - tap()");
                BannerImage bannerObject = getBannerEvent(getDisplayedChild());
                if (bannerObject != null) {
                    // For "title" and "issue" targets, the url field holds a numeric database id;
                    // a non-numeric value makes Integer.parseInt throw NumberFormatException,
                    // which is not caught here.
                    if (bannerObject.getTarget().equals("title")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - title");

                        Title title = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTitleByTitleId(
                                Integer.parseInt(bannerObject.getUrl()));
                        Log.d(getClass().getSimpleName(), "onTouchEvent - title - title = " + title);
                        if (title != null) {
                            List<Issue> issueList = DatabaseSelectStatementManager.getInstance(
                                    mActivity.getApplicationContext()).getIssueByTitle(title);
                            Log.d(getClass().getSimpleName(), "onTouchEvent - title - issueList = " + issueList);
                            // A title with no issues opens nothing; otherwise the first issue in
                            // the returned list supplies the ids for the detail screen.
                            if (issueList != null && issueList.size() > 0) {
                                Log.d(getClass().getSimpleName(), "onTouchEvent - title - start intent");
                                Intent intent = new Intent(mActivity, PublicationDetailActivity.class);
                                intent.putExtra("issue_id", issueList.get(0).getIssueId());
                                intent.putExtra("title_id", issueList.get(0).getTitleId());
                                mActivity.startActivity(intent);
                            }
                        }
                    } else if (bannerObject.getTarget().equals("issue")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - issue - issue id = "
                                + Integer.parseInt(bannerObject.getUrl()));

                        Issue issue = DatabaseSelectStatementManager.getInstance(mActivity.getBaseContext()).getIssueByIssueId(
                                Integer.parseInt(bannerObject.getUrl()));
                        Log.d(getClass().getSimpleName(), "onTouchEvent - issue - issue = " + issue);
                        if (issue != null) {
                            Intent intent = new Intent(mActivity, PublicationDetailActivity.class);
                            intent.putExtra("issue_id", issue.getIssueId());
                            intent.putExtra("title_id", issue.getTitleId());
                            mActivity.startActivity(intent);
                        }
                    } else if (bannerObject.getTarget().equals("login")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - login");
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.setDialogListener(new LoginDialogListener() {

                            @Override
                            public void onDialogLoginDevice() {

                            }

                            @Override
                            public void onDialogLoginUser() {

                            }

                        });
                        // The login dialog is only shown when Utility reports overlay permission;
                        // otherwise the tap has no visible effect.
                        if (Utility.isDrawOverlayPermission(mActivity)) {
                            loginDialog.show(mActivity.getFragmentManager(), LoginDialog.class.getSimpleName());
                        }
                    } else if (bannerObject.getTarget().equals("register")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - register");
                        NetworkUrlBuilder urlBuilder = new NetworkUrlBuilder();
                        // The create-account URL is built from the stored publisherId, with an
                        // empty string when none is saved, and the device's default locale.
                        String createUrl = urlBuilder.getCreateAccountUrl(mSharedPrefs.getString("publisherId", ""), Locale.getDefault().toString());
                        
                        Log.d(getClass().getSimpleName(), "CreateAccount Url = " + createUrl);
                        WebViewDialog createAccountDialog = new WebViewDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", createUrl);
                        createAccountDialog.setArguments(bundle);
                        createAccountDialog.show(mActivity.getFragmentManager(), "createAccount");
                        
                        
                    } else if (bannerObject.getTarget().equals("link")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - link - url = " + bannerObject.getUrl());
                        NetworkingHelper helper = new NetworkingHelper(mActivity);
                        // External links open only when Wi-Fi or mobile data is connected;
                        // otherwise the tap is ignored.
                        if (helper.isWifiConnected() || helper.isMobileConnected()) {
                            Intent intent = new Intent(mActivity, WebViewActivity.class);
                            intent.putExtra("url", bannerObject.getUrl());
                            mActivity.startActivity(intent);
                        }
                    }
                }

            }
        }
    }
}
