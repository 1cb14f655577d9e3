/*
 * Runs the PDF reader screen. It opens an encrypted publication in a ReaderViewControl, locks the
 * screen to the publication's orientation, and connects the bottom-bar buttons, the overflow menu,
 * a thumbnail slider and a search toolbar to dialogs and page navigation. onCreate must run first,
 * because it builds the view control, tool manager and slider that loadPublication and every
 * handler use; onCreateOptionsMenu then fills the menu-item fields. Enrichment anchors jump within
 * or across publications and push the page they leave onto a jump-back history, which the
 * jump_back item pops. URLs sent by local broadcast open in a web-view dialog.
 */
package com.evsalia.tabook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.OnPublicationJumpListener;
import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.pdftron.reader.Rubric;
import com.evsalia.tabook.pdftron.reader.enrichments.Anchor;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.evsalia.tabook.pdftron.reader.toolbars.ReaderSearchToolBar;
import com.evsalia.tabook.pdftron.reader.toolbars.ReaderToolsToolbar;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.ReaderBookmarksDialog;
import com.evsalia.tabook.ui.dialogs.ReaderBookmarksNewBookmarkDialog;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;
import com.evsalia.tabook.ui.dialogs.ReaderIndexDialog;
import com.evsalia.tabook.ui.dialogs.ReaderSearchOptionsDialog;
import com.evsalia.tabook.ui.dialogs.ReaderShareDialog;
import com.evsalia.tabook.ui.dialogs.ReaderSynchronizeDialog;
import com.evsalia.tabook.util.ImageHelper;
import com.evsalia.tabook.util.OrientationHelper;
import com.evsalia.tabook.util.Security;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.controls.ThumbnailSlider;
import com.pdftron.pdf.tools.ToolManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

public class ReaderActivity extends Activity
	implements View.OnClickListener, ThumbnailSlider.ThumbnailSliderListener,
			   PDFViewCtrl.PageChangeListener, ToolManager.ToolChangedListener,
			   ReaderSearchToolBar.SearchToolBarListener, ToolManager.PreToolManagerListener
{
    /**
     * Owns the open PDFDoc and the current Publication. It is set up in onCreate and set to null
     * in onDestroy, so handlers that run after destruction would find no view.
     */
    private ReaderViewControl mReaderViewControl;

    private ReaderSearchToolBar mReaderSearchToolBar;

    /**
     * Follows the current page through onPageChange and is always shown or hidden together with
     * mBottomBar by setThumbsliderVisible.
     */
    private ThumbnailSlider mSeekBar;

    /**
     * True while annotations are shown. showHideUserAnnotations flips it only after it has changed
     * the hidden flag on every annotation of every page.
     */
    private boolean mAnnotationsVisible;

    /**
     * Read from the CST_HAS_NOTEPAD property; onCreateOptionsMenu uses it to show or hide the
     * drawing tools item.
     */
    private boolean mNotepadActive;

    /**
     * A new toolbar is built each time drawing tools is chosen, so this field is meaningful only
     * while mAnnotationToolbarActive is true.
     */
    private ReaderToolsToolbar mAnnotationToolbar;

    private ToolManager mToolManager;

    // main bottom navigation items
    private ImageButton mButtonIndex;
    private ImageButton mButtonBookmarks;
    private ImageButton mButtonHideUserAnnotations;
    private ImageButton mButtonShare;
    private View mBottomBar;

    private ImageButton mButtonPreviousChapter;
    private ImageButton mButtonNextChapter;
    /**
     * Set by onConfigurationChanged while the annotation toolbar is open. The toolbar's dismiss
     * listener then skips its delayed toolbar toggle once and clears the flag.
     */
    private boolean mIsRotating;

    // reader overflow menu
    private MenuItem mButtonJumpBack;
    /**
     * These menu fields stay null until onCreateOptionsMenu runs. That is why setToolbarsVisible
     * checks for null before enabling or disabling them.
     */
    private MenuItem mButtonAddBookmark;
    private MenuItem mButtonDrawingTools;
    private MenuItem mButtonSearchTools;
    private MenuItem mButtonHelp;
    private MenuItem mButtonSynchronize;

    /**
     * True from the moment the annotation toolbar is shown until it is dismissed. While it is
     * true, single taps do not toggle the toolbars.
     */
    private boolean mAnnotationToolbarActive;

    /**
     * Elapsed-realtime milliseconds of the last accepted tap. onClick and onOptionsItemSelected
     * share this value, so a button tap also blocks a menu tap that comes within a second.
     */
    private long mLastClickTime = 0;

    /**
     * Stack of places to return to. Each anchor jump appends the publication being left with its
     * page saved, and jump_back takes the last entry.
     */
    private ArrayList<Publication> mJumpBackHistory;

    private SharedPreferences mSharedPrefs;

    /**
     * Registered in onCreate for local "enrichment-url-event" broadcasts and unregistered in
     * onDestroy. It hands the intent's "url" extra to openLink.
     */
    private BroadcastReceiver mUrlReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extract data included in the Intent
            String url = intent.getStringExtra("url");
            Log.d("receiver", "Got url: " + url);
            openLink(url);
        }
    };

    private NetworkingHelper mNetworkingHelper;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IsRefresh", true);
    }

    /*
		 * Called when the activity is first created.
		 *
		 * @see android.app.Activity#onCreate(android.os.Bundle)
		 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("ReaderActivity", "onCreate - getBaseContext() = " + getBaseContext());

        mNetworkingHelper = new NetworkingHelper(this);
        // Android only accepts window features requested before setContentView, so this call has
        // to come before the layout is set below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        mJumpBackHistory = new ArrayList<Publication>();

        Properties props = DeviceInfo.getProps();
        // The preferences file name comes from the device properties. The same SharedPreferences
        // object is passed on to the view control and to the synchronize dialog.
        mSharedPrefs = getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), MODE_PRIVATE);
        mAnnotationsVisible = true;

        // Calling equals on the property value needs the key to be present; a missing key yields
        // null and the call throws.
        mNotepadActive = props.getProperty("CST_HAS_NOTEPAD").equals("1");

        boolean hasEmailSharing = props.getProperty("CST_READER_SHARE_HAS_EMAIL_SHARING").equals("1");

        if(savedInstanceState == null) {
            mJumpBackHistory = new ArrayList<Publication>();
        }

        // Registered on the application context. onDestroy unregisters it from the same manager.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(
                mUrlReceiver, new IntentFilter("enrichment-url-event"));

        setContentView(R.layout.reader_activity);

        mReaderViewControl = (ReaderViewControl) findViewById(R.id.readerView1);
        mReaderViewControl.setPreferences(mSharedPrefs);
        mReaderViewControl.setActivity(this);
        // The issue and title ids come from the launching intent and fall back to 0 when the
        // extras are absent.
        mReaderViewControl.setPublication(new Publication(getBaseContext(), getIntent().getIntExtra("issue_id", 0), getIntent().getIntExtra("title_id", 0)));
        ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);

        mReaderViewControl.setToolTipRelativeLayout(toolTipLayout);

        // The ToolManager's built-in pan toolbar and page number indicator are switched off; the
        // activity shows its own slider and bottom bar instead.
        mToolManager = new ToolManager(mReaderViewControl);
        mToolManager.setBuiltInPanModeToolbarEnable(false);
        mToolManager.setBuiltInPageNumberIndicatorVisible(false);
        mToolManager.setPreToolManagerListener(this);
        mToolManager.setToolChangedListener(this);

        mReaderViewControl.setToolManager(mToolManager);

        mAnnotationToolbarActive = false;
        mIsRotating = false;

        mBottomBar = findViewById(R.id.bottomBarButtons);

        mSeekBar = (ThumbnailSlider) findViewById(R.id.thumbseekbar);
        mSeekBar.setPDFViewCtrl(mReaderViewControl);
        mSeekBar.setThumbSliderListener(this);

        // The slider is placed at the index start page when the publication defines one.
        if(mReaderViewControl.getPublication().getIndex_start() != null) {
            mSeekBar.setProgress(mReaderViewControl.getPublication().getIndex_start());
        }

        // The bars start hidden. onCreateOptionsMenu shows them again unless the publication is in
        // presentation mode.
        setThumbsliderVisible(false);
        setToolbarsVisible(false);

        // open publication
        loadPublication(mReaderViewControl.getPublication());

        // Sets the view up for fit-page display, zoom limited to between 1x and 3x relative to
        // that fit, caching, link extraction, and no page borders or spacing. Any failure is only
        // printed, so the screen still opens.
        try
        {
            mReaderViewControl.setHighlightFields(true);
            mReaderViewControl.setProgressiveRendering(false);
            mReaderViewControl.setCaching(true);
            mReaderViewControl.setPageRefViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
            mReaderViewControl.setZoomLimits(PDFViewCtrl.ZoomLimitMode.RELATIVE, 1, 3);
            mReaderViewControl.setUrlExtraction(true);

            // Registering this listener keeps the slider and the enrichment overlays in step with
            // page turns.
            mReaderViewControl.addPageChangeListener(this);

            mReaderViewControl.setPageBorderVisibility(false);
            mReaderViewControl.setPageSpacing(0, 0, 0, 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        mButtonIndex = (ImageButton) findViewById(R.id.buttonIndex);
        mButtonIndex.setOnClickListener(this);

        mButtonBookmarks = (ImageButton) findViewById(R.id.buttonBookmarks);
        mButtonBookmarks.setOnClickListener(this);

        mButtonHideUserAnnotations = (ImageButton) findViewById(R.id.buttonHideUserAnnotations);
        mButtonHideUserAnnotations.setOnClickListener(this);

        mButtonShare = (ImageButton) findViewById(R.id.buttonShare);
        mButtonShare.setOnClickListener(this);
        // The share button is removed from the layout unless CST_READER_SHARE_HAS_EMAIL_SHARING is
        // "1".
        if(!hasEmailSharing) {
            mButtonShare.setVisibility(View.GONE);
        }

        mButtonPreviousChapter = (ImageButton) findViewById(R.id.buttonPreviousChapter);
        mButtonPreviousChapter.setOnClickListener(this);

        mButtonNextChapter = (ImageButton) findViewById(R.id.buttonNextChapter);
        mButtonNextChapter.setOnClickListener(this);

        // The search toolbar calls back into this activity for the search options dialog and for
        // toolbar toggling.
        mReaderSearchToolBar = new ReaderSearchToolBar(getApplicationContext(), mReaderViewControl, this);
        mReaderSearchToolBar.setSearchToolBarListener(this);
        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(ImageHelper.setMenuItemEnabled(getBaseContext(), true, R.drawable.icon_books));

        // How an anchor is handled: target page 0 is ignored, -1 closes the reader, and target
        // issue 0 means a page in the same publication. Any other issue loads that publication,
        // but only if its document is already downloaded.
        mReaderViewControl.addPublicationJumpListener(new OnPublicationJumpListener() {
            @Override
            public void pageJumpRequested(Anchor anchor) {
                Log.d("ReaderActivity", "pageJumpRequested issue_id: " + anchor.getTargetIssue() + " page: " + anchor.getTargetPage());

                // Running enrichments are stopped before the page or document changes under them.
                if (mReaderViewControl != null) {
                    mReaderViewControl.stopEnrichments();
                }

                if (anchor.getTargetPage() != 0) {
                    if (anchor.getTargetPage() == -1) {
                        finish();
                    } else {
                        if (anchor.getTargetIssue() != 0) {
                            // The document record for the target issue is looked up through the
                            // stored user when someone is logged in, and through the device
                            // otherwise. Both lookups use the customerId preference, which
                            // defaults to 0.
                            Issue issue = DatabaseSelectStatementManager.getInstance(getBaseContext()).getIssueByIssueId(anchor.getTargetIssue());

                            int customerId = mSharedPrefs.getInt("customerId", 0);
                            CustomerHasDocumentsInterface document;
                            if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
                                User user = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(customerId);
                                document = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(issue, user);
                            } else {
                                Device device = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(customerId);
                                document = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceDocument(issue, device);
                            }

                            if (document.getDownloadState() == DownloadState.DOWNLOADED) {
                                Log.d("ReaderActivity", "pageJumpRequested - Jumping to another Publication!");

                                try {
                                    // all annotations have to be visible when jumping
                                    if (!mAnnotationsVisible) {
                                        showHideUserAnnotations();
                                    }
                                } catch (PDFNetException e) {
                                    e.printStackTrace();
                                }

                                // The outgoing publication object is stored as it is. It can be,
                                // because loadPublication replaces it as the view's current
                                // publication.
                                Publication oldPublication = mReaderViewControl.getPublication();
                                oldPublication.setCurrentPage(mReaderViewControl.getCurrentPage());
                                mJumpBackHistory.add(oldPublication);
                                Publication newPublication = new Publication(getBaseContext(), anchor.getTargetIssue(), issue.getTitleId());
                                loadPublication(newPublication);
                                // The target page is set only after loadPublication has installed
                                // the new document.
                                mReaderViewControl.setCurrentPage(anchor.getTargetPage());
                                mButtonJumpBack.setVisible(true);
                            } else {
                                // Any earlier error dialog is removed in the same transaction, so
                                // at most one "errorDialog" is shown at a time. Adding the
                                // transaction to the back stack lets Back undo it.
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Fragment previousDialogFragment = getFragmentManager().findFragmentByTag("errorDialog");
                                if (previousDialogFragment != null) {
                                    fragmentTransaction.remove(previousDialogFragment);
                                }

                                fragmentTransaction.addToBackStack(null);
                                DialogFragment errorDialog = GenericErrorDialog.newInstance(
                                        getString(R.string.reader_dialog_publication_missing_title),
                                        getString(R.string.reader_dialog_publication_missing_message) + " " + issue.getIssueName()
                                );
                                errorDialog.show(fragmentTransaction, "errorDialog");
                            }
                        } else {
                            Log.d("ReaderActivity", "addPublicationJumpListener - mReaderViewControl.getCurrentPage() = " + mReaderViewControl.getCurrentPage());
                            try {
                                // In the same-publication case a clone is stored. The loaded
                                // publication stays current, so the history entry has to be a
                                // separate object that keeps the saved page.
                                Publication oldPublication = (Publication) mReaderViewControl.getPublication().clone();
                                oldPublication.setCurrentPage(mReaderViewControl.getCurrentPage());
                                mJumpBackHistory.add(oldPublication);
                                mReaderViewControl.setCurrentPage(anchor.getTargetPage());
                                mButtonJumpBack.setVisible(true);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens a publication's PDF and installs it in the view while holding the view's document
     * lock. The password for the standard security handler is derived from the stored preferences
     * and the publication, and the document is installed only if that handler accepts it. Saved
     * annotations are then merged in, and the screen orientation and page layout are set from the
     * publication. If the PDF file cannot be opened at all, nothing changes except taking and
     * releasing the lock.
     */
    public void loadPublication(Publication publication) {
        Log.d("ReaderActivity", "loadPublication - publication = " + publication);

        try {
            mReaderViewControl.docLock(true);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }

        PDFDoc mDoc = null;
        try {
            mDoc = new PDFDoc(publication.getPDF().getAbsolutePath());
        } catch (PDFNetException e) {
            e.printStackTrace();
        }

        if(mDoc != null) {
            // The slider's page count and index offset are refreshed so its labels match the
            // publication being loaded.
            mSeekBar.refreshPageCount();
            if (publication.getIndex_start() != null) {
                mSeekBar.setIndexOffset(publication.getIndex_start());
            }

            getActionBar().setTitle(publication.getIssue_name());

            try {
                // The password is built from the publisherId and drm_salt preferences plus the
                // issue id and update timestamp. Both of those fields must be non-null for
                // toString. A false result leaves the previous document and publication in place.
                boolean openSucc = mDoc.initStdSecurityHandler(Security.generateDRMPassword(mSharedPrefs.getString("publisherId", ""), publication.getIssue_id().toString(), publication.getUpdateTs().toString(), mSharedPrefs.getString("drm_salt", "")));
                if (openSucc) {
                    mReaderViewControl.setDoc(mDoc);
                    mReaderViewControl.setPublication(publication);

                    // Annotations saved earlier as FDF are merged into the newly opened document,
                    // so the user's marks appear on load.
                    if (mReaderViewControl.importAnnotations() != null) {
                        mDoc.fdfMerge(mReaderViewControl.importAnnotations());
                    }
                }
            } catch (PDFNetException e) {
                e.printStackTrace();
            }

            // The activity finishes only when the view still has no document, which happens when
            // the first load fails. If a later jump fails, the earlier document stays on screen
            // and the reader remains open.
            if (mReaderViewControl.getDoc() == null) {
                finish();
            }

            // Portrait-only publications get single-page mode. Android reports orientation 1 for
            // portrait. When the device is already in portrait, the lock keeps whichever side is
            // up: rotation 2 (180 degrees) becomes reverse portrait. Otherwise the screen is
            // forced to portrait and a dialog explains the restriction.
            if(publication.getOrientation().equals("portrait")) {
                Log.d("ReaderActivity", "loadPublication - Set Portrait Lock");
                mReaderViewControl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);

                if (getResources().getConfiguration().orientation == 1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        Log.d("ReaderActivity", "loadPublication - Set Portrait Lock - < Froyo");
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        if (getWindowManager().getDefaultDisplay().getRotation() == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Fragment previousDialogFragment = getFragmentManager().findFragmentByTag("errorDialog");
                    if (previousDialogFragment != null) {
                        fragmentTransaction.remove(previousDialogFragment);
                    }

                    fragmentTransaction.addToBackStack(null);
                    DialogFragment errorDialog = GenericErrorDialog.newInstance(
                            getString(R.string.reader_dialog_only_mode_title),
                            getString(R.string.reader_dialog_only_portrait_mode_message)
                    );
                    errorDialog.show(fragmentTransaction, "errorDialog");
                }
            } else if(publication.getOrientation().equals("landscape")) {
                Log.d("ReaderActivity", "loadPublication - Set Landscape Lock");
                mReaderViewControl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);

                if (getResources().getConfiguration().orientation == 2) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        if (getWindowManager().getDefaultDisplay().getRotation() == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Fragment previousDialogFragment = getFragmentManager().findFragmentByTag("errorDialog");
                    if (previousDialogFragment != null) {
                        fragmentTransaction.remove(previousDialogFragment);
                    }

                    fragmentTransaction.addToBackStack(null);
                    DialogFragment errorDialog = GenericErrorDialog.newInstance(
                            getString(R.string.reader_dialog_only_mode_title),
                            getString(R.string.reader_dialog_only_landscape_mode_message)
                    );
                    errorDialog.show(fragmentTransaction, "errorDialog");
                }
            } else {
                // Publications with any other orientation value follow the sensor freely. The
                // helper's result 1 selects single pages and 2 selects facing pages with a
                // separate cover; any other result leaves the mode unchanged.
                Log.d("ReaderActivity", "loadPublication - Set Both Orientation");

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                if (OrientationHelper.getScreenOrientation(getBaseContext()) == 1) {
                    mReaderViewControl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);
                } else if (OrientationHelper.getScreenOrientation(getBaseContext()) == 2) {
                    mReaderViewControl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING_COVER);
                }
            }
        }
        // Releases the lock taken above, whether or not the new document opened.
        mReaderViewControl.docUnlock();
    }

    /**
     * Inflates the reader menu and sets the icons on the bottom-bar buttons. It stores the menu
     * items in fields that the jump listener, the toolbar toggling and jump_back use later. It
     * also shows the bars that onCreate hid, unless the publication is in presentation mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reader_main, menu);

        ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonIndex, R.drawable.icon_index);
        ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonBookmarks, R.drawable.icon_bookmarks);
        ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonHideUserAnnotations, R.drawable.icon_eye);
        ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonShare, R.drawable.icon_share);
        ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonPreviousChapter, R.drawable.icon_left);
        ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonNextChapter, R.drawable.icon_right);

        // reader menu items
        mButtonJumpBack = menu.findItem(R.id.jump_back);
        mButtonAddBookmark = menu.findItem(R.id.add_bookmark);
        mButtonDrawingTools =  menu.findItem(R.id.drawing_tools);
        mButtonSearchTools =  menu.findItem(R.id.search_action);
        mButtonHelp =  menu.findItem(R.id.help_action);
        mButtonSynchronize = menu.findItem(R.id.synchronize);

        mButtonSearchTools.setVisible(true);
        mButtonAddBookmark.setVisible(true);
        mButtonHelp.setVisible(true);

        // The synchronize item is shown only when annotation saving is enabled. Otherwise its
        // visibility is left as the menu resource defines it.
        if (DeviceInfo.getProps().getProperty("CST_READER_SAVING_ANNOTATIONS").equals("1")) {
            mButtonSynchronize.setVisible(true);
        }

        ImageHelper.setMenuItemEnabled(getBaseContext(), true, mButtonJumpBack, R.drawable.icon_jump_back);
        ImageHelper.setMenuItemEnabled(getBaseContext(), true, mButtonAddBookmark, R.drawable.icon_bookmarks_add);
        ImageHelper.setMenuItemEnabled(getBaseContext(), true, mButtonDrawingTools, R.drawable.icon_drawing_tools);
        ImageHelper.setMenuItemEnabled(getBaseContext(), true, mButtonSearchTools, R.drawable.icon_search_tool);
        ImageHelper.setMenuItemEnabled(getBaseContext(), true, mButtonHelp, R.drawable.ic_action_help);

        if (!mNotepadActive) {
            mButtonDrawingTools.setVisible(false);
        } else {
            mButtonDrawingTools.setVisible(true);
        }

        if (!mReaderViewControl.getPublication().isPresentationMode()) {
            getActionBar().show();
            setThumbsliderVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d("ReaderActivity", "onOptionsItemSelected");

        // Drops any selection made within 1000 ms of the last accepted tap but still returns true,
        // so the event counts as handled. For example, taps at 5000 and 5600 ms: the second is
        // dropped and the stored time stays 5000, so a tap at 6100 ms is accepted.
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        if (item.getItemId() == android.R.id.home)
        {
            // Up navigation saves a modified document and then closes. Save errors are swallowed,
            // so finish runs in every case.
            PDFDoc doc = mReaderViewControl.getDoc();
            try {
                if (doc.isModified()) {
                    doc.save();
                }
            } catch (final Exception e) {}
            finish();
        } else if (item.getItemId() == R.id.jump_back)
        {
            Log.d("ReaderActivity", "jump_back");
            // The history must hold at least one entry: on an empty list get(size - 1) throws.
            int lastIndex = mJumpBackHistory.size() - 1;
            // Get the last element from the jump back history stack
            Publication jumpTarget = mJumpBackHistory.get(lastIndex);

            // Publications are compared by issue id, so a return to a page of the same publication
            // moves pages without reloading the document.
            if (!jumpTarget.getIssue_id().equals(mReaderViewControl.getPublication().getIssue_id())) {
                Log.d("ReaderActivity", "jump_back - Jumping to another Publication");
                loadPublication(jumpTarget);
            }

            mReaderViewControl.setCurrentPage(jumpTarget.getCurrentPage());
            mJumpBackHistory.remove(lastIndex);

            if (mJumpBackHistory.size() > 0) {
                mButtonJumpBack.setVisible(true);
            } else {
                mButtonJumpBack.setVisible(false);
            }
        } else if (item.getItemId() == R.id.add_bookmark)
        {
            Log.d("ReaderActivity", "add_bookmark");
            ReaderBookmarksNewBookmarkDialog dialog = new ReaderBookmarksNewBookmarkDialog();
            dialog.setPublication(mReaderViewControl.getPublication());
            dialog.setReaderViewControl(mReaderViewControl);
            dialog.show(getFragmentManager(), "New Bookmark");
            return true;
        } else if (item.getItemId() == R.id.drawing_tools)
        {
            Log.d("ReaderActivity", "drawing_tools");
            // When the annotation toolbar is dismissed, annotations are exported and the bars are
            // toggled back after 200 ms. The toggle is skipped once when the dismissal came from a
            // rotation, and the toolbar is then marked inactive.
            mAnnotationToolbar = new ReaderToolsToolbar(this, mReaderViewControl, mToolManager);
            mAnnotationToolbar.setActionBarHeight(getActionBar().getHeight());
            mAnnotationToolbar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mReaderViewControl.exportAnnotations();

                    if (!mIsRotating) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                toggleToolbarsVisibility();
                            }
                        }, 200);
                    } else {
                        mIsRotating = false;
                    }

                    mAnnotationToolbarActive = false;
                }
            });

            // The bars are toggled just before the annotation toolbar appears. The dismiss
            // listener toggles them again, which restores their earlier state.
            toggleToolbarsVisibility();
            mAnnotationToolbar.showWithColors();
            mAnnotationToolbarActive = true;
            return true;
        } else if (item.getItemId() == R.id.search_action)
        {
            Log.d("ReaderActivity", "search_action");
            // The bars are hidden so the search toolbar can take their place.
            setToolbarsVisible(false);
            mReaderSearchToolBar.show();
            return true;
        } else if (item.getItemId() == R.id.help_action)
        {
            Log.d("ReaderActivity", "help_action");
            Intent intent = new Intent(this, FaqViewActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.synchronize)
        {
            Log.d("ReaderActivity", "synchronize");
            showSynchronizeDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        Log.d("ReaderActivity", "onClick");
        // Ignore clicks that follow the previous one within a second
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        // Buttons are told apart by object identity with the fields set in onCreate.
        if (v == mButtonPreviousChapter) {
            Log.d("ReaderActivity", "onClick - Previous Chapter");
            jumpToPreviousChapter();
        } else if (v == mButtonNextChapter) {
            Log.d("ReaderActivity", "onClick - Next Chapter");
            jumpToNextChapter();
        } else if (v == mButtonIndex)
        {
            Log.d("ReaderActivity", "onClick - show Index Dialog");
            showIndexDialog();
        } else if (v == mButtonBookmarks)
        {
            Log.d("ReaderActivity", "onClick - show Bookmarks Dialog");
            showBookmarksDialog();
        } else if (v == mButtonHideUserAnnotations)
        {
            Log.d("ReaderActivity", "onClick - show/hides user annotations");
            try {
                showHideUserAnnotations();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        } else if (v == mButtonShare)
        {
            Log.d("ReaderActivity", "onClick - show Share Options Dialog");
            showShareOptionsDialog();
        }
    }

    @Override
    public void onPageChange(int old_page, int cur_page, PDFViewCtrl.PageChangeState state)
    {
        Log.d("ReaderActivity", "onPageChange - old_page = " + old_page + " cur_page = " + cur_page);
        // The slider follows the current page in every change state, not only when a change ends.
        mSeekBar.setProgress(cur_page);

        if (state == PDFViewCtrl.PageChangeState.BEGIN) {
            Log.d("ReaderActivity", "onPageChange - PAGE_CHANGE_BEGIN");

        } else if (state == PDFViewCtrl.PageChangeState.ONGOING) {
            Log.d("ReaderActivity", "onPageChange - PAGE_CHANGE_ONGOING");

            // While a page turn is in progress the overlays are removed so they do not sit over
            // the wrong page. At the end they are rebuilt for the new page and repositioned.
            mReaderViewControl.removeEnrichments();
        } else if (state == PDFViewCtrl.PageChangeState.END) {
            Log.d("ReaderActivity", "onPageChange - PAGE_CHANGE_END");

            mReaderViewControl.removeEnrichments();
            mReaderViewControl.addEnrichments();

            mReaderViewControl.updatePositionEnrichments();
        }

        // The helper's return value is not used here.
        OrientationHelper.getScreenOrientation(getBaseContext());
    }

    @Override
    public void toolChanged(ToolManager.Tool oldTool, ToolManager.Tool newTool)
    {
        Log.d("ReaderActivity", "toolChanged " + oldTool.getClass().getName());
        // Annotations are exported on every tool change, so marks made with the previous tool are
        // saved before the next tool starts.
        mReaderViewControl.exportAnnotations();
    }

    /**
     * Walks the rubrics from last to first and jumps to the first start page strictly below the
     * current page; this assumes rubrics are ordered by ascending start page. With starts 1, 10
     * and 25: page 25 goes to 10, page 12 goes to 10, and page 1 stays on 1. Without rubrics it
     * steps back one page.
     */
    private void jumpToPreviousChapter()
    {
        Log.d("ReaderActivity", "jumpToPreviousChapter");

        int currentPage = mReaderViewControl.getCurrentPage();
        LinkedList<Rubric> rubrics = mReaderViewControl.getPublication().getRubrics();
        if (rubrics.size() > 0) {
            int targetPage = currentPage;
            for (int i = rubrics.size(); i > 0; i--) {
                Rubric rubric = rubrics.get(i - 1);
                Log.d("ReaderActivity", "jumpToPreviousChapter - rubrics name "+rubric.getName());
                int rubricPage = rubric.getStart_page();

                if (currentPage > rubricPage) {
                    targetPage = rubricPage;
                    break;
                }
            }
            mReaderViewControl.setCurrentPage(targetPage);
        } else {
            mReaderViewControl.setCurrentPage(currentPage-1);
        }
    }

    /**
     * Walks the rubrics in order and jumps to the first start page strictly above the current
     * page. With starts 1, 10 and 25: page 12 goes to 25, and page 25 stays where it is. Without
     * rubrics it steps forward one page.
     */
    private void jumpToNextChapter()
    {
        Log.d("ReaderActivity", "jumpToNextChapter");

        int currentPage = mReaderViewControl.getCurrentPage();
        LinkedList<Rubric> rubrics = mReaderViewControl.getPublication().getRubrics();
        if (rubrics.size() > 0) {
            int targetPage = currentPage;
            for (Rubric rubric : rubrics) {
                Log.d("ReaderActivity", "jumpToNextChapter - rubrics name "+rubric.getName());
                int rubricPage = rubric.getStart_page();

                if (currentPage < rubricPage) {
                    targetPage = rubricPage;
                    break;
                }
            }
            mReaderViewControl.setCurrentPage(targetPage);
        } else {
            mReaderViewControl.setCurrentPage(currentPage+1);
        }
    }

    private void showIndexDialog()
    {
        Log.d("ReaderActivity", "showIndexDialog");
        ReaderIndexDialog dialog = new ReaderIndexDialog();
        dialog.setPublication(mReaderViewControl.getPublication());
        dialog.setReaderViewControl(mReaderViewControl);
        dialog.show(getFragmentManager(), "Index");
    }

    private void showBookmarksDialog()
    {
        Log.d("ReaderActivity", "showBookmarksDialog");
        ReaderBookmarksDialog dialog = new ReaderBookmarksDialog();
        dialog.setReaderViewControl(mReaderViewControl);
        dialog.show(getFragmentManager(), "Bookmarks");
    }

    private void showSynchronizeDialog()
    {
        Log.d("ReaderActivity", "showSynchronizeDialog");
        ReaderSynchronizeDialog dialog = new ReaderSynchronizeDialog();
        dialog.setReaderViewControl(mReaderViewControl);
        dialog.setSharedPrefs(mSharedPrefs);
        dialog.show(getFragmentManager(), "Synchronize");
    }

    /**
     * Sets or clears the hidden flag on every annotation of every page, using 1-based page numbers
     * from 1 through the page count. The direction comes from mAnnotationsVisible, which is
     * flipped after the loop, and the eye icon is dimmed while annotations are hidden. Finally the
     * view is redrawn so the change shows. Callers catch the PDFNetException.
     */
    private void showHideUserAnnotations() throws PDFNetException
    {
        Log.d("ReaderActivity", "showHideUserAnnotations");
        PDFDoc doc = mReaderViewControl.getDoc();
        Log.d("ReaderActivity", "showHideUserAnnotations - count " + doc.getPageCount());
        for(int i = 1; i < doc.getPageCount() + 1; i++) {
            Log.d("ReaderActivity", "showHideUserAnnotations i " + i);
            Page page = doc.getPage(i);
            if (!mAnnotationsVisible) {
                Log.d("ReaderActivity", "Show Annotations");
                ImageHelper.setImageButtonEnabled(getBaseContext(), true, mButtonHideUserAnnotations, R.drawable.icon_eye);
                // Show annotations (clear the hidden flag)
                int annotationCount = page.getNumAnnots();
                for (int j = 0; j < annotationCount; j++) {
                    page.getAnnot(j).setFlag(Annot.e_hidden, false);
                }
            } else {
                Log.d("ReaderActivity", "Hide Annotations");
                ImageHelper.setImageButtonEnabled(getBaseContext(), false, mButtonHideUserAnnotations, R.drawable.icon_eye);
                // Hide annotations (set the hidden flag)
                int annotationCount = page.getNumAnnots();
                for (int j = 0; j < annotationCount; j++) {
                    page.getAnnot(j).setFlag(Annot.e_hidden, true);
                }
            }
        }
        mAnnotationsVisible = !mAnnotationsVisible;
        mReaderViewControl.update(true);

    }

    private void showShareOptionsDialog()
    {
        Log.d("ReaderActivity", "showShareOptionsDialog");
        ReaderShareDialog dialog = new ReaderShareDialog();
        dialog.setReaderViewControl(mReaderViewControl);
        dialog.show(getFragmentManager(), "Share");
    }


    @Override
    public void onThumbSliderStartTrackingTouch()
    {

    }

    @Override
    public void onThumbSliderStopTrackingTouch()
    {

    }

    /**
     * Uses whether the action bar is showing as the current state, so the slider, bottom bar and
     * action bar always move together.
     */
    @Override
    public void toggleToolbarsVisibility()
    {
        Log.d("ReaderActivity", "toggleToolbarsVisibility");
        setToolbarsVisible(!getActionBar().isShowing());
    }

    /**
     * Bars are shown only when asked for and the publication is not in hide-control-elements mode;
     * in every other case they are hidden. Slide animations and menu enabling run only when the
     * slider's visibility actually changes. Low-profile system UI dims the status bar while the
     * bars are hidden, and 0 restores it.
     */
    private void setToolbarsVisible(boolean visible)
    {
        Log.d("ReaderActivity", "setToolbarsVisible - visible = " + visible);
        if (visible && !mReaderViewControl.getPublication().isHideControlElementsMode()) {
            if(!mSeekBar.isShown()) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.thumbslider_slide_in_bottom);
                mSeekBar.startAnimation(animation);

                animation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_slide_in_bottom);
                mBottomBar.startAnimation(animation);
                setThumbsliderVisible(true);

                if(mButtonAddBookmark != null) mButtonAddBookmark.setEnabled(true);
                if(mButtonDrawingTools != null) mButtonDrawingTools.setEnabled(true);
                if(mButtonSearchTools != null) mButtonSearchTools.setEnabled(true);
            }

            if (getActionBar() != null) {
                getActionBar().show();
            }

            getWindow().getDecorView().setSystemUiVisibility(0);
        } else {
            if(mSeekBar.isShown()) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.thumbslider_slide_out_bottom);
                mSeekBar.startAnimation(animation);

                animation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_slide_out_bottom);
                mBottomBar.startAnimation(animation);
                setThumbsliderVisible(visible);

                if(mButtonAddBookmark != null) mButtonAddBookmark.setEnabled(false);
                if(mButtonDrawingTools != null) mButtonDrawingTools.setEnabled(false);
                if(mButtonSearchTools != null) mButtonSearchTools.setEnabled(false);
            }

            if (getActionBar() != null) {
                getActionBar().hide();
            }

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Changes visibility straight away without animation. GONE also frees the layout space that
     * the slider and bottom bar take up.
     */
    private void setThumbsliderVisible(boolean visible)
    {
        Log.d("ReaderActivity", "setThumbsliderVisible - visible = " + visible);
        if (visible) {
            mSeekBar.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.VISIBLE);
        } else {
            mSeekBar.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        Log.d("ReaderActivity", "onPause");
        super.onPause();

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // isSendToBackground is written as false when the activity pauses and as true in
        // onDestroy.
        editor.putBoolean("isSendToBackground", false);
        editor.apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("ReaderActivity", "touched");
        return super.onTouchEvent(ev);
    }

    @Override
    public void onLowMemory() {
        Log.d("ReaderActivity", "onLowMemory");
        // Lets the view control release cached memory before the framework handles the low-memory
        // event.
        mReaderViewControl.purgeMemory();
        super.onLowMemory();
    }

    /**
     * The search toolbar is always dismissed. An open annotation toolbar is told about the change
     * and marked as rotating, so its dismiss listener does not toggle the bars. Orientation-locked
     * publications stop here. Otherwise the page layout follows the new orientation, and a
     * synthetic END page change rebuilds the enrichment overlays for the new geometry.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("ReaderActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        mReaderViewControl.onConfigurationChanged(newConfig);

        mReaderSearchToolBar.dismiss();

        if (mAnnotationToolbarActive) {
            mIsRotating = true;
            mAnnotationToolbar.onConfigurationChanged(newConfig);
            mAnnotationToolbarActive = true;
        }

        if(mReaderViewControl.getPublication().getOrientation().equals("portrait") || mReaderViewControl.getPublication().getOrientation().equals("landscape")) {
            return;
        }

        if(OrientationHelper.getScreenOrientation(getBaseContext()) == 1) {
            mReaderViewControl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);
        } else if(OrientationHelper.getScreenOrientation(getBaseContext()) == 2) {
            mReaderViewControl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING_COVER);
        }

        onPageChange(mReaderViewControl.getCurrentPage(), mReaderViewControl.getCurrentPage(), PDFViewCtrl.PageChangeState.END);
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered before the view is destroyed, so a late URL broadcast
        // cannot reach openLink after teardown.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mUrlReceiver);
        mReaderViewControl.destroy();
        mReaderViewControl = null;

        // isSendToBackground is written as true here, the opposite of the value onPause stores.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isSendToBackground", true);
        editor.apply();
        super.onDestroy();
    }

    @Override
    public void showSearchOptionsDialog()
    {
        Log.d("ReaderActivity", "showSearchOptionsDialog ");
        ReaderSearchOptionsDialog dialog = new ReaderSearchOptionsDialog();
        dialog.setReaderViewControl(mReaderViewControl);
        dialog.show(getFragmentManager(), "Search Options");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("ReaderActivity", "volume up");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("ReaderActivity", "volume down");
                break;
            default:
                break;
        }
        // Volume keys are only logged; every key then takes its default handling (Back closes).
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A tap toggles the bars only while the annotation toolbar is closed. The false return tells
     * the ToolManager that this listener did not handle the tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent)
    {
        Log.d("ReaderActivity", "onSingleTapConfirmed");

        if (!mAnnotationToolbarActive) {
            toggleToolbarsVisibility();
        }

        return false;
    }

    /**
     * This and the gesture callbacks below only log and return false, so each event goes on to the
     * ToolManager's own handling.
     */
    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist)
    {
        Log.d("ReaderActivity", "onMove");
        return false;
    }

    @Override
    public boolean onUp(MotionEvent motionEvent, PDFViewCtrl.PriorEventMode priorEventMode)
    {
        Log.d("ReaderActivity", "onUp");
        return false;
    }

    @Override
    public boolean onScaleBegin(float x, float y)
    {
        Log.d("ReaderActivity", "onScaleBegin");
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent motionEvent)
    {
        Log.d("ReaderActivity", "onLongPress");
        return false;
    }

    /**
     * Builds a new WebView for each URL with JavaScript, DOM storage, wide viewport and overview
     * mode enabled, then wraps it in an enrichment dialog. The dialog is shown only if the
     * activity is not finishing, because a broadcast can arrive after finish has been called.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openLink(String url) {
        Log.d("ReaderViewControl", "openLink - url = " + url);
        Log.d("ReaderViewControl", "openLink - this = " + this);

        WebView enrichmentWebView = new WebView(this);
        enrichmentWebView.getSettings().setJavaScriptEnabled(true);
        enrichmentWebView.getSettings().setSupportZoom(true);
        enrichmentWebView.getSettings().setBuiltInZoomControls(false);
        enrichmentWebView.getSettings().setLoadWithOverviewMode(true);
        enrichmentWebView.getSettings().setUseWideViewPort(true);
        enrichmentWebView.getSettings().setDomStorageEnabled(true);
        enrichmentWebView.getSettings().setJavaScriptEnabled(true);
        enrichmentWebView.getSettings().setLoadsImagesAutomatically(true);
        enrichmentWebView.setWebChromeClient(new WebChromeClient());
        enrichmentWebView.setWebViewClient(new WebViewClient());
        enrichmentWebView.loadUrl(url);

        ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(this, enrichmentWebView, 0, 0, true);
        Log.d("Link", "execute - enrichmentDialogView = " + dialog);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Reports true when either Wi-Fi or mobile data is connected.
     */
    private boolean isNetworkAvailable() {
        return mNetworkingHelper.isWifiConnected() || mNetworkingHelper.isMobileConnected();
    }

    /**
     * Shows a generic error dialog with the no-connection strings. It follows the same remove, add
     * to back stack and show pattern as the other error dialogs.
     */
    private void showNoInternetConnectionDialog() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment previousDialogFragment = getFragmentManager().findFragmentByTag("dialog");
        if (previousDialogFragment != null) {
            fragmentTransaction.remove(previousDialogFragment);
        }

        fragmentTransaction.addToBackStack(null);
        DialogFragment errorDialog = GenericErrorDialog.newInstance(
                getResources().getString(R.string.no_internet_connection_title),
                getResources().getString(R.string.no_internet_connection_message)
        );
        errorDialog.show(fragmentTransaction, "errorDialog");
    }
}
