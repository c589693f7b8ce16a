/*
 * Bridges a native login flow to Android: it keeps the host activity and application context in
 * static volatile fields, stores short-lived login results in an encrypted preferences keychain,
 * and opens login URLs in an in-app WebView, a Custom Tab or an external browser. init must run
 * first, because it sets the activity and context that the keychain, the Custom Tabs binding and
 * URL launching all read. LaunchURL marks a login IN_PROGRESS, and the lifecycle callback on
 * resume then reads the cached result and passes it to the native auth method. It also exposes
 * device, installer and manifest meta-data queries.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK {
    // AuthKey* values are used for persisting login data received by EOSAuthHandlerActivity.
    public final static String AuthKey = "AuthKey";
    public final static String AuthKeyTime = "AuthKeyTime";

    /**
     * The same file name serves the encrypted keychain and the plain preferences view that
     * resetKeychain clears, so a reset wipes the encrypted entries.
     */
    static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";

    static volatile CustomTabsClient mCustomTabsClient;
    static volatile CustomTabsSession mCustomTabsSession;
    static volatile CustomTabsIntent mCustomTabsIntent;

    /**
     * Fills the three Custom Tabs fields when initCustomTabClient binds to a browser, and clears
     * them on disconnect so that PrewarmURL and LaunchURL never use a stale session.
     */
    static final CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
            mCustomTabsClient = client;
            boolean was_warmup_successful = mCustomTabsClient.warmup(0L);
            if(!was_warmup_successful)
            {
                EOSLog.Get().GetEOSLogger().Warning("Custom Tab Client warmup failed");
            }
            else
            {
                EOSLog.Get().GetEOSInternalLogger().Log("Custom Tab Client warmup successful");
            }

            // A null session is logged and left null; PrewarmURL then reports CUSTOM_TAB_EXCEPTION
            // instead of building a Custom Tabs intent.
            mCustomTabsSession = mCustomTabsClient.newSession(null);
            if(mCustomTabsSession==null) {
                EOSLog.Get().GetEOSLogger().Error("Custom Tab Session failed");
                return;
            }
            EOSLog.Get().GetEOSInternalLogger().Log("Custom Tab Session successful");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            EOSLog.Get().GetEOSInternalLogger().Log("Custom Tab service disconnected");
            mCustomTabsClient = null;
            mCustomTabsSession = null;
            mCustomTabsIntent = null;
        }
    };

    /**
     * Serves the in-app WebView login that LaunchURL opens when isOculus is true.
     */
    private static class LocalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Once the page redirects to a URL that carries the auth code, the whole URL goes to
            // the native auth method and the view is hidden and destroyed; false is returned in
            // every case, so the WebView handles the load itself.
            if(url.contains("epic/auth?code="))
            {
                view.setVisibility(View.INVISIBLE);
                auth(url);
                view.removeAllViews();
                view.destroy();
            }
            return false;
        }
    }


    /**
     * Callers copy these volatile fields into locals before use, so that a concurrent
     * cleanupActivity cannot null them partway through a method.
     */
    static volatile Activity mActivity = null;
    static volatile Context mContext = null;
    static volatile WebView loginWebView = null;

    /**
     * Gates CompleteLogin and CancelLogin, which both act only while the state is IN_PROGRESS, so
     * each login attempt reaches the native side at most once.
     */
    static volatile LoginState mLoginState = LoginState.NONE;

    public static volatile String EOSUserAgent = "Unknown";
    /**
     * Cache for getPackageNameToUse; null means not yet resolved or no Custom Tabs browser found,
     * and cleanupActivity clears it.
     */
    private static volatile String sPackageNameToUse;

    private static volatile SharedPreferences mSharedPreferences = null;
    // Set while a failed creation resets the keychain, so that a second failure ends the retry.
    private static volatile boolean sRecreatingKeychain = false;

    static final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity activity) {

        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

        }
        @Override
        public void onActivityStarted(Activity activity) {

        }
        @Override
        public void onActivityStopped(Activity activity) {

        }
        // Acts only for the activity passed to init, which is typically resumed when the login
        // flow returns to it.
        @Override
        public void onActivityResumed(Activity activity) {
            if(activity == mActivity) {
                // Login data still held in memory by the auth handler activity is persisted first,
                // so the checks below read it from the keychain.
                if(!EOSAuthHandlerActivity.LoginData.isEmpty()) {
                    CacheLoginData();
                }

                // With no fresh cached result (missing or older than a minute) the login counts as
                // abandoned; CancelLogin does nothing unless a login is IN_PROGRESS.
                if(!HasCachedLoginData()) {
                    CancelLogin();
                    return;
                }

                switch( mLoginState ) {
                    // Reject logins that were abandoned
                    case NONE:
                        break;
                    // The cached result is sent to native code once and then cleared, so a later
                    // resume cannot replay it; any other state, such as COMPLETED or CANCELED,
                    // only logs an error.
                    case IN_PROGRESS:
                        CompleteLogin(GetCachedLoginData());
                        ResetCachedLoginData();
                        break;
                    default:
                        EOSLog.Get().GetEOSInternalLogger().Error("Unhandled case: unknown login state");
                        break;
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if(activity == mActivity) {
                cleanupActivity();
            }
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }
    };

    public native static void auth(String code);

    /**
     * A null activity is rejected before any state changes, so the previous activity stays
     * registered.
     */
    public static void init(Activity applicationActivity) {
        if (applicationActivity == null) {
            EOSLog.Get().GetEOSLogger().Error("EOSSDK.init: applicationActivity must not be null");
            return;
        }

        // Cleanup runs before the fields are replaced so that the Custom Tabs service is unbound
        // through the old context and all login state returns to NONE.
        cleanupActivity();
        mActivity = applicationActivity;

        // Retrieve the application context for the activity
        mContext = mActivity.getApplicationContext();

        // The keychain needs mContext and the Custom Tabs binding needs both mActivity and
        // mContext, so both calls must follow the assignments above.
        createKeychain();
        initCustomTabClient();

        Application application = mActivity.getApplication();
        if (application != null) {
            // Unregistering first keeps repeated init calls from registering the same callbacks
            // twice.
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            Window.Callback windowCallback = mActivity.getWindow().getCallback();
            // Wraps the window callback only once; a repeat init finds the EOSWindowCallback
            // already installed and keeps it.
            if (!(windowCallback instanceof EOSWindowCallback)) {
                mActivity.getWindow().setCallback(new EOSWindowCallback(windowCallback));
            }
        }

        // Persists a login result that arrived before init ran.
        if(!EOSAuthHandlerActivity.LoginData.isEmpty()) {
            CacheLoginData();
        }
    }

    /**
     * mContext is not cleared here, so keychain reads and writes keep working after the activity
     * is destroyed.
     */
    private static void cleanupActivity() {
        EOSOverlay.Cleanup();

        if (loginWebView != null) {
            loginWebView.removeAllViews();
            loginWebView.destroy();
            loginWebView = null;
        }

        Context context = mContext;
        if(context != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection was never
                // bound, for example when no Custom Tabs browser was found; that case is ignored.
                context.unbindService(mConnection);
            }catch(IllegalArgumentException e){}
        }

        EOSWindowCallback.resetKeyState();
        EOSAuthHandlerActivity.LaunchActivity = null;
        mActivity = null;
        mLoginState = LoginState.NONE;
        mCustomTabsClient = null;
        mCustomTabsSession = null;
        mCustomTabsIntent = null;
        sPackageNameToUse = null;
    }

    /**
     * Clears the keychain file and recreates the encrypted preferences; without an application
     * context nothing is cleared and the keychain stays as it was.
     */
    public static void resetKeychain() {
        Context context = GetApplicationContext();
        if (context == null) {
            EOSLog.Get().GetEOSLogger().Warning("resetKeychain: no application context available");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();

        createKeychain();
    }

    /**
     * On failure the flag allows one reset-and-retry: resetKeychain clears the file and calls back
     * here, and if that second attempt also fails the flag stops further recursion and
     * mSharedPreferences stays null.
     */
    public static void createKeychain() {
        try {
            mSharedPreferences = EncryptedSharedPreferences.create(
                    KEYCHAIN_PREFS_FILENAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    mContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            EOSLog.Get().GetEOSLogger().Error("Resetting EOS SDK keychain: Failed to create: " + e.getMessage());
            mSharedPreferences = null;
            if (!sRecreatingKeychain) {
                sRecreatingKeychain = true;
                resetKeychain();
                sRecreatingKeychain = false;
            }
        }
    }

    public static void setUserAgent(String inEosUserAgent){
        EOSUserAgent = inEosUserAgent;
    }

    public static boolean verifyPlatformsOptions(String inClientId) {
        EOSAuthHandlerActivity.ClientId = inClientId;
        return true;
    }

    public static int getDeviceOrientation(){
        Activity activity = mActivity;
        if (activity == null) {
            EOSLog.Get().GetEOSLogger().Warning("getDeviceOrientation: no activity available");
            return Configuration.ORIENTATION_UNDEFINED;
        }

        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Stores the login payload and its timestamp as strings, then calls ResetData on the auth
     * handler so the same data is not cached again on the next resume.
     */
    static void CacheLoginData() {
        Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
        Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
        EOSAuthHandlerActivity.ResetData();
    }

    /**
     * Treats the cache as fresh for at most 60000 ms; for example, a stored time of 1000000 with
     * now at 1060001 gives a difference of 60001, so the cache is wiped and false is returned,
     * while a difference of exactly 60000 still counts as fresh.
     */
    static boolean HasCachedLoginData() {
        String cachedLoginTime = Keychain_ReadValue(AuthKeyTime);
        // Keychain_ReadValue yields an empty string, not null, when the key is missing or no
        // keychain exists, and ResetCachedLoginData writes empty strings, so both cases mean no
        // cache.
        if(cachedLoginTime == null || cachedLoginTime.isEmpty()) {
            return false;
        }

        Date now = new Date();
        if (now.getTime() - Long.parseLong(cachedLoginTime) > 1000 * 60 * 1) // 1 Minute
        {
            // We don't allow logins longer than 1 minute from existing in the cache.
            ResetCachedLoginData();
            return false;
        }

        return true;
    }

    static String GetCachedLoginData() {
        return Keychain_ReadValue(AuthKey);
    }

    /**
     * Writes empty strings rather than removing the keys; HasCachedLoginData treats an empty
     * timestamp as absent.
     */
    static void ResetCachedLoginData() {
        Keychain_WriteValue(AuthKey, "");
        Keychain_WriteValue(AuthKeyTime, "");
    }

    /**
     * Moves IN_PROGRESS to COMPLETED before calling native auth, so a second call for the same
     * login is ignored.
     */
    static void CompleteLogin(final String LoginResponse) {
        if(mLoginState == LoginState.IN_PROGRESS)
        {
            mLoginState = LoginState.COMPLETED;
            auth(LoginResponse);
        }
    }

    /**
     * Reports cancellation to native code as an auth string carrying an error parameter, and only
     * for a login that is still IN_PROGRESS.
     */
    static void CancelLogin(){
        if(mLoginState == LoginState.IN_PROGRESS)
        {
            mLoginState = LoginState.CANCELED;
            auth("auth?error=cancelled");
        }
    }

    public static String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetSalesMarketIdentifier(){
        return GetInstallerSourceName();
    }

    // @brief: Returns the app package name of the installer
    private static String GetInstallerInternalName() {
        Context context = mContext;
        if (context == null) {
            EOSLog.Get().GetEOSLogger().Warning("GetInstallerInternalName: no application context available");
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return GetInstallerPackageNameApi30(context);
        }
        else {
            return GetInstallerPackageNameApiBefore30(context);
        }
    }

    // @brief: Returns the package name of the installer for API level 30 and later
    @RequiresApi(Build.VERSION_CODES.R)
    private static String GetInstallerPackageNameApi30(Context context) {
        // Any exception, including the package not being found, is logged and turned into null,
        // which GetInstallerSourceName maps to "Unknown".
        try {
            InstallSourceInfo installSourceInfo = context.getPackageManager().
                    getInstallSourceInfo(context.getPackageName());

            return installSourceInfo.getInstallingPackageName();
        }
        catch (PackageManager.NameNotFoundException e) {
            // The package name of our application could not be found
            EOSLog.Get().GetEOSInternalLogger().Error("GetInstallerPackageNameApi30 NameNotFoundException " + e.getMessage());
        }
        catch (Exception exception) {
            EOSLog.Get().GetEOSInternalLogger().Error("GetInstallerPackageNameApi30 exception " + exception.getMessage());
        }

        return null;
    }

    // @brief: Returns the package name of the installer for API level earlier than 30
    // Note: This method is deprecated.
    @SuppressWarnings("deprecation")
    private static String GetInstallerPackageNameApiBefore30(Context context) {
        return context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
    }

    // @brief: Returns the name of the installer from the sales market perspective
    private static String GetInstallerSourceName() {
        // A null installer name becomes "Unknown", so GetSalesMarketIdentifier never returns null.
        String installerName = GetInstallerInternalName();

        if (installerName == null) {
            return "Unknown";
        }

        return installerName;
    }

    public static Activity GetActivity() {
        return mActivity;
    }

    public static Context GetApplicationContext() {
        return mContext;
    }

    /**
     * Without an activity the runnable is dropped after a warning and never runs.
     */
    public static void RunOnUiThread(Runnable runnable) {
        Activity activity = mActivity;

        if (activity == null) {
            EOSLog.Get().GetEOSLogger().Warning("RunOnUiThread: no activity available");
            return;
        }

        activity.runOnUiThread(runnable);
    }

    /**
     * When no keychain exists, a reset is started for later calls, but this call still returns an
     * empty string.
     */
    public static String Keychain_ReadValue(String key) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(key, "");
        } else {
            EOSLog.Get().GetEOSLogger().Error("Resetting EOS SDK keychain: No keychain present");
            resetKeychain();
            return "";
        }
    }

    /**
     * Uses commit rather than apply so that the caller learns whether the write reached storage;
     * with no keychain it starts a reset and returns false without storing the value.
     */
    public static boolean Keychain_WriteValue(String key, String value) {
        if (mSharedPreferences != null) {
            boolean isCommitted = mSharedPreferences.edit().putString(key, value).commit();
            if (!isCommitted) {
                EOSLog.Get().GetEOSInternalLogger().Error("Failed to write new keychain value: [" + key + "]");
            }
            return isCommitted;
        } else {
            EOSLog.Get().GetEOSLogger().Error("Resetting EOS SDK keychain: No keychain present");
            resetKeychain();
            return false;
        }
    }

    /**
     * A failed bind only logs; the Custom Tabs fields then stay null and LaunchURL falls back to a
     * plain browser intent.
     */
    static void initCustomTabClient() {
        Activity activity = mActivity;
        if (activity == null) {
            EOSLog.Get().GetEOSLogger().Warning("initCustomTabClient: no activity available");
            return;
        }

        String packageNameToUse = getPackageNameToUse(activity);

        if (packageNameToUse == null) {
            EOSLog.Get().GetEOSInternalLogger().Log("No package found for binding custom tab service");
            return;
        }

        boolean did_bind_service = CustomTabsClient.bindCustomTabsService(mContext, packageNameToUse, mConnection);
        if (did_bind_service) {
            EOSLog.Get().GetEOSInternalLogger().Log("Custom tab bind successful");
        } else {
            EOSLog.Get().GetEOSInternalLogger().Log("Custom tab bind fail");
        }
    }

    static List<ResolveInfo> getResolveInfoList(Activity activity, Intent activityIntent, int flags) {
        return activity.getPackageManager().queryIntentActivities(activityIntent, flags);
    }

    static boolean resolveService(Activity activity, Intent serviceIntent) {
        return activity.getPackageManager().resolveService(serviceIntent, 0) != null;
    }

    /**
     * Returns the cached package when one exists; a null result is not cached, so the lookup
     * reruns on the next call.
     */
    static String getPackageNameToUse(Activity activity) {
        if (sPackageNameToUse != null)
            return sPackageNameToUse;

        // A bare http URI with the browsable category matches the activities that can open web
        // links.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get default VIEW intent handler that can view a web url.
        List<ResolveInfo> resolvedActivityList = getResolveInfoList(activity, activityIntent, PackageManager.MATCH_DEFAULT_ONLY);

        List<ResolveInfo> infoList = resolvedActivityList;
        // Fall back to all matching activities if there is no default handler.
        if (resolvedActivityList.isEmpty()){
            infoList = getResolveInfoList(activity, activityIntent, 0);
        }

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        // Keeps only packages that can also serve the Custom Tabs connection service, checked
        // package by package.
        for (ResolveInfo info : infoList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);

            // Check if this package also resolves the Custom Tabs service.
            if (resolveService(activity, serviceIntent)) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // Use the first package that can handle both the VIEW intent and the Custom Tabs service.
        if (packagesSupportingCustomTabs.isEmpty()) {
            sPackageNameToUse = null;
        } else {
            // Picks the first match in package-manager order, which comes from the default
            // handlers when any were found.
            sPackageNameToUse = packagesSupportingCustomTabs.iterator().next();
        }
        return sPackageNameToUse;
    }


    /**
     * Reads the manufacturer system property through reflection; returns true only for an exact
     * match with "Oculus", and false when the property is null or reflection fails.
     */
    private static boolean isOculus(){

        try {
            @SuppressLint("PrivateApi")
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get",String.class);
            final String manufacturer = (String)get.invoke(systemProperties,"ro.product.manufacturer");
            if(manufacturer!=null)
                return manufacturer.equals("Oculus");
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Needs a Custom Tabs session from the service connection; it hints the URL to the browser and
     * builds the Custom Tabs intent that LaunchURL later uses.
     */
    public static long PrewarmURL(String url){
        Activity activity = mActivity;
        if (activity == null) {
            EOSLog.Get().GetEOSLogger().Error("PrewarmURL: no activity available");
            return LaunchUrlResult.GENERIC_EXCEPTION.Value();
        }

        CustomTabsSession session = mCustomTabsSession;
        if (session == null) {
            EOSLog.Get().GetEOSLogger().Error( "No Custom Tab Session available");
            return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
        }

        // Tell the browser that this URL is likely to be launched
        boolean successfullyPrewarmed = session.mayLaunchUrl(Uri.parse(url), null, null);
        if(successfullyPrewarmed) {
            EOSLog.Get().GetEOSLogger().Log("Prewarming URL successful");
        } else {
            EOSLog.Get().GetEOSLogger().Log("Failed to prewarm URL");
        }

        // Setup custom tab intent
        CustomTabColorSchemeParams colorToolbar = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Color.parseColor("#272727"))
                .build();

        mCustomTabsIntent = new CustomTabsIntent.Builder(session)
                .setDefaultColorSchemeParams(colorToolbar)
                .setShowTitle(true)
                .build();

        mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Marks the app as referrer through an android-app URI made from its package name.
        mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(Intent.URI_ANDROID_APP_SCHEME + "//" + activity.getPackageName()));

        return LaunchUrlResult.SUCCESS.Value();
    }

    /**
     * Returns a LaunchUrlResult code; SUCCESS can also mean that a cached login was completed, or
     * that the WebView was scheduled, without any page having opened yet.
     */
    public static long LaunchURL(String url) {
        Activity activity = mActivity;
        if (activity == null) {
            EOSLog.Get().GetEOSLogger().Error("LaunchURL: no activity available");
            return LaunchUrlResult.GENERIC_EXCEPTION.Value();
        }

        // Only secure URLs are accepted.
        if (!url.startsWith("https://")) {
            EOSLog.Get().GetEOSLogger().Error("Invalid URL format");
            return LaunchUrlResult.INVALID_URL.Value();
        }

        try {
            // Remember the calling activity so the auth handler can return to it.
            EOSAuthHandlerActivity.LaunchActivity = activity.getComponentName().getClassName();
            // The state is set before the cache check because CompleteLogin acts only while
            // IN_PROGRESS; an early error return below leaves the state at IN_PROGRESS.
            mLoginState = LoginState.IN_PROGRESS;
            boolean isOculus = isOculus();
            // Complete immediately if a recent login is already cached.
            if (HasCachedLoginData()) {
                CompleteLogin(GetCachedLoginData());
                ResetCachedLoginData();
            } else if (isOculus) {
                // The login page opens in the SDK's own web view, whose client hands the code to auth.
                RunOnUiThread(() -> {
                    loginWebView = new WebView(activity);
                    loginWebView.getSettings().setJavaScriptEnabled(true);
                    loginWebView.setWebViewClient(new LocalWebViewClient());
                    activity.addContentView(loginWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    loginWebView.loadUrl(url);
                });
            } else if (mCustomTabsIntent != null) {
                // Available only after a successful PrewarmURL; otherwise the plain browser intent
                // below is used.
                mCustomTabsIntent.launchUrl(activity, Uri.parse(url));
            } else {
                Intent visitUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                visitUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                visitUrlIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                visitUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                // attempt to get the package that will handle this URI before launching.
                ComponentName componentName = visitUrlIntent.resolveActivity(activity.getPackageManager());
                if( componentName == null )
                {
                    EOSLog.Get().GetEOSLogger().Error( "No browser found for intent");
                    return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
                }
                else if ( componentName.getClassName().endsWith("ForwardIntentToParent") )
                {
                    // Android uids are split into per-user ranges of 100000, so the division
                    // yields the user id; for example, uid 1010123 gives user 10.
                    int cur_user_id = android.os.Process.myUid() / 100000;
                    EOSLog.Get().GetEOSLogger().Error("No browser found in current profile " + cur_user_id);
                    return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
                }
                activity.startActivity(visitUrlIntent);
            }
        } catch (ActivityNotFoundException anfe) {
            // activity not found, disregard.
            EOSLog.Get().GetEOSLogger().Error( "Activity not found. " + anfe.getMessage());
            return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
        } catch (Exception e) {
            // failed to launch URL for one reason or another, log exception and return.
            EOSLog.Get().GetEOSLogger().Error( "Error launching URL. " + e.getMessage());
            return LaunchUrlResult.GENERIC_EXCEPTION.Value();
        }
        return LaunchUrlResult.SUCCESS.Value();
    }

    /**
     * Returns -1 for a missing context, missing meta-data, a missing key or any exception, so a
     * stored value of -1 cannot be told apart from failure.
     */
    public static int GetMetaDataInt(String inMetaKeyData) {
        try {
            Context context = GetApplicationContext();
            if (context == null) {
                return -1;
            }

            ApplicationInfo application = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (application.metaData != null) {
                return application.metaData.getInt(inMetaKeyData, -1);
            }
        } catch (Exception e) {
            EOSLog.Get().GetEOSLogger().Error( "GetMetaDataInt failed: " + e.getMessage());
        }

        return -1;
    }

    /**
     * Returns an empty string for a missing context, missing meta-data, a missing key or any
     * exception.
     */
    public static String GetMetaDataString(String inMetaKeyData) {
        try {
            Context context = GetApplicationContext();
            if (context == null) {
                return "";
            }

            ApplicationInfo application = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (application.metaData != null) {
                return application.metaData.getString(inMetaKeyData, "");
            }
        } catch (Exception e) {
            EOSLog.Get().GetEOSLogger().Error( "GetMetaDataString failed: " + e.getMessage());
        }

        return "";
    }
}
