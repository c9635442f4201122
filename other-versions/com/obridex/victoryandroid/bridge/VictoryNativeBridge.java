/*
 * Exposes native Android features to JavaScript running in a WebView: each @JavascriptInterface
 * method is called by page script, logs the call and hands the work to one of six adapters given
 * to the constructor. Results that arrive later go back to the page through a JsCallback built
 * from the numeric callbackId, the WebView and an adapter's scope, which is then resolved or
 * rejected; a few methods return a value directly instead. WebView runs these methods on a
 * background thread rather than the UI thread, so work is passed to launched coroutines,
 * WorkManager runnables or TaskExecutors.MAIN_THREAD listeners. The adapters' preferences, scopes
 * and scheduler are shared by every call.
 */
package com.obridex.victoryandroid.bridge;

import activityresult.ActivityResultLauncher;

import adapters.AnalyticsBridgeAdapter;
import adapters.AuthBridgeAdapter;
import adapters.GetCredentialsCoroutine;
import adapters.IapBridgeAdapter;
import adapters.JsCallback;
import adapters.NotificationBridgeAdapter;
import adapters.PurchaseCoroutine;
import adapters.StoreCredentialsCoroutine;
import adapters.TelemetryBridgeAdapter;
import adapters.UiBridgeAdapter;

import billing.PurchaseType;

import bridgeutil.CallbackFactory;
import bridgeutil.FirebaseAppProvider;

import callbacks.TokenHandler;

import compat.PermissionCompat;

import coroutines.TaskLauncher;

import devmenu.DeveloperMenuDialog;
import devmenu.SecretMenuState;

import errors.NoWhenBranchMatchedException;

import executors.SerialTaskExecutor;

import fragments.FragmentManager;

import handlers.TaskFailureHandler;

import lang.Pair;
import lang.Result;
import lang.Unit;

import listeners.CallbackAdapter;
import listeners.TokenFetchRunnable;

import logging.AppLog;
import logging.Logger;

import model.ResultFactory;
import model.WorkSpec;

import notifications.LocalNotificationScheduler;
import notifications.NotificationHelper;
import notifications.NotificationPayload;
import notifications.WorkScheduler;

import prefs.SecurePreferences;

import refresh.RefreshFailureHandler;

import result.Failure;
import result.Success;

import scopes.AuthScope;
import scopes.PurchaseScope;
import scopes.UiScope;

import services.AuthContext;
import services.RefreshCoroutine;

import storage.CredentialEntry;

import taskexec.MainThreadExecutor;

import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

import telemetry.DeviceInfoProvider;

import text.Charsets;
import text.StringsKt;

import work.Data;
import work.DataBuilder;
import work.ExistingWorkPolicy;
import work.OneTimeWorkRequest;
import work.OneTimeWorkRequestBuilder;
import work.Tracer;
import work.WorkRequestBuilder;

import workimpl.CancelWorkRunnable;
import workimpl.EnqueueRunnable;
import workimpl.WorkManagerImpl;

import workops.WorkRunner;

import com.obridex.victoryandroid.notification.ScheduledNotificationWorker;
import com.obridex.victoryandroid.ui.main.MainActivity;
import com.google.android.gms.internal.measurement.D1;
import com.google.android.gms.internal.measurement.x1_2;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.Keep;
import androidx.biometric.BiometricManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

@Keep
public final class VictoryNativeBridge {
    /**
     * Target of every JsCallback made here, and also handed to the coroutines that answer the page
     * on their own.
     */
    private final WebView webView;
    /**
     * Supplies the permission launcher, the fragment manager for the developer menu and the view
     * lookup used by the refresh.
     */
    private final MainActivity mainActivity;
    private final AnalyticsBridgeAdapter analyticsBridgeAdapter;
    private final AuthBridgeAdapter authBridgeAdapter;
    private final IapBridgeAdapter iapBridgeAdapter;
    private final NotificationBridgeAdapter notificationBridgeAdapter;
    private final TelemetryBridgeAdapter telemetryBridgeAdapter;
    private final UiBridgeAdapter uiBridgeAdapter;

    public VictoryNativeBridge(WebView webView,
                               MainActivity mainActivity,
                               AnalyticsBridgeAdapter analyticsBridgeAdapter,
                               AuthBridgeAdapter authBridgeAdapter,
                               IapBridgeAdapter iapBridgeAdapter,
                               NotificationBridgeAdapter notificationBridgeAdapter,
                               TelemetryBridgeAdapter telemetryBridgeAdapter,
                               UiBridgeAdapter uiBridgeAdapter) {
        this.webView = webView;
        this.mainActivity = mainActivity;
        this.analyticsBridgeAdapter = analyticsBridgeAdapter;
        this.authBridgeAdapter = authBridgeAdapter;
        this.iapBridgeAdapter = iapBridgeAdapter;
        this.notificationBridgeAdapter = notificationBridgeAdapter;
        this.telemetryBridgeAdapter = telemetryBridgeAdapter;
        this.uiBridgeAdapter = uiBridgeAdapter;
    }

    //// AnalyticsBridge adapter methods
    @JavascriptInterface
    public final void recordNativeEvent(String eventName, String eventParams) {
        AppLog.logger.debug("recordNativeEvent(%s, %s)", eventName, eventParams);
        // The event name and parameters are passed on as the raw strings the page sent, without
        // parsing here.
        analyticsBridgeAdapter.analytics.recordEvent(eventName, eventParams);
    }

    //// AuthBridge adapter methods
    @JavascriptInterface
    public final boolean areBiometricCredentialsAvailable() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Returns true only when credentialStore holds a non-blank username and a present
        // "password" entry. Before that check, if authContext.preferences lacks either one,
        // credentials are migrated from the legacy store. Any keystore or cipher exception other
        // than BadPaddingException leaves the method through the throws clause, so the cleanup of
        // the legacy keys is skipped for that call.
        AuthContext authContext = authBridgeAdapter.authContext;
        SecurePreferences preferences = authContext.preferences;
        boolean usernameMissing = StringsKt.isBlank(preferences.getUsername());
        boolean available = false;
        // The migration runs on every call while this holds, not once; after a finished run the
        // legacy keys are gone, so later runs read nothing and change nothing.
        if (usernameMissing || !preferences.getEntry("password").isPresent()) {
            // Move credentials from the legacy "credentials" shared preferences into the current store
            Logger logger = AppLog.logger;
            logger.info("Attempting to migrate old credentials");
            Context context = authContext.context;
            // In the legacy store each encrypted value under key X is a Base64 string, with its
            // Base64 IV stored under X plus "_IV".
            SharedPreferences legacyPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
            String username = null;
            String encryptedUsername = legacyPreferences.getString("USERNAME", null);
            if (encryptedUsername != null) {
                // Only the username ciphertext is trimmed before decoding; the IV string is
                // decoded as stored.
                byte[] cipherText = Base64.decode(StringsKt.trim(encryptedUsername).toString(), Base64.DEFAULT);
                String usernameIv = legacyPreferences.getString("USERNAME".concat("_IV"), null);
                if (usernameIv != null) {
                    byte[] iv = Base64.decode(usernameIv, Base64.DEFAULT);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // An AndroidKeyStore instance has to be loaded, here with no parameters,
                    // before keys can be read from it.
                    keyStore.load(null);
                    Key key = keyStore.getKey("REGULAR_ENCRYPT_KEY", null);
                    SecretKey secretKey;
                    // A missing alias gives null, which also fails instanceof, so both a missing
                    // key and a non-secret entry lead to generation below.
                    if (key instanceof SecretKey) {
                        secretKey = (SecretKey) key;
                    } else {
                        secretKey = null;
                    }
                    // If no key exists under this alias, a new AES/CBC key for encrypt and decrypt is
                    // generated under the same alias. It has to match the block mode and padding
                    // requested from Cipher above.
                    if (secretKey == null) {
                        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("REGULAR_ENCRYPT_KEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                        builder.setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding");
                        KeyGenParameterSpec spec = builder.build();
                        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                        keyGenerator.init(spec);
                        secretKey = keyGenerator.generateKey();
                    }
                    try {
                        // The IV stored beside the ciphertext must be the one used when it was
                        // encrypted.
                        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                        byte[] plainText = cipher.doFinal(cipherText);
                        // On Android the default charset is UTF-8, so the plaintext bytes are read
                        // as UTF-8.
                        Charset charset = Charset.defaultCharset();
                        username = new String(plainText, charset);
                    } catch (BadPaddingException e) {
                        // A key that is gone, as on a restore to another device, was just generated
                        // anew above and can't decrypt the username: it is skipped and the
                        // migration goes on.
                    }
                }
            }
            // Only a username that decrypted is written; when decryption was skipped or failed,
            // nothing is written for it.
            if (username != null) {
                preferences.putString("username", username);
                logger.info("Migrated username: %s", username);
            }
            // Unlike the username, the password is not decrypted: its ciphertext and IV strings
            // are copied unchanged into "password" and "password_iv", and only when both are
            // present.
            String encryptedPassword = context.getSharedPreferences("credentials", Context.MODE_PRIVATE).getString("PASSWORD", null);
            if (encryptedPassword != null) {
                String passwordIv = context.getSharedPreferences("credentials", Context.MODE_PRIVATE).getString("PASSWORD".concat("_IV"), null);
                if (passwordIv != null) {
                    preferences.putEncryptedValue("password", encryptedPassword);
                    preferences.putEncryptedValue("password".concat("_iv"), passwordIv);
                    logger.info("Migrated password");
                }
            }
            // The legacy keys are removed whether or not anything was migrated, but only if no
            // step above threw. A username that could not be decrypted is dropped with them.
            SharedPreferences.Editor editor = context.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit();
            editor.remove("USERNAME");
            editor.remove("USERNAME".concat("_IV"));
            editor.remove("PASSWORD");
            editor.remove("PASSWORD".concat("_IV"));
            editor.apply();
        }
        // The answer is read from credentialStore, not from the authContext preferences written by
        // the migration above.
        SecurePreferences credentialStore = authBridgeAdapter.credentialStore;
        String storedUsername = credentialStore.getUsername();
        CredentialEntry passwordEntry = credentialStore.getEntry("password");
        if (!StringsKt.isBlank(storedUsername) && passwordEntry.isPresent()) {
            available = true;
        }
        AppLog.logger.debug("areBiometricCredentialsAvailable()=%s", available);
        return available;
    }
    @JavascriptInterface
    public final void getCredentialsViaBiometricAuth(double callbackId) {
        AppLog.logger.debug("getCredentialsViaBiometricAuth(%s)", callbackId);
        // The coroutine gets the callbackId and the WebView, so it settles the page callback
        // itself; this method returns at once and TaskFailureHandler is attached to the job's
        // completion.
        GetCredentialsCoroutine block = new GetCredentialsCoroutine(authBridgeAdapter, mainActivity, callbackId, webView, null);
        AuthScope scope = authBridgeAdapter.scope;
        TaskLauncher.launch(scope, block).invokeOnCompletion(new TaskFailureHandler(3));
    }
    @JavascriptInterface
    public final void storeCredentialsViaBiometricAuth(double callbackId, String username, String password) {
        AppLog.logger.debug("storeCredentialsViaBiometricAuth(%s)", callbackId);
        // Username and password are handed to the coroutine as the plain strings received from the
        // page; the biometric prompt and storage happen inside it.
        StoreCredentialsCoroutine block = new StoreCredentialsCoroutine(authBridgeAdapter, username, password, mainActivity, callbackId, webView, null);
        AuthScope scope = authBridgeAdapter.scope;
        TaskLauncher.launch(scope, block).invokeOnCompletion(new TaskFailureHandler(2));
    }
    @JavascriptInterface
    public final void clearBiometricCredentials() {
        AppLog.logger.debug("clearBiometricCredentials()");
        SecurePreferences preferences = authBridgeAdapter.authContext.preferences;
        // Keys are overwritten with empty strings rather than removed; the checks in this class
        // use isBlank, so an empty username counts as no stored credentials.
        preferences.putString("username", "");
        preferences.putEncryptedValue("password", "");
        preferences.putEncryptedValue("password".concat("_iv"), "");
    }
    @JavascriptInterface
    public final boolean deviceSupportsBiometricAuth() {
        boolean supported;
        // Only BIOMETRIC_SUCCESS counts as supported. Any other status reports false.
        if (authBridgeAdapter.authContext.biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            supported = true;
        } else {
            supported = false;
        }
        AppLog.logger.debug("deviceSupportsBiometricAuth()=%s", supported);
        return supported;
    }
    @JavascriptInterface
    public final String getBiometricUsername() {
        AppLog.logger.debug("getBiometricUsername()");
        String username = authBridgeAdapter.credentialStore.getUsername();
        // A blank or whitespace-only username reaches the page as null; any other value is
        // returned untrimmed.
        return StringsKt.isBlank(username) ? null : username;
    }

    //// IapBridge adapter methods
    @JavascriptInterface
    public final void performOneTimePurchaseTransfer(double callbackId, String plan, String accountUuid) {
        Logger logger = AppLog.logger;
        logger.debug("performOneTimePurchaseTransfer(%s, %s, %s)", callbackId, plan, accountUuid);
        // The page callback is resolved before any purchase work starts, so it settles whatever
        // the outcome; later purchase results reach the page through the WebView passed on below.
        CallbackFactory.create(callbackId, webView, iapBridgeAdapter.callbackScope).resolve();
        // When x1_2.m returns true for purchaseState, a PurchaseCoroutine is launched instead and
        // the method returns without starting a purchase; the log marks this as a repeat purchase
        // attempt.
        if (x1_2.m(iapBridgeAdapter.purchaseState)) {
            PurchaseCoroutine block = new PurchaseCoroutine(iapBridgeAdapter, webView, null, 1);
            PurchaseScope scope = iapBridgeAdapter.purchaseScope;
            TaskLauncher.launch(scope, block);
            logger.info("Attempted one-time purchase IAP when already purchased.");
            return;
        }
        Object outcome;
        // Any Throwable from starting the purchase is wrapped as a Result failure and only logged;
        // it is not reported to the page and not thrown back into the WebView. For example, an
        // IllegalStateException from startPurchase is returned by exceptionOrNull and written to
        // the error log.
        try {
            iapBridgeAdapter.startPurchase(PurchaseType.ONE_TIME_PURCHASE, plan, accountUuid, webView);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = ResultFactory.createFailure(e);
        }
        Throwable error = Result.exceptionOrNull(outcome);
        if (error != null) {
            AppLog.logger.error(error, "Exception in one-time purchase IAP process");
        }
    }
    @JavascriptInterface
    public final void performSubscriptionTransfer(double callbackId, String plan, String accountUuid) {
        Logger logger = AppLog.logger;
        logger.debug("performSubscriptionTransfer(%s, %s, %s)", callbackId, plan, accountUuid);
        // Same flow as the one-time purchase: resolve first, then either the x1_2.m branch or a
        // purchase start, differing only in PurchaseType.SUBSCRIPTION and the coroutine argument
        // 2.
        CallbackFactory.create(callbackId, webView, iapBridgeAdapter.callbackScope).resolve();
        if (x1_2.m(iapBridgeAdapter.purchaseState)) {
            PurchaseCoroutine block = new PurchaseCoroutine(iapBridgeAdapter, webView, null, 2);
            PurchaseScope scope = iapBridgeAdapter.purchaseScope;
            TaskLauncher.launch(scope, block);
            logger.info("Attempted IAP subscription when already purchased.");
            return;
        }
        Object outcome;
        // As with the one-time purchase, a failure to start is logged and never reaches the page.
        try {
            iapBridgeAdapter.startPurchase(PurchaseType.SUBSCRIPTION, plan, accountUuid, webView);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = ResultFactory.createFailure(e);
        }
        Throwable error = Result.exceptionOrNull(outcome);
        if (error != null) {
            AppLog.logger.error(error, "Exception in subscription IAP process");
        }
    }

    //// NotificationBridge adapter methods
    @JavascriptInterface
    public final void getNotificationDeviceToken(double callbackId) {
        ActivityResultLauncher permissionLauncher = mainActivity.permissionLauncher;
        Logger logger = AppLog.logger;
        logger.debug("getNotificationDeviceToken(%s)", callbackId);
        NotificationHelper notificationHelper = notificationBridgeAdapter.notificationHelper;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 33 and later the runtime POST_NOTIFICATIONS permission is checked; below that no
        // runtime permission exists, so the system setting for notifications is checked instead,
        // and in that case nothing is requested in the block below.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU ? PermissionCompat.checkSelfPermission(notificationHelper.context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED : !notificationHelper.notificationSettings.manager.areNotificationsEnabled()) {
            Object outcome;
            try {
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    logger.debug("Requesting notification permission");
                    // The launcher is asynchronous: the token fetch below goes on without waiting
                    // for the user's answer.
                    permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                }
                outcome = Unit.INSTANCE;
            } catch (Throwable e) {
                outcome = ResultFactory.createFailure(e);
            }
            Throwable error = Result.exceptionOrNull(outcome);
            if (error != null) {
                AppLog.logger.error(error, "Exception requesting notification permission");
            }
        }
        JsCallback callback = CallbackFactory.create(callbackId, webView, notificationBridgeAdapter.callbackScope);
        try {
            FirebaseMessaging messaging;
            // getInstance is called while holding the FirebaseMessaging class lock.
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseAppProvider.getDefaultApp());
            }
            // The token is fetched by running TokenFetchRunnable on the messaging.f executor; it
            // completes tokenSource, whose task carries the listeners added below.
            TaskCompletionSource tokenSource = new TaskCompletionSource();
            TokenFetchRunnable fetchToken = new TokenFetchRunnable(0, messaging, tokenSource);
            messaging.f.execute(fetchToken);
            Task tokenTask = tokenSource.task;
            // Both listeners run on the main thread: success reaches the callback through
            // TokenHandler, and failure goes to a CallbackAdapter that holds the same callback.
            TokenHandler tokenHandler = new TokenHandler(1, callback);
            CallbackAdapter successListener = new CallbackAdapter(22, tokenHandler);
            MainThreadExecutor mainExecutor = TaskExecutors.MAIN_THREAD;
            tokenTask.addOnSuccessListener(mainExecutor, successListener);
            tokenTask.addOnFailureListener(mainExecutor, new CallbackAdapter(23, callback));
        } catch (Exception e) {
            callback.reject(e.getMessage());
        }
    }
    @JavascriptInterface
    public final void scheduleNotification(double callbackId, String rawNotification) throws JSONException {
        Logger logger = AppLog.logger;
        logger.debug("scheduleNotification(%s, %s)", callbackId, rawNotification);
        // Malformed JSON makes this constructor throw JSONException, which leaves the method
        // before any callback is created for this id.
        JSONObject notificationJson = new JSONObject(rawNotification);
        LocalNotificationScheduler scheduler = notificationBridgeAdapter.scheduler;
        logger.debug("LocalNotificationScheduler.create(%s)", notificationJson);
        // The parser returns either Success holding a NotificationPayload or Failure holding a
        // message; any other result type throws NoWhenBranchMatchedException.
        D1 parseResult = scheduler.parser.parse(notificationJson);
        D1 scheduleResult;
        if (parseResult instanceof Success) {
            NotificationPayload payload = (NotificationPayload) ((Success) parseResult).value;
            WorkScheduler workScheduler = scheduler.workScheduler;
            WorkRequestBuilder requestBuilder = new OneTimeWorkRequestBuilder(0, ScheduledNotificationWorker.class);
            Duration delay = payload.delay;
            ((WorkSpec) requestBuilder.workSpec).initialDelay = delay.toMillis();
            // Rejects a delay for which now plus delay would exceed Long.MAX_VALUE; this
            // IllegalArgumentException also leaves the method uncaught and without a callback. A
            // one-hour delay is 3600000 ms and passes easily.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= ((WorkSpec) requestBuilder.workSpec).initialDelay) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            }
            // The five fields go into the worker's input Data so that ScheduledNotificationWorker
            // can rebuild the notification; the type is stored by its enum name.
            Pair[] entries = new Pair[5];
            int notificationId = payload.id;
            entries[0] = new Pair("id", notificationId);
            String typeName = payload.type.name();
            entries[1] = new Pair("type", typeName);
            entries[2] = new Pair("title", payload.title);
            entries[3] = new Pair("body", payload.body);
            entries[4] = new Pair("path", payload.path);
            DataBuilder dataBuilder = new DataBuilder(0);
            for (int i = 0; i < 5; i++) {
                Pair entry = entries[i];
                String key = (String) entry.first;
                // This builder takes the value first and the key second.
                dataBuilder.put(entry.second, key);
            }
            Data inputData = dataBuilder.build();
            ((WorkSpec) requestBuilder.workSpec).input = inputData;
            ((LinkedHashSet) requestBuilder.tags).add("ScheduledNotificationRequest");
            OneTimeWorkRequest request = (OneTimeWorkRequest) requestBuilder.build();
            AppLog.logger.debug("ScheduledNotificationWorker queued to start in %s", delay);
            // The unique work name depends only on the id, for example id 42 gives
            // "ScheduledNotificationRequest_42". With REPLACE, scheduling the same id again
            // replaces any pending request, and cancelNotification builds the same name.
            String uniqueWorkName = "ScheduledNotificationRequest_" + notificationId;
            List requests = Collections.singletonList(request);
            WorkManagerImpl workManagerImpl = (WorkManagerImpl) workScheduler.workManager;
            new EnqueueRunnable(workManagerImpl, uniqueWorkName, ExistingWorkPolicy.REPLACE, requests).enqueue();
            // Success here means the request was enqueued, not that the notification was shown.
            scheduleResult = new Success(Unit.INSTANCE);
        } else {
            if (!(parseResult instanceof Failure)) {
                throw new NoWhenBranchMatchedException();
            }
            Failure failure = (Failure) parseResult;
            scheduleResult = new Failure(failure.message);
        }
        // The callback is built only after scheduling, so a parser failure rejects with the
        // parser's message and a success resolves with no value.
        JsCallback callback = CallbackFactory.create(callbackId, webView, notificationBridgeAdapter.callbackScope);
        if (scheduleResult instanceof Success) {
            callback.resolve();
            return;
        }
        if (!(scheduleResult instanceof Failure)) {
            throw new NoWhenBranchMatchedException();
        }
        callback.reject(((Failure) scheduleResult).message);
    }
    @JavascriptInterface
    public final void cancelNotification(double callbackId, int notificationId) {
        Logger logger = AppLog.logger;
        logger.debug("cancelNotification(%s, %s)", callbackId, notificationId);
        LocalNotificationScheduler scheduler = notificationBridgeAdapter.scheduler;
        logger.debug("LocalNotificationScheduler.cancel(%s)", notificationId);
        WorkScheduler workScheduler = scheduler.workScheduler;
        // Built the same way as in scheduleNotification, so a cancel reaches the request that was
        // scheduled with the same id.
        String workName = "ScheduledNotificationRequest_" + notificationId;
        WorkManagerImpl workManagerImpl = (WorkManagerImpl) workScheduler.workManager;
        Tracer tracer = workManagerImpl.configuration.tracer;
        String label = "CancelWorkByName_".concat(workName);
        SerialTaskExecutor serialExecutor = (SerialTaskExecutor) workManagerImpl.taskExecutor.serialTaskExecutor;
        // The cancel runs later on WorkManager's serial executor; the callback is resolved right
        // away without waiting for it, even when no work exists under that name.
        WorkRunner.launchOperation(tracer, label, serialExecutor, new CancelWorkRunnable(workManagerImpl, workName));
        CallbackFactory.create(callbackId, webView, notificationBridgeAdapter.callbackScope).resolve();
    }

    //// TelemetryBridge adapter methods
    @JavascriptInterface
    public final void getClientInfo(double callbackId) {
        Logger logger = AppLog.logger;
        logger.debug("getClientInfo(%s)", callbackId);
        JsCallback callback = CallbackFactory.create(callbackId, webView, telemetryBridgeAdapter.callbackScope);
        DeviceInfoProvider deviceInfoProvider = telemetryBridgeAdapter.deviceInfoProvider;
        // clientName is read from a lazily computed value on the provider.
        String clientName = (String) deviceInfoProvider.clientName.getValue();
        // Reports the API level number, for example "Android 34", not the release name.
        String osVersion = "Android " + Build.VERSION.SDK_INT;
        // Build.MODEL fills two fields of ClientInfo.
        String model = Build.MODEL;
        SecurePreferences preferences = deviceInfoProvider.preferences;
        // Falls back to an empty string when no installation UUID is stored.
        String installationUuid = preferences.getString("installationUUID", "");
        String clientInfo = new ClientInfo(clientName, "Android", osVersion, "2.2.0", model, model, installationUuid).asJson();
        logger.debug("Generated client info: %s", clientInfo);
        // The JSON is wrapped in single quotes so that it reaches the script as a string literal
        // instead of an object.
        callback.resolveWithValue("'" + clientInfo + "'", true);
    }

    //// UiBridge adapter methods
    @JavascriptInterface
    public final void openSecretMenu(double callbackId, String password) throws NoSuchAlgorithmException {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        AppLog.logger.debug("openDeveloperMenu(%s)", callbackId);
        SecretMenuState menuState = uiBridgeAdapter.secretMenuState;
        // The menu opens only when the SHA-256 hex digest of the password matches the stored digest
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The password is hashed as UTF-8 bytes.
        byte[] passwordBytes = password.getBytes(Charsets.UTF_8);
        byte[] hash = digest.digest(passwordBytes);
        int length = hash.length;
        boolean opened = false;
        String hex = "";
        // Each byte becomes two lowercase hex digits, and negative bytes are formatted unsigned,
        // so -1 becomes "ff"; the 32 bytes of a SHA-256 digest give 64 characters.
        for (int i = 0; i < length; i++) {
            hex = hex + String.format("%02x", hash[i]);
        }
        // The comparison is exact and case-sensitive, which matches only because the digits above
        // are lowercase.
        if (hex.equals("533caac3a5a0e3fcc00c0022e4571c5d080c2800004e3b6fadf6e0653402bf7c")) {
            new DeveloperMenuDialog(menuState).show(fragmentManager, "DEVELOPER_MENU");
            opened = true;
        }
        // The callback is created after the check: it resolves when the dialog was shown and
        // otherwise rejects with a fixed message.
        JsCallback callback = CallbackFactory.create(callbackId, webView, uiBridgeAdapter.uiScope);
        if (opened) {
            callback.resolve();
            return;
        }
        callback.reject("Wrong developer menu password");
    }
    @JavascriptInterface
    public final void setWrapperColors(double callbackId, String topColor, String bottomColor) {
    }
    @JavascriptInterface
    public final void tryWebViewRefresh() {
        // The same ProgressBar goes to both the refresh coroutine and the failure handler, so both
        // work on one view.
        ProgressBar progressBar = mainActivity.findViewById(2131296462);
        RefreshCoroutine block = new RefreshCoroutine(webView, progressBar, uiBridgeAdapter, null, 2);
        UiScope scope = uiBridgeAdapter.uiScope;
        // RefreshFailureHandler is attached to the job's completion and gets the WebView and
        // progress bar.
        TaskLauncher.launch(scope, block).invokeOnCompletion(new RefreshFailureHandler(3, webView, progressBar));
    }
    @JavascriptInterface
    public final void onAppReady() {
    }
}
