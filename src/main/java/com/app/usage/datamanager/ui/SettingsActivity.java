/*
 * Builds the settings screen: a column of rows that open the subscription screen, the in-app
 * language picker, widget pinning, sharing, a star-rating dialog, a panel of other apps,
 * notification settings and a dark/light switch. Three bottom panels (other apps, embedded web
 * page, language list) slide over the rows, and each is paired with the view_options scrim that
 * fades in with it. A tap on the scrim or Back hides them again. Theme and language changes are
 * written to preferences and then applied by restarting the whole app from the splash screen.
 * Incoming http/https links for the app's own host are loaded into the embedded WebView, on first
 * launch and on reuse.
 */
package com.app.usage.datamanager.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.usage.datamanager.R;
import com.app.usage.datamanager.util.LocaleHelper;
import com.app.usage.datamanager.widget.WidgetProvider;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitro.multivariate_core.MultivariateAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SettingsActivity extends BaseActivity {
    /**
     * Rows of the settings list, each bound to a click handler in onCreate; subscribe and
     * notifications are also shown or hidden there.
     */
    LinearLayout mode_switch, subscribe, widget, otherApps, share, rating, notifications, appDilemma, blogs,language;
    /**
     * Slide-up panels: bottom_card lists other apps and bottom_webView holds the browser; each is
     * shown and hidden only through its own animation helper.
     */
    RelativeLayout bottom_card, bottom_webView;
    LinearLayout bottom_languageSelection;
    FloatingActionButton back;
    private FirebaseAnalytics mAnalytics;
    /**
     * Shared scrim behind every bottom panel. It fades in and out with whichever panel moves, and
     * a tap on it closes the panel that is showing.
     */
    View view_options;
    /**
     * Last rating read from the dialog's RatingBar. It is a field rather than a local, so the OK
     * handler reads whatever the change listener stored last.
     */
    float numOfStars = 0;
    WebView browser;

    /**
     * The "remote" preferences file, which holds dark_mode and subscriptionActivityCall;
     * LanguageAdapter opens the same file for its own dark_mode check.
     */
    SharedPreferences sharedPreferences;
    /**
     * Last deep link loaded into the WebView, set by both onCreate and onNewIntent.
     */
    String url = "";

    /**
     * Pairs a language code with its display name; the list is built by index from two string
     * arrays in initLanguageSelectionComponents.
     */
    private static class LanguageItem {
        String code;
        String displayName;

        LanguageItem(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }
    }
    /**
     * Called when the activity is reused for a new link. Without this the WebView would keep its
     * old page, because onCreate does not run again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handle reopening the app through a link opened in another app
        Uri data = intent.getData();
        if (isWebLink(data)) {
            Log.d("Android_App_links_on_new_Intent",data.toString());
            url = data.toString();
            // The panel slides up only after the load starts, so the page fills in behind the
            // animation.
            browser.loadUrl(url);
            showHideWebViewOptions(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // for dark mode
        sharedPreferences = getSharedPreferences("remote", Context.MODE_PRIVATE);
        boolean isDark = sharedPreferences.getBoolean("dark_mode", false);
        // setting the view according to dark mode
        if (isDark) {
            // Both layouts must contain every id looked up below; findViewById runs against
            // whichever layout was set last.
            setContentView(R.layout.activity_dark_settings);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_status_bar_color));
            window.setNavigationBarColor(getResources().getColor(R.color.dark_status_bar_color));
        } else {
            setContentView(R.layout.activity_settings);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.app_background));
            window.setNavigationBarColor(getResources().getColor(R.color.app_background));
        }
        // Every view lookup waits until setContentView has chosen the dark or light layout,
        // because the ids resolve only inside the current layout.
        mode_switch = findViewById(R.id.dark_light_linearlayout);
        subscribe = findViewById(R.id.subscribe_linearlayout);
        language = findViewById(R.id.language_linearlayout);
        widget = findViewById(R.id.widget_linearlayout);
        share = findViewById(R.id.share_linearlayout);
        rating = findViewById(R.id.raing_linearlayout);
        blogs = findViewById(R.id.blogs_linearlayout);
        otherApps = findViewById(R.id.other_apps_linearlayout);
        notifications = findViewById(R.id.daily_usage_notifications_linearlayout);
        appDilemma = findViewById(R.id.appDilemma_linearlayout);
        mAnalytics = FirebaseAnalytics.getInstance(this);
        back = findViewById(R.id.statusBack);
        view_options = findViewById(R.id.view_options);
        bottom_card = findViewById(R.id.bottom_card);
        bottom_webView = findViewById(R.id.bottom_webView);
        bottom_languageSelection = findViewById(R.id.bottom_languageSelection);

        //For WebView
        browser = findViewById(R.id.webView);
        // The custom client keeps link taps inside this WebView, and JavaScript is switched on for
        // the pages it shows.
        browser.setWebViewClient(new AppWebViewClients());
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setUseWideViewPort(true);

        // Defaults to true, so the subscribe row stays visible until the preference is written as
        // false.
        boolean subscriptionCall = sharedPreferences.getBoolean("subscriptionActivityCall", true);
        if (subscriptionCall)
            subscribe.setVisibility(View.VISIBLE);
        else
            subscribe.setVisibility(View.GONE);

        // Android 13 (TIRAMISU) brought the runtime notification permission; on older versions the
        // row is hidden, and its click handler checks the version again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifications.setVisibility(View.VISIBLE);
        } else {
            notifications.setVisibility(View.GONE);
        }

        // Cold start through a link: the same check and load as onNewIntent, so a link works
        // whether or not the activity already exists.
        Intent intent = getIntent();
        // Get the data associated with the intent
        Uri data = intent.getData();
        if (isWebLink(data)) {
            Log.d("Android_App_links_on_Create", data.toString());
            url = data.toString();
            browser.loadUrl(url);
            showHideWebViewOptions(true);
        }

        back.setOnClickListener(view -> onBackPressed());

        subscribe.setOnClickListener(view -> {
            startActivity(new Intent(this, InAppPurchase.class).putExtra("activity", "settings"));
        });

        // The isShown guard stops the panel from sliding in twice. The list is set up right after
        // the slide-in call, and initLanguageSelectionComponents does nothing unless the panel
        // counts as shown.
        language.setOnClickListener(view -> {
            if(!bottom_languageSelection.isShown()){
                showLanguageSelectionDialog(true);
                initLanguageSelectionComponents(SettingsActivity.this);
            }
        });

        blogs.setOnClickListener(view -> {
            try {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/blog/data-manager/"));
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity returning null means no installed app handles the link. A toast
                // appears instead, and a thrown exception leads to a second, error toast.
                if (intent1.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent1);
                } else {
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("IntentError", "Exception in handling intent", e);
                Toast.makeText(SettingsActivity.this, getString(R.string.no_application_found_error), Toast.LENGTH_LONG).show();
            }

        });

        widget.setOnClickListener(view -> {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            // Pinning a widget from inside the app needs Android O (API 26) and a launcher that
            // supports it. In every other case a toast with widget_message is shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ComponentName myProvider = new ComponentName(getApplicationContext(), WidgetProvider.class);
                    // The broadcast goes to WidgetProvider with the update action, so the widget
                    // refreshes once the user accepts the pin.
                    Intent pinnedWidgetCallbackIntent = new Intent(this, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    PendingIntent successCallback = null;
                    if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                        // Callback broadcast sent when the user allows the widget to be pinned
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            successCallback = PendingIntent.getBroadcast(getApplicationContext(), 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_MUTABLE);
                        } else {
                            successCallback = PendingIntent.getBroadcast(getApplicationContext(), 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        if (successCallback != null) {
                            try {
                                // requestPinAppWidget can throw IllegalStateException, which is
                                // logged and not shown to the user.
                                appWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
                            } catch (IllegalStateException e) {
                                Log.e("widget", e.toString());
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.widget_message), Toast.LENGTH_LONG).show();
                    }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.widget_message), Toast.LENGTH_LONG).show();
            }
        });

        share.setOnClickListener(view -> {
            Log.e("INVITE", "success");
            // Opens the system chooser with a plain-text message that holds the store listing
            // link.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
            String shareBody = "https://play.google.com/store/apps/details?id=com.app.usage.datamanager";
            i.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(i, "Share via"));
        });

        // Builds a new rating dialog on each tap, using the dark or light layout according to
        // dark_mode at that moment.
        rating.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    View dialogView;
                    if (sharedPreferences.getBoolean("dark_mode", false))
                        dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dark_fragment_dialog, null);
                    else
                        dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.fragment_dialog, null);
                    RatingBar ratingBar = dialogView.findViewById(R.id.ratingbar);
                    TextView cancel = dialogView.findViewById(R.id.button_cancel);
                    TextView ok = dialogView.findViewById(R.id.button_ok);
                    builder.setView(dialogView);
                    AlertDialog alertDialog = builder.create();
                    // The cast requires the dialog window background to be an InsetDrawable.
                    // Setting its alpha to 0 makes the default frame transparent, so only the
                    // inflated layout shows.
                    InsetDrawable insetDrawable = (InsetDrawable) Objects.requireNonNull(alertDialog.getWindow()).getDecorView().getBackground();
                    insetDrawable.setAlpha(0);
                    alertDialog.show();

                    // OK is enabled only while the rating is above zero. For example, clearing the
                    // bar to 0 disables OK and fades it to alpha 0.1, and picking 3 stars enables
                    // it at full alpha in blue.
                    ratingBar.setOnRatingBarChangeListener((ratingBar1, stars, fromUser) -> {
                        numOfStars = ratingBar1.getRating();
                        if (numOfStars > 0) {
                            ok.setEnabled(true);
                            ok.setTextColor(ContextCompat.getColor(this, R.color.blue_color));
                            ok.setAlpha(1);
                        } else {
                            ok.setEnabled(false);
                            ok.setAlpha((float) 0.1);
                        }
                    });
        cancel.setOnClickListener(view12 -> alertDialog.dismiss());
        // Routes by rating: below 4 shows a feedback toast, exactly 4 opens the store listing, and
        // exactly 5 starts the review flow. Every path then sends the same multivariate event and
        // one analytics event.
        ok.setOnClickListener(view1 -> {
            alertDialog.dismiss();
            if (numOfStars < 4) {
                Toast.makeText(getApplicationContext(), getString(R.string.feedback), Toast.LENGTH_SHORT).show();
            }else if(numOfStars ==4.0){
                Toast.makeText(getApplicationContext(), getString(R.string.rate_us_in_playStore), Toast.LENGTH_SHORT).show();
                try {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.usage.datamanager"));
                    if (intent1.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent1);
                    } else {
                        Toast.makeText(SettingsActivity.this, getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("IntentError", "Exception in handling intent", e);
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_application_found_error), Toast.LENGTH_LONG).show();
                }
            }
            else if (numOfStars ==5.0) {
                showRateApp();
            }
            MultivariateAPI.getInstance().pushEvent("rating_from_dataUsageTracker", numOfStars);
            Bundle bundle = new Bundle();
            // Analytics events are split by rating: exactly 5.0 logs rated_five_stars with key
            // "rated", and any other value logs rating_data_usage_tracker with key "rating".
            if (numOfStars == 5.0) {
                bundle.putFloat("rated", numOfStars);
                mAnalytics.logEvent("rated_five_stars", bundle);
                Log.e("event", "5 rating triggered");
            } else {
                bundle.putFloat("rating", numOfStars);
                mAnalytics.logEvent("rating_data_usage_tracker", bundle);
                Log.e("event", "less than 5 rating triggered");
            }
        });
        });

        // Opens the other-apps panel only if it is not already up, so repeated taps do not replay
        // the slide-in.
        otherApps.setOnClickListener(view -> {
            if(!bottom_card.isShown())
                showHideOptions(true);
        });

        notifications.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationPermission();
            }
        });

        // Shows a restart confirmation. setCancelable(false) means only the two buttons can close
        // it, so the theme flip happens only after an explicit choice.
        mode_switch.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            View dialogView;
            if (sharedPreferences.getBoolean("dark_mode", false))
                dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dark_restart_dialog, null);
            else
                dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.restart_dialog, null);
            TextView cancel = dialogView.findViewById(R.id.button_cancel);
            TextView ok = dialogView.findViewById(R.id.button_restart);
            builder.setView(dialogView);
            AlertDialog alertDialog = builder.create();
            InsetDrawable insetDrawable = (InsetDrawable) Objects.requireNonNull(alertDialog.getWindow()).getDecorView().getBackground();
            insetDrawable.setAlpha(0);
            alertDialog.setCancelable(false);
            alertDialog.show();

            // Writes the opposite of the stored dark_mode value with apply(), then restarts the
            // app so every screen inflates its layout again under the new theme.
            ok.setOnClickListener(v -> {
                if (sharedPreferences.getBoolean("dark_mode", false))
                    sharedPreferences.edit().putBoolean("dark_mode", false).apply();
                else
                    sharedPreferences.edit().putBoolean("dark_mode", true).apply();
                // Restart all activities
                alertDialog.dismiss();
                recreateAllActivities();
            });

            cancel.setOnClickListener(v -> alertDialog.dismiss());

        });

        // Closes panels in a fixed order: the other-apps card first, then the web panel. If
        // neither is shown, the language panel is hidden, even when it is not visible.
        view_options.setOnClickListener(view -> {
            if (bottom_card.isShown()) {
                showHideOptions(false);
            } else if (bottom_webView.isShown()) {
                showHideWebViewOptions(false);
            }
            else{
                showLanguageSelectionDialog(false);
            }
        });

        appDilemma.setOnClickListener(view -> {
            // Runs the hide animation for the other-apps card before leaving, so it is closed on
            // return.
            showHideOptions(false);
            try {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.appusage.monitor"));
                if (intent1.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent1);
                } else {
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("IntentError", "Exception in handling intent", e);
                Toast.makeText(SettingsActivity.this, getString(R.string.no_application_found_error), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Returns false for a null Uri or one with no scheme, which covers a normal launcher start
     * with no data. Any other host, or a scheme other than http/https in any letter case, is also
     * refused.
     */
    private static boolean isWebLink(Uri data) {
        if (data == null || data.getScheme() == null) {
            return false;
        }
        String scheme = data.getScheme();
        // Only the app's own site opens here, the host that the manifest's link filter names.
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "vendor.example".equalsIgnoreCase(data.getHost());
    }

    /**
     * Keeps navigation inside the embedded browser: each clicked link loads into the same WebView,
     * and returning true stops the system from handing it to an external app.
     */
    public static class AppWebViewClients extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //If you click on a link in webview, it will not go to default browser
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Runs the Play in-app review in two steps: requestReviewFlow fetches a ReviewInfo, and only
     * on success is launchReviewFlow called with it. A failed request ends silently with no event
     * sent.
     */
    public void showRateApp() {
        ReviewManager manager = ReviewManagerFactory.create(SettingsActivity.this);
        com.google.android.gms.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(SettingsActivity.this, reviewInfo);
                        flow.addOnCompleteListener(task1 -> {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            MultivariateAPI.getInstance().pushEvent("Review Triggered");
                            Log.d("RATE_APP", "event logged");
                        });
                    }
                }
        );
    }

    /**
     * Fills the language list and binds its buttons, but only while bottom_languageSelection is
     * shown; otherwise it does nothing. The handlers are bound again each time the panel opens.
     */
    private void initLanguageSelectionComponents(Context context) {
        if (bottom_languageSelection.isShown()){
            RecyclerView recyclerView = findViewById(R.id.recyclerViewLanguages);
            // These ids are looked up in the activity layout, inside the language panel, not in a
            // dialog view.
            TextView saveButton = findViewById(R.id.button_restart);
            TextView cancelButton = findViewById(R.id.button_cancel);
            Resources res = context.getResources();
            String[] languageCodes = res.getStringArray(R.array.language_codes);
            String[] languageNames = res.getStringArray(R.array.language_names);

            List<LanguageItem> languageItems = new ArrayList<>();
            // Pairs codes and names by position, so language_names needs at least as many entries
            // as language_codes; a shorter names array would throw ArrayIndexOutOfBoundsException,
            // and extra names are ignored.
            for (int i = 0; i < languageCodes.length; i++) {
                languageItems.add(new LanguageItem(languageCodes[i], languageNames[i]));
            }
            // The persisted language seeds the adapter, so the radio button for the current
            // language starts checked.
            String currentLanguage = LocaleHelper.getPersistedLanguage(context);
            LanguageAdapter adapter = new LanguageAdapter(context, languageItems, currentLanguage);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);

            cancelButton.setOnClickListener(v -> {
                showLanguageSelectionDialog(false);
            });

            // Acts only when the choice is not null and differs from the current language.
            // Choosing the same language leaves the panel open and changes nothing. Otherwise the
            // locale is saved, the panel slides away and the app restarts so the new resources
            // load.
            saveButton.setOnClickListener(v -> {
                try {
                    String selectedLanguage = adapter.getSelectedLanguage();
                    if (selectedLanguage != null && !selectedLanguage.equals(currentLanguage)) {
                        showLanguageSelectionDialog(false);
                        LocaleHelper.setLocale(SettingsActivity.this, selectedLanguage);
                        recreateAllActivities();
                    }
                } catch (Exception e) {
                    Log.e("LanguageSelection", e.toString());
                }
            });
        }
    }

    /**
     * Single-choice list: selectedLanguage holds the one checked code, and each rebind checks only
     * the row whose code matches it.
     */
    private static class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

        private final List<LanguageItem> languageItems;
        private String selectedLanguage;
/**
 * Read when each row is created, to choose the dark or light row layout.
 */
SharedPreferences sharedPreferences;
        LanguageAdapter(Context context, List<LanguageItem> languageItems, String currentLanguage) {
            this.languageItems = languageItems;
            this.selectedLanguage = currentLanguage;
            this.sharedPreferences = context.getSharedPreferences("remote", Context.MODE_PRIVATE);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (sharedPreferences.getBoolean("dark_mode", false))
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dark_language, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            LanguageItem item = languageItems.get(position);
            holder.languageName.setText(item.displayName);
            // With codes A at position 0 and B at position 1 and B selected, the row for A is
            // bound unchecked and the row for B checked. A radio button therefore follows the
            // stored code rather than its own state.
            holder.radioButton.setChecked(item.code.equals(selectedLanguage));
            // A tap stores this row's code and rebinds every row, which clears the radio of the
            // previously chosen row. For example, tapping A after B leaves only A checked.
            holder.itemView.setOnClickListener(v -> {
                selectedLanguage = item.code;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return languageItems.size();
        }

        /**
         * Read by the Save button; it still holds the persisted language if the user made no
         * choice.
         */
        String getSelectedLanguage() {
            return selectedLanguage;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView languageName;
            RadioButton radioButton;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                languageName = itemView.findViewById(R.id.language_name);
                radioButton = itemView.findViewById(R.id.radio_button);
            }
        }
    }

    /**
     * Shows (true) or hides (false) the language panel in 300 ms. On show, visibility turns
     * VISIBLE when the animation starts so the slide-in can be seen; on hide, it turns GONE only
     * when the animation ends so the slide-out plays first. The scrim fades alongside.
     */
    public void showLanguageSelectionDialog(boolean action){
        YoYo.with(action? Techniques.SlideInUp : Techniques.SlideOutDown).duration(300)
                .onStart(animator -> {
            if (action)
                bottom_languageSelection.setVisibility(View.VISIBLE);
        }).onEnd(animator -> {
            if (!action)
                bottom_languageSelection.setVisibility(View.GONE);
        }).playOn(bottom_languageSelection);
        YoYo.with(action? Techniques.FadeIn : Techniques.FadeOut).duration(300)
                .onStart(animator -> {
            if (action)
                view_options.setVisibility(View.VISIBLE);
        }).onEnd(animator -> {
            if (!action)
                view_options.setVisibility(View.GONE);
        }).playOn(view_options);
    }

    /**
     * Same show/hide pattern as showLanguageSelectionDialog, for the other-apps card with a 200 ms
     * slide and fade.
     */
    private void showHideOptions(boolean action) {
        YoYo.with(action ? Techniques.SlideInUp : Techniques.SlideOutDown).duration(200)
                .onStart(animator -> {
                    if (action)
                        bottom_card.setVisibility(View.VISIBLE);
                }).onEnd(animator -> {
                    if (!action)
                        bottom_card.setVisibility(View.GONE);
                }).playOn(bottom_card);
        YoYo.with(action ? Techniques.FadeIn : Techniques.FadeOut).duration(200)
                .onStart(animator -> {
                    if (action)
                        view_options.setVisibility(View.VISIBLE);
                }).onEnd(animator -> {
                    if (!action)
                        view_options.setVisibility(View.GONE);
                }).playOn(view_options);
    }

    /**
     * Same show/hide pattern for the web panel, 200 ms. onNewIntent and onCreate open it after
     * loading a link, and the scrim or Back closes it.
     */
    private void showHideWebViewOptions(boolean action) {
        YoYo.with(action ? Techniques.SlideInUp : Techniques.SlideOutDown).duration(200)
                .onStart(animator -> {
                    if (action)
                        bottom_webView.setVisibility(View.VISIBLE);
                }).onEnd(animator -> {
                    if (!action)
                        bottom_webView.setVisibility(View.GONE);
                }).playOn(bottom_webView);
        YoYo.with(action ? Techniques.FadeIn : Techniques.FadeOut).duration(200)
                .onStart(animator -> {
                    if (action)
                        view_options.setVisibility(View.VISIBLE);
                }).onEnd(animator -> {
                    if (!action)
                        view_options.setVisibility(View.GONE);
                }).playOn(view_options);
    }

    /**
     * Opens the system notification settings page for this package, where the user grants or
     * revokes notifications.
     */
    private void requestNotificationPermission() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /**
     * The 300 ms delay equals the language panel's slide-out time. Killing the process after
     * starting the splash screen with a cleared task means every activity is rebuilt from scratch,
     * reading the new theme and locale from storage.
     */
    private void recreateAllActivities() {
        // Relaunch from the splash screen after a short delay, then end this process
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(SettingsActivity.this, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // If any panel is up, Back hides all three at once instead of leaving the screen; only
        // with all panels closed does the default Back run.
        if (bottom_card.isShown() ||  bottom_webView.isShown() || bottom_languageSelection.isShown()) {
            showHideOptions(false);
            showHideWebViewOptions(false);
            showLanguageSelectionDialog(false);
        } else
            super.onBackPressed();
    }
}
