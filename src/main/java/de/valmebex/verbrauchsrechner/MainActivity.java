/*
 * Runs the main screen of a meter-reading app: it lists the stored meters with their latest
 * reading and monthly consumption, lets the user add, delete and reorder them, and limits free
 * users to two meters unless a one-time premium purchase exists. onCreate sets up billing, the
 * consent form and ads, then chooses between the change log and a backup hint. onResume reloads
 * preferences, rebuilds the list through updateDisplay and re-arms the reading reminder through
 * setNotification. Billing callbacks run checkPurchase and checkProducts, which set the premium
 * flag and the shown price; each updateDisplay then applies that flag to the ads and the menu. A
 * move mode swaps the ListView for a draggable RecyclerView until the activity is recreated.
 */
package de.valmebex.verbrauchsrechner;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;

import de.valmebex.verbrauchsrechner.util.DriveServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the drag-start callback so the reorder adapter can hand a touched row to the
 * ItemTouchHelper that updateDisplay builds in move mode.
 */
public class MainActivity extends AppCompatActivity implements MyReorderAdapter.OnDragStartListener {

    /**
     * Log tag used by the sign-in and consent messages; most other log calls pass their own tags.
     */
    static final String TAG = "Verbrauchsrechner";
    /**
     * Product id of the one-time in-app purchase; checkProducts queries it and both purchase
     * handlers look for it in each purchase's product list.
     */
    static final String SKU_PRO_VERSION = "vr_premium";
    /**
     * Application context kept static so getAppContext and the toasts in billing callbacks can
     * reach it; it is null until the first onCreate assigns it.
     */
    private static Context mContext;
    static final boolean PREMIUM_TEST_STATUS = false;       // be careful when activitaing
    static final boolean PREMIUM_TEST_ACTIVE = false;
    /**
     * Package name filled in by onCreate for static access.
     */
    public static String PACKAGE_NAME;
    /**
     * Premium flag seeded from preferences in onCreate and afterwards changed only by
     * premiumPurchased and revertPremiumFeatures; updateDisplay uses it for ads and
     * onCreateOptionsMenu uses it for the premium item.
     */
    private boolean mIsPremium = false;
    MyPreferences prefs;
    private MyDBHandler mDBHandler;
    ListView mListView;
    ArrayList<Meter> meters;
    MeterAdapter mMeterAdapter;
    /**
     * Set to true once the billing connection reports OK; buyPremium refuses to start a purchase
     * flow until then.
     */
    boolean isBillingSetup = false;
    private BillingClient billingClient;
    private ProductDetails mProductDetails;
    /**
     * Formatted price shown in the premium dialog; it keeps this placeholder until checkProducts
     * receives product details.
     */
    private String mPrice = "---";
    DriveServiceHelper mDriveServiceHelper;
    /**
     * Request code that ties the sign-in intent started in signIn to its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 100;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Sort mode flag: when true, updateDisplay shows the draggable RecyclerView, the menu offers
     * only the end-sort item and no context menu is built; onResume resets it to false.
     */
    private boolean isMoveModeOn;
    private ConsentInformation consentInformation;
    /**
     * Guards initializeMobileAdsSdk so the ads SDK starts at most once, even though two paths in
     * onCreate can call it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new MyPreferences(this);
        // Seeding the flag from stored preferences lets the ads and menu match the last known
        // premium state before billing answers.
        mIsPremium = prefs.isPremium;
        setContentView(R.layout.activity_main);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // The static context is stored here so the billing and backup-check code that shows toasts
        // or loads strings through mContext finds it set.
        mContext = getApplicationContext();


        /* Billing Setup */
        billingSetup();

        Log.d("changelog", prefs.lastVersion + "   1.4.1");
        // The stored last-seen version picks the start path: a different value shows the change
        // log, which writes the current version so the next start runs checkBackup instead. The
        // two never run on the same start.
        if (!prefs.lastVersion.equals("1.4.1")) {
            showChangeLog();
        } else {
            checkBackup();
        }


        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Consent info is refreshed asynchronously. On success the consent form is loaded and
        // shown only if required, and its dismissal starts the ads SDK whether or not an error was
        // reported. On failure the error is only logged.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                MainActivity.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        if (formError != null) {
                                            Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                        }

                                        // Consent has been gathered.
                                        initializeMobileAdsSdk();
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        //the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }




        /* Database Setup */
        mListView = findViewById(R.id.meter_list);
        // The adapter shares this list object with updateDisplay, which clears and refills it, so
        // a notifyDataSetChanged call is enough later; the list stays empty until onResume runs
        // updateDisplay.
        meters = new ArrayList<>();
        mMeterAdapter = new MeterAdapter(this, meters);
        mListView.setAdapter(mMeterAdapter);
        // A long press on a row opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(mListView);
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller sees false and goes on.
        // The first call reads false and stores true; every later call reads true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception e) {
            // Initialization failures are swallowed, and only those whose message mentions webview
            // are logged.
            if (e.getMessage() != null && e.getMessage().contains("webview")) {
                Log.d("webview", e.getMessage());
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Drive backup needs a signed-in account. The last account is reused to build the Drive
        // helper; without one, the sign-in activity starts and its result comes back through
        // onActivityResult.
        if (prefs.driveBackup) {
            Log.d("Drive", "onStart");
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());

            if (signInAccount == null) signIn();
            else {
                mDriveServiceHelper = new DriveServiceHelper(
                        DriveServiceHelper.getGoogleDriveService(getApplicationContext(), signInAccount, "Verbrauchsrechner"));
            }
        }
    }

    private void signIn() {
        Log.d("Drive", "signIn");
        GoogleSignInClient googleSignInClient = buildGoogleSignInClient();
        // The result of this intent arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private GoogleSignInClient buildGoogleSignInClient() {
        Log.d("Drive", "GoogleSignInClient");
        // Asks for the email and the Drive file scope, which limits access to files the app
        // creates or opens itself.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
        return GoogleSignIn.getClient(getApplicationContext(), signInOptions);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent resultData) {
        Log.d("Drive", "onActivityResult");
        Log.d("Drive", "requestCode: " + requestCode);
        Log.d("Drive", "resultCode: " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancelled or empty sign-in result is ignored, so mDriveServiceHelper stays
                // unset until a later onStart finds an account or tries signing in again.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void handleSignInResult(Intent result) {
        Log.d("Drive", "handleSignInResult");
        // The account is resolved asynchronously, and mDriveServiceHelper stays null until this
        // success listener runs; on failure only an error is logged.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleAccount) {
                        Log.d(TAG, "Signed in as " + googleAccount.getEmail());
                        Toast.makeText(MainActivity.this, getString(R.string.toast_logged_in) + googleAccount.getEmail(), Toast.LENGTH_LONG).show();

                        // Use the authenticated account to sign in to the Drive service.
                        mDriveServiceHelper = new DriveServiceHelper(
                                DriveServiceHelper.getGoogleDriveService(getApplicationContext(), googleAccount, "Verbrauchsrechner"));
                        Log.d(TAG, "handleSignInResult: " + mDriveServiceHelper);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "Unable to sign in.", exception);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen always leaves sort mode and draws the normal list.
        isMoveModeOn = false;
        // Preferences are read again because SettingsActivity may have changed them, and the
        // adapter gets the new object so it reads the current values.
        prefs = new MyPreferences(this);
        mMeterAdapter.myPrefs = prefs;
        // updateDisplay also assigns mDBHandler, which the add and delete paths use, so it has to
        // run before any menu action touches the database.
        updateDisplay();
        // Re-arms or cancels the reminder on each resume, which also reschedules the one-shot
        // weekly and monthly alarms.
        setNotification(this);
    }

    public static Context getAppContext() {
        // Returns null if no MainActivity has been created in this process yet.
        return mContext;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem addmeter = menu.findItem(R.id.action_addmeter);
        MenuItem endsort = menu.findItem(R.id.action_endsort);
        MenuItem info = menu.findItem(R.id.action_info);
        MenuItem premium = menu.findItem(R.id.action_premium);
        MenuItem sort = menu.findItem(R.id.action_sort);
        MenuItem settings = menu.findItem(R.id.action_settings);
        MenuItem privacy = menu.findItem(R.id.action_privacy);

        // Move mode hides every item but end-sort. invalidateOptionsMenu at the end of
        // updateDisplay makes the system call this method again after each mode change.
        if (isMoveModeOn) {
            addmeter.setVisible(false);
            info.setVisible(false);
            sort.setVisible(false);
            settings.setVisible(false);
            premium.setVisible(false);
            privacy.setVisible(false);
            endsort.setVisible(true);
        } else {
            addmeter.setVisible(true);
            info.setVisible(true);
            sort.setVisible(true);
            settings.setVisible(true);
            premium.setVisible(true);
            privacy.setVisible(true);
            endsort.setVisible(false);
        }

        // Premium users never see the premium item, in either mode.
        if (mIsPremium) {
            premium.setVisible(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // In move mode, Back leaves sort mode by recreating the activity instead of closing it;
        // the recreated activity's onResume clears the flag.
        if (isMoveModeOn) {
            recreate();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_addmeter) {
            // Free users can keep at most two meters: with 0 or 1 stored the add dialog opens,
            // with 2 or more the premium dialog opens instead. This check reads prefs, reloaded in
            // onResume, rather than mIsPremium.
            if (mDBHandler.getNumberOfMeters() < 2 || prefs.isPremium) {
                showAddMeterDialog();
            } else {
                showPremiumDialog();
            }

            return true;
        } else if (itemId == R.id.action_sort) {
            // Only sets the flag and redraws; updateDisplay then builds the draggable list.
            isMoveModeOn = true;
            updateDisplay();
            return true;
        } else if (itemId == R.id.action_endsort) {
            // recreate rebuilds the activity, and its onResume draws the normal list from the
            // database again.
            isMoveModeOn = false;
            recreate();
            return true;
        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (itemId == R.id.action_info) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        } else if (itemId == R.id.action_premium) {
            showPremiumDialog();
            return true;
        } else if (itemId == R.id.action_privacy) {
            // Shows the consent privacy options form; any form error is ignored.
            UserMessagingPlatform.showPrivacyOptionsForm(MainActivity.this,
                    formError -> {
                    });
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // No menu is inflated in move mode, so a long press shows nothing there.
        if (!isMoveModeOn) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_list, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu's position indexes meters, which holds the ListView rows in cursor order as
        // updateDisplay filled them.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        if (itemId == R.id.action_sort) {
            isMoveModeOn = true;
            updateDisplay();
            return true;
        } else if (itemId == R.id.action_delete) {
            // Deletion goes through a confirmation dialog keyed by the meter's database id, not by
            // its list position.
            deleteMeterDialog(meters.get(info.position).getId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void deleteMeterDialog(final int id) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Column 1 of the meter row is the name, placed into the confirmation text. The cursor can
        // be closed right after show because the message string is already built.
        Cursor cursor = mDBHandler.getMeterById(id);
        cursor.moveToFirst();
        alertDialog.setTitle(R.string.title_confirm_delete)
                .setMessage(String.format(getResources().getString(R.string.message_delete_meter), cursor.getString(1)))
                .setPositiveButton(R.string.button_text_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After the row is deleted, the list is redrawn so the adapter no longer
                        // shows the meter.
                        mDBHandler.deleteMeter(id);
                        Toast.makeText(getApplicationContext(), R.string.toast_meter_delete, Toast.LENGTH_LONG).show();
                        updateDisplay();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.butto_text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
        cursor.close();
    }

    public void updateDisplay() {
        long startTime = System.currentTimeMillis();

        AdView mAdView = findViewById(R.id.adView);
        // Free users trigger a new ad request on every redraw, while premium users get the ad view
        // hidden.
        if (!mIsPremium) {
            AdRequest adRequest = new AdRequest.Builder().build();
            try {
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().contains("webview")) {
                    Log.d("webview", e.getMessage());
                }
            }


        } else {
            mAdView.setVisibility(View.GONE);
        }


        // Fetching the handler here assigns mDBHandler, which the menu and dialog code use after
        // the first updateDisplay.
        mDBHandler = MyDBHandler.getInstance(getApplicationContext());

        ConsumptionCalculator consumptionCalculator = new ConsumptionCalculator(this);

        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);

        Cursor cursor = null;
        try {
            cursor = mDBHandler.getAllMeters();

            if (!isMoveModeOn) {
                // ListView
                cursor.moveToFirst();

                meters.clear();
                // Walks every meter row in cursor order and pairs the stored columns with values
                // computed for each meter.
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Cursor columns read here: 0 id, 1 name, 2 meter number, 3 unit, 8 type,
                    // 9 color, 13 decimals, 14 inverted trend, 15 show comment.
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String meterNumber = cursor.getString(2);
                    String unit = cursor.getString(3);
                    double lastValue = mDBHandler.getLastValue(id);
                    // Offsets -1 and 0 ask for the previous and the current month; a result of -1
                    // means no data and is shown as 0.
                    double lastMonthValue = consumptionCalculator.getMonthValue(id, -1);
                    if (lastMonthValue == -1) {
                        lastMonthValue = 0;
                    }
                    double currentMonth = consumptionCalculator.getMonthValue(id, 0);
                    if (currentMonth == -1) {
                        currentMonth = 0;
                    }
                    long lastDate = mDBHandler.getLastDate(id);
                    int metertype = cursor.getInt(8);
                    int metercolor = cursor.getInt(9);
                    // A stored color of 0 means none was chosen, so a fixed default tint is used;
                    // the sort branch below applies the same rule.
                    if (metercolor == 0) {
                        metercolor = Color.parseColor("#C5E1A5");
                    }
                    int decimals = cursor.getInt(13);
                    // The flag column stores 1 for true; any other value reads as false.
                    boolean invTrend = cursor.getInt(14) == 1;
                    int showComment = cursor.getInt(15);


                    meters.add(new Meter(id, name, lastValue, lastMonthValue, currentMonth, lastDate, unit, metertype, metercolor, meterNumber, decimals, invTrend, showComment));
                    cursor.moveToNext();
                }

                recyclerView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // notifyDataSetChanged is wrapped so that an adapter failure shows a restart hint
                // instead of ending the activity.
                try {
                    mMeterAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Toast.makeText(mContext, "Error loading adapter. Please restart application.", Toast.LENGTH_LONG).show();
                    Log.d("adapter", e.toString());
                }
            } else {
                // RecyclerView / Sort Mode
                String[] values = new String[cursor.getCount()];
                int[] color = new int[cursor.getCount()];

                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String name = cursor.getString(1);
                    int metercolor = cursor.getInt(9);
                    values[i] = name;
                    if (metercolor == 0) {
                        metercolor = Color.parseColor("#C5E1A5");
                    }
                    color[i] = metercolor;

                    cursor.moveToNext();
                }

                recyclerView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                // Each time move mode is drawn, old child views are dropped and a fresh adapter
                // and touch helper are attached.
                recyclerView.removeAllViews();
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager llm = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(llm);
                MyReorderAdapter adapter = new MyReorderAdapter(this, values, color, this);
                recyclerView.setAdapter(adapter);
                ItemTouchHelper.Callback callback =
                        new SimpleItemTouchHelperCallback(adapter);
                // onDragStarted uses this helper, so dragging works only after this branch has
                // run.
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(recyclerView);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("Error", e.toString());
            if (cursor != null) cursor.close();
            // A failure whose text names one of the newer columns is treated as an older database
            // schema: the columns are added and updateDisplay runs again. Any other failure is
            // only logged and leaves the list as it was.
            if (e.toString().contains("decimals") || e.toString().contains("invtrend") || e.toString().contains("comment")) {
                Log.d("Error", "decimals missing, updating...");
                mDBHandler.updateMissingColumns();
                updateDisplay();
            }
        }

        // Rebuilds the options menu so item visibility follows isMoveModeOn and mIsPremium.
        invalidateOptionsMenu();
        long finishTime = System.currentTimeMillis();
        long loadingTime = finishTime - startTime;
        Log.d("LoadingTime", " " + loadingTime);
    }

    /**
     * Meter type picked in the add dialog's spinner. It starts at 0, the first entry, and is not
     * reset between dialogs.
     */
    private long mSpinnerTypeID = 0;

    public void showAddMeterDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View meteraddDialog = inflater.inflate(R.layout.dialog_meter_add, null);
        final EditText meterName = meteraddDialog.findViewById(R.id.edittext_metername);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        Spinner spinnerType = meteraddDialog.findViewById(R.id.metertype_spinner);

        // For an ArrayAdapter the item id equals the position, so mSpinnerTypeID becomes the index
        // in the meter-type array.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.metertype_spinner_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapter);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSpinnerTypeID = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        alertDialog.setTitle(R.string.dialog_header_add_meter)
                .setPositiveButton(R.string.button_create, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty name creates nothing and shows a hint; the dialog closes in
                        // both cases.
                        if (meterName.getText().toString().length() > 0) {
                            // Only the name and type come from the dialog; the other fields are
                            // stored as empty strings and zeros.
                            mDBHandler.addMeter(meterName.getText().toString(), "", "", 0, 0, 0, mSpinnerTypeID);
                            updateDisplay();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.toast_no_name_entered, Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setView(meteraddDialog)
                .create();
        alertDialog.show();
    }


    public void showPremiumDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_premium, null);
        TextView priceTextView = dialogView.findViewById(R.id.pro_price);
        // The placeholder is shown if product details have not arrived yet.
        priceTextView.setText(mPrice);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_header_premium)
                .setPositiveButton(R.string.button_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // buyPremium may only show a toast if billing is not ready.
                        buyPremium();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setView(dialogView)
                .create();
        alertDialog.show();
    }

    private void buyPremium() {
        // A purchase flow needs a connected client and the product details from checkProducts;
        // until both exist the user only sees a toast. The outcome arrives in the
        // PurchasesUpdatedListener set up in billingSetup, not here.
        if (isBillingSetup && mProductDetails != null) {

            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(mProductDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);

            Log.d("billing", "Billing flow started");

        } else {
            Toast.makeText(mContext, R.string.buy_not_possible, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Static so any context can call it; onResume calls it with this activity.
     */
    public static void setNotification(Context context) {
        MyPreferences prefs = new MyPreferences(context);

        // The fixed request code plus FLAG_UPDATE_CURRENT make every call reuse the same
        // PendingIntent, so a new schedule replaces the old alarm and the cancel in the else
        // branch matches it.
        Intent intent = new Intent(context, MyReceiver.class).putExtra("id", 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 666, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "vr01";
        String name = context.getString(R.string.notification_channel_title);
        String description = context.getString(R.string.notification_channel_desc);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The channel is created on every call; creating one with an existing id keeps a single
        // channel. Sound and vibration are turned off for it.
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.setVibrationPattern(null);
        notificationManager.createNotificationChannel(channel);


        if (prefs.showNotification) {
            String remindAt = prefs.remindAt;
            // remindAt is read as HH:mm: for 07:30, substring(0,2) gives 7 and substring(3,5)
            // gives 30.
            int hour = Integer.parseInt(remindAt.substring(0, 2));
            int minute = Integer.parseInt(remindAt.substring(3, 5));

            Calendar calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

            switch (prefs.reminderType) {
                case "1": {// each x days

                    // Repeating reminder: remindAfter 2 means 30 days, 3 means 60 days, anything
                    // else 7 days. With 7 and 07:30 the first alarm is seven days from today at
                    // 07:30, repeating every 7 times INTERVAL_DAY.
                    int time = Integer.parseInt(prefs.remindAfter);
                    switch (time) {
                        case 2:
                            time = 30;
                            break;
                        case 3:
                            time = 60;
                            break;
                        default:
                            time = 7;
                            break;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, time);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * time, pendingIntent);
                    break;
                }
                case "2":{ // weekly

                    // Moves the date to the chosen weekday within the current week, keeping today
                    // if the value matches no case. Choosing Monday on a Wednesday lands on the
                    // Monday already past, so the check below pushes it to next Monday.
                    switch (prefs.reminderWeekday) {
                        case "1":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            break;
                        case "2":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            break;
                        case "3":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            break;
                        case "4":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            break;
                        case "5":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            break;
                        case "6":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            break;
                        case "7":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            break;
                    }

                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                        // add a week if selected date is behind the current
                        calendar.add(Calendar.DATE, 7);
                    }

                    // set fires only once; the next weekly or monthly alarm is armed only when
                    // setNotification runs again.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    break;

                }

                case "3": { // monthly

                    int correctDay;
                    // The chosen day is clamped to the current month's length: day 31 becomes 30
                    // in a 30-day month and 28 in February of a non-leap year.
                    int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (maxDays < Integer.parseInt(prefs.reminderDayInMonth)){
                        correctDay = maxDays;
                    } else {
                        correctDay = Integer.parseInt(prefs.reminderDayInMonth);
                    }

                    calendar.set(Calendar.DAY_OF_MONTH, correctDay);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);


                    // If that moment has already passed today, the alarm moves to the same day
                    // next month.
                    if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                        // add a month if selected date is behind the current
                        calendar.add(Calendar.MONTH, 1);
                    }

                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    break;
                }
            }

            Log.d("Notification", "set");
        } else {
            // With reminders off, any alarm matching the same PendingIntent is cancelled.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            Log.d("Notification", "deleted");
        }
    }


    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // MyReorderAdapter calls this when a row's drag begins; it needs mItemTouchHelper from the
        // move-mode branch of updateDisplay.
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void revertPremiumFeatures() {

        // Clears both the in-memory flag and the stored preference, then redraws so ads load again
        // and the premium menu item comes back.
        mIsPremium = false;
        prefs.updatePreferenceBoolean("pref_is_premium", false);
        updateDisplay();
    }

    void changePremiumForTesting() {
        prefs.updatePreferenceBoolean("pref_is_premium", false);
        revertPremiumFeatures();
    }

    void premiumPurchased() {
        // Stores and applies premium, shows the success toast and redraws to hide ads and the
        // premium item. checkPurchase calls it on every billing connection that finds the
        // purchase, so the toast shows then too.
        prefs.updatePreferenceBoolean("pref_is_premium", true);
        mIsPremium = true;
        Toast.makeText(mContext, R.string.buy_successful, Toast.LENGTH_LONG).show();
        updateDisplay();
    }

    void showChangeLog() {
        // The version is stored before the dialog shows, so the change log appears once per
        // version.
        prefs.updatePreferenceString("pref_last_version", "1.4.1");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_header_changelog)
                .setMessage(R.string.version_changes)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.show();
    }

    void checkBackup() {
        // Runs unless the user opted out, and at most once every ten days: 60*60*24*10*1000 =
        // 864,000,000 ms, which still fits in an int.
        if (!prefs.skipBackupCheck) {
            Log.d("Backupcheck", "started");

            Log.d("Backupcheck", "Current Time: " + System.currentTimeMillis());
            Log.d("Backupcheck", "Last Check: " + prefs.lastBackupCheckDateInt);

            // check all 10 days
            if (System.currentTimeMillis() - prefs.lastBackupCheckDateInt > (60 * 60 * 24 * 10 * 1000)) {
                Log.d("Backupcheck", "last check > 10 days");
                Log.d("Backupcheck", "Date: " + prefs.lastBackupCheckDateInt);

                // The check time is saved before anything is evaluated, so the next hint waits
                // another ten days whether or not this one appears.
                prefs.updatePreferenceString("pref_lastBackupCheckDate", System.currentTimeMillis() + "");

                boolean showDialog = false;
                String message = "";
                // Each missing setting adds one line: an invalid backup folder URL, auto backup
                // off or Drive backup off. The closing note is always appended, but the dialog
                // appears only if at least one line was added.
                if (!URLUtil.isValidUrl(prefs.backupFolder)) {
                    Log.d("Backupcheck", "Folder is not valid");
                    showDialog = true;
                    message += mContext.getString(R.string.dialog_foldernotvalid) + "\n";
                }

                if (!prefs.autoBackup) {
                    Log.d("Backupcheck", "Autobackup is not enabled");
                    showDialog = true;
                    message += mContext.getString(R.string.dialog_backupnotenabled) + "\n";
                }

                if (!prefs.driveBackup) {
                    Log.d("Backupcheck", "Drive backup is not enabled");
                    showDialog = true;
                    message += mContext.getString(R.string.dialog_drivenotenabled) + "\n";
                }

                message += "\n" + mContext.getString(R.string.dialog_backupnote);

                if (showDialog) {
                    Log.d("Backupcheck", "show hint");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.dialog_header_backupcheck)
                            .setMessage(message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(mContext, SettingsActivity.class);
                                    // The show_fragment extra asks the settings screen to open
                                    // straight on its database section.
                                    intent.putExtra(":android:show_fragment",
                                            "de.valmebex.verbrauchsrechner.SettingsActivity$DatabasePreferenceFragment");
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
                }
            }
        }
    }

    private void billingSetup() {

        // Handles results of flows started by buyPremium. With OK, each PURCHASED entry is
        // acknowledged if needed, and premium is granted if any of them contains the product id.
        // Any other result, including a user cancel, shows the not-possible toast.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                Log.d("billing", billingResult.toString());


                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    boolean hasPurchased = false;
                    for (Purchase purchase : purchases) {

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (purchase.getProducts().contains(SKU_PRO_VERSION)) {
                                hasPurchased = true;
                            }

                            // Google Play refunds purchases that are not acknowledged within three
                            // days, so each completed purchase is acknowledged once.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        // response acknowledged
                                        Log.d("billing", "purchase acknowledged");
                                    }
                                };

                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            } else {
                                Log.d("billing", "purchase already acknowledged");
                            }
                        }
                    }
                    if (hasPurchased) {
                        premiumPurchased();
                    }
                } else {
                    Toast.makeText(mContext, R.string.buy_not_possible, Toast.LENGTH_LONG).show();
                }
            }
        };


        // Pending purchases are enabled for one-time products. A pending purchase has state
        // PENDING, which both handlers skip until it completes.
        billingClient = BillingClient.newBuilder(MainActivity.this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(purchasesUpdatedListener).build();


        // The connection is set up asynchronously; only after an OK result are the existing
        // purchases and the product details queried.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("Billing", "Billing ready!");
                    isBillingSetup = true;
                    checkPurchase();
                    checkProducts();
                } else {
                    Log.d("Billing", "Billing Setup failed!");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Billing", "Billing Service Disconnected.");

                // On disconnect the same listener starts the connection again, so a successful
                // reconnect reruns checkPurchase and checkProducts.
                try {
                    billingClient.startConnection(this);
                } catch (Exception e) {
                    Log.d("billing", e.toString());
                }
            }
        });

    }

    /**
     * Rebuilds premium state from the in-app purchases recorded for the account, so a reinstall
     * restores it and a missing purchase removes it.
     */
    public void checkPurchase() {
        // Query purchase
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    boolean hasPurchased = false;
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (purchase.getProducts().contains(SKU_PRO_VERSION)) {
                                hasPurchased = true;
                            }

                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        // response acknowledged
                                        Log.d("billing", "purchase acknowledged");
                                    }
                                };

                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                Log.d("billing", "requesting acknowledgement");
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            } else {
                                Log.d("billing", "purchase already acknowledged");
                            }
                        } else {
                            Log.d("billing", "not purchesed");
                        }
                    }
                    // These logs read the first purchase; on an empty list get(0) throws, and the
                    // catch lets the decision below still run.
                    try {
                        Log.d("billing", billingResult.toString());
                        Log.d("billing", list.toString());
                        Log.d("billing", list.get(0).getPurchaseTime() + "");
                        Log.d("billing", list.get(0).getOrderId() + "");
                    } catch (Exception e) {
                        Log.d("billing", e.toString());
                    }

                    // Premium changes only on an OK result: a found purchase calls
                    // premiumPurchased, and none calls revertPremiumFeatures. On an error result
                    // the stored flag stays as it was.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (hasPurchased) {
                            Log.d("billing", "purchased!");
                            premiumPurchased();
                        } else {
                            revertPremiumFeatures();
                        }

                    }
                }
        );
    }

    public void checkProducts() {
        // Only the single premium product is requested.
        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU_PRO_VERSION)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();



        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    // process returned productDetailsList
                    Log.d("Billing", "queryDetails done");
                    Log.d("Billing", productDetailsResult.toString());
                    // mProductDetails takes each returned entry in turn, so the last one is kept;
                    // the price comes only from the entry whose id matches. requireNonNull throws
                    // if that product has no one-time offer.
                    for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                        mProductDetails = productDetails;
                        if (productDetails.getProductId().equals(SKU_PRO_VERSION)) {
                            mPrice = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                            Log.d("Billing", Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                        }
                    }
                }
        );
    }
}
