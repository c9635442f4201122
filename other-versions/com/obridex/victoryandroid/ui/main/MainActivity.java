/*
 * Hosts the app's WebView screen and wires it to injected collaborators. The constructor registers
 * a saved-state provider, context listeners, a lazy view model and a permission launcher. onCreate
 * then sets up the retained component, edge-to-edge bars, the WebView with its JavaScript bridge
 * and clients, a preference migration, back and touch handling, a message observer and startup
 * tasks. webViewReady is set only after the WebView is configured, and it gates onNewIntent and
 * onResume, which reload the URL for new intents and refresh the environment label. showSnackbar
 * places a message bar on the nearest suitable parent and queues it alongside other bars.
 */
package com.obridex.victoryandroid.ui.main;

import accessibility.AccessibilityTimeouts;

import activitysupport.BarStyle;
import activitysupport.BarsImpl;
import activitysupport.BarsImpl29;
import activitysupport.BarsImpl30;
import activitysupport.BaseActivity;
import activitysupport.EdgeToEdgeDefaults;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.e0_2;

import appcompat.CompatActivity;
import appcompat.ContextListener;
import appcompat.DelegateStateProvider;

import billing.GoogleBillingPurchaseInfoRetriever;

import collections.SafeMap;

import com.obridex.victoryandroid.R;
import com.obridex.victoryandroid.bridge.VictoryNativeBridge;
import com.google.android.gms.internal.measurement.X1_2;
import com.google.android.material.snackbar.SnackbarContentLayout;

import common.ActivityObserver;
import common.LazyViewModel;
import common.SnackbarQueue;

import components.ActivityComponentHolder;
import components.RetainedComponentModel;

import device.DeviceInfoProvider;

import di.ActivityComponentImpl;
import di.AppComponentImpl;
import di.ComponentBuilder;
import di.Environment;
import di.FactoryEntryPointImpl;
import di.VictoryNativeBridgeFactory;
import di.VictoryWebViewClientFactory;

import dialogs.NoWebViewDialog;

import extras.ModelExtras;

import fragments.BackPressHandler;
import fragments.ResultContract;

import holders.TripleHolder;

import immutable.CompactImmutableMap;

import injection.ComponentOwner;

import java.util.Arrays;
import java.util.Objects;

import keys.ViewModelKeys;

import logging.Logger;

import notifications.NotificationHelper;

import nowebview.NoWebViewController;

import permissions.NotificationPermissionCheckWorkerStarter;

import prefs.SharedPreferenceRepository;

import reflect.ClassRef;
import reflect.ClassRefs;

import results.ResultLauncher;

import snackbar.BarCallback;
import snackbar.BarRecord;
import snackbar.MessageBar;

import touch.WebViewTouchListener;

import urls.WebViewUrlBuilder;

import viewmodel.FactoryEntryPoint;
import viewmodel.HolderFactory;
import viewmodel.InjectingViewModelFactory;

import web.ActivityProducer;
import web.VictoryWebChromeClient;
import web.VictoryWebViewClient;

import webhelpers.WebViewHelper;

public final class MainActivity extends CompatActivity implements ComponentOwner {
    /**
     * Created at most once by getComponentManager. It is volatile so the unlocked first read in
     * the double-checked pattern sees a fully built holder.
     */
    public volatile ActivityComponentHolder component;
    /**
     * Guards the one-time creation of component.
     */
    public final Object lock = new Object();
    public boolean injected = false;

    /**
     * The component builder taken from the retained model. setUpComponent fills its extras and
     * onDestroy clears them.
     */
    public ComponentBuilder viewModel;
    /**
     * Resolved the first time onCreate reads it, then kept in its cached field.
     */
    public final LazyViewModel viewModelLazy;
    /**
     * The result callback ignores the outcome.
     */
    public final ResultLauncher permissionLauncher;

    public NoWebViewController noWebViewController;
    public DeviceInfoProvider deviceInfoProvider;
    public VictoryNativeBridge victoryNativeBridge;
    public VictoryWebViewClient victoryWebViewClient;
    public VictoryWebChromeClient victoryWebChromeClient;
    public VictoryWebViewClientFactory victoryWebViewClientFactory;
    public WebViewUrlBuilder webViewUrlBuilder;
    public NotificationHelper notificationHelper;
    public NotificationPermissionCheckWorkerStarter notificationPermissionCheckWorkerStarter;
    public GoogleBillingPurchaseInfoRetriever googleBillingPurchaseInfoRetriever;
    public VictoryNativeBridgeFactory victoryNativeBridgeFactory;
    public SharedPreferenceRepository sharedPreferenceRepository;

    public WebView webView;
    public WebViewHelper webViewHelper;
    /**
     * True only after onCreate has fully configured the WebView. It stays false when no WebView
     * provider is installed.
     */
    public boolean webViewReady;

    public MainActivity() {
        ((SafeMap) savedStateRegistry.components).putIfAbsent("androidx:appcompat", new DelegateStateProvider(this));
        addOnContextAvailableListener(new ContextListener(this, 0));
        addOnContextAvailableListener(new ContextListener(this, 1));
        // The view model class is only recorded here; the store, factory and extras producers are
        // read when onCreate resolves the model.
        viewModelLazy = new LazyViewModel(ClassRefs.of(u1.b_2.class), new ActivityProducer(this, 1), new ActivityProducer(this, 0), new ActivityProducer(this, 2));
        permissionLauncher = registerForActivityResult(new ResultContract(2), result -> {});
    }

    public final void setUpComponent(Bundle savedInstanceState) {
        // The superclass onCreate runs here, so onCreate must call this method before touching the
        // window or views.
        super.onCreate(savedInstanceState);

        if (getApplication() instanceof ComponentOwner) {
            final ActivityComponentHolder activityComponentManager = (ActivityComponentHolder) getComponentManager().linked;
            final BaseActivity activity = activityComponentManager.activity;
            final HolderFactory delegateFactory = new HolderFactory(1, (BaseActivity) activityComponentManager.linked);
            // The retained component model lives in the activity's view model store, so the same
            // ComponentBuilder outlives configuration changes.
            final ViewModelStore viewModelStore = activity.getViewModelStore();
            final ModelExtras creationExtras = activity.getDefaultViewModelCreationExtras();
            final TripleHolder viewModelProvider = new TripleHolder(viewModelStore, delegateFactory, creationExtras);
            final ClassRef modelClass = ClassRefs.of(RetainedComponentModel.class);
            final String className = modelClass.qualifiedName();
            // qualifiedName is null for local and anonymous classes, which cannot key a view
            // model.
            if (className == null) {
                throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
            }
            // The key is the default-key prefix plus the class name, so repeated calls return the
            // same stored model.
            final ComponentBuilder viewModel = ((RetainedComponentModel) viewModelProvider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(className))).component;
            this.viewModel = viewModel;
            final ModelExtras defaultCreationExtras = (ModelExtras) viewModel.extras;
            // Extras are filled only when absent. After onDestroy cleared them, the next creation
            // supplies fresh ones while reusing the builder.
            if (defaultCreationExtras == null) {
                viewModel.extras = getDefaultViewModelCreationExtras();
            }
        }
    }

    /**
     * Builds a message bar showing message and hands it to the shared SnackbarQueue, or refreshes
     * it if it is already showing.
     */
    public final void showSnackbar(String message) {
        View view = findViewById(android.R.id.content);
        int[] attributes = MessageBar.ATTRIBUTES;
        // Walk up to the nearest CoordinatorLayout or content frame to host the bar.
        ViewGroup parent = null;
        // A CoordinatorLayout ends the walk at once, and so does the content FrameLayout. Any
        // other FrameLayout is remembered and overwritten by higher ones, so reaching the root
        // leaves the topmost one seen. With none found, the method throws.
        do {
            if (view instanceof CoordinatorLayout) {
                parent = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parent = (ViewGroup) view;
                    break;
                }
                parent = (ViewGroup) view;
            }
            if (view != null) {
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof View) {
                    view = (View) viewParent;
                } else {
                    view = null;
                }
            }
        } while (view != null);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        TypedArray array = context.obtainStyledAttributes(attributes);
        int resourceId = array.getResourceId(0, -1);
        int resourceId1 = array.getResourceId(1, -1);
        // The array is released right after both ids are read.
        array.recycle();
        // One layout is used only when both attributes resolve; a -1 from either selects the
        // other.
        SnackbarContentLayout layout = (SnackbarContentLayout) inflater.inflate(resourceId != -1 && resourceId1 != -1
                ? 2131492952 : 2131492897, parent, false);
        MessageBar bar = new MessageBar(context, parent, layout, layout);
        ((SnackbarContentLayout) bar.view.getChildAt(0)).getMessageView().setText(message);
        SnackbarQueue queue = SnackbarQueue.getInstance();
        int duration;
        // From Android Q on, the duration comes from the accessibility manager's recommended
        // timeout; earlier versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            duration = AccessibilityTimeouts.recommended(bar.accessibilityManager);
        } else {
            duration = 0;
        }
        BarCallback callback = bar.managerCallback;
        synchronized (queue.lock) {
            // When this bar is not the current one, it becomes the next record. If it already is
            // the next record, only its duration is updated in place.
            if (!queue.isCurrentLocked(callback)) {
                BarRecord next = (BarRecord) queue.nextRecord;
                if (next != null && next.callback.get() == callback) {
                    next.duration = duration;
                } else {
                    queue.nextRecord = new BarRecord(duration, callback);
                }
                BarRecord current = (BarRecord) queue.currentRecord;
                // If cancelling the current bar succeeds, the method returns and the next record
                // waits. Otherwise current is cleared and the next bar is shown at once.
                if (current != null && queue.cancelLocked(current, 4)) {
                    return;
                }
                queue.currentRecord = null;
                queue.showNextLocked();
                return;
            }
            // Reached when this bar is already current: its duration is updated, and its pending
            // timeout message is removed and scheduled again.
            BarRecord current = (BarRecord) queue.currentRecord;
            current.duration = duration;
            ((Handler) queue.handler).removeCallbacksAndMessages(current);
            queue.scheduleTimeoutLocked(current);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setUpComponent(savedInstanceState);

        // Apply edge-to-edge.
        var lightBarStyle = new BarStyle();
        var darkBarStyle = new BarStyle();
        int defaultScrim = EdgeToEdgeDefaults.defaultScrim;
        View decorView = getWindow().getDecorView();
        int sdkInt = Build.VERSION.SDK_INT;
        BarsImpl barsImpl;
        // Picks the bar implementation by API level: one for 30 and up, one for 29, and the base
        // one below that.
        if (sdkInt >= Build.VERSION_CODES.R) {
            barsImpl = new BarsImpl30();
        } else if (sdkInt >= Build.VERSION_CODES.Q) {
            barsImpl = new BarsImpl29();
        } else {
            barsImpl = new BarsImpl();
        }
        barsImpl.setUp(lightBarStyle, darkBarStyle, getWindow(), decorView, false, false);
        barsImpl.adjustLayoutInDisplayCutoutMode(getWindow());

        setTheme(R.style.Theme_Material3_DayNight_NoActionBar);

        // Without a WebView provider the activity stops here. The layout is never set and
        // webViewReady stays false, so onNewIntent loads nothing and onResume skips the label.
        if (WebView.getCurrentWebViewPackage() == null) {
            new NoWebViewDialog(noWebViewController).show(getSupportFragmentManager(), "NO_WEBVIEW_DIALOG");
            return;
        }

        // The layout is set and the WebView looked up only when a WebView provider exists.
        setContentView(R.layout.main_activity);
        webView = findViewById(R.id.web_view);
        ActivityComponentImpl bridgeComponent = victoryNativeBridgeFactory.activityComponent;
        AppComponentImpl appComponent = bridgeComponent.appComponent;
        // The bridge gets the WebView, this activity and six dependencies, each taken from its own
        // app component provider.
        victoryNativeBridge = new VictoryNativeBridge(webView, this,
                appComponent.firstBridgeDependencyProvider.get(),
                appComponent.secondBridgeDependencyProvider.get(),
                appComponent.thirdBridgeDependencyProvider.get(),
                appComponent.fourthBridgeDependencyProvider.get(),
                appComponent.fifthBridgeDependencyProvider.get(),
                appComponent.sixthBridgeDependencyProvider.get());
        ActivityComponentImpl clientComponent = victoryWebViewClientFactory.activityComponent;
        victoryWebViewClient = new VictoryWebViewClient(this,
                clientComponent.appComponent.webViewClientDependencyProvider.get(),
                clientComponent.appComponent.webViewUrlBuilderProvider.get());
        // JavaScript must be enabled for loaded pages to reach the bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Transparent, letting the window background show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Pages in the WebView call the bridge through this JavaScript name.
        webView.addJavascriptInterface(victoryNativeBridge, "VictoryAndroidNativeBridge");

        webView.setWebChromeClient(victoryWebChromeClient);

        webView.setWebViewClient(victoryWebViewClient);
        // Set before the label update and the first load, so later onNewIntent and onResume calls
        // know the layout and WebView exist.
        webViewReady = true;

        updateEnvironmentLabel();
        // The launching intent, which may carry OPEN_PATH and a path from a notification, decides
        // the first URL.
        loadWebViewUrl(getIntent());

        try {
            // Copies the first-login flag from the separate MainActivity preferences file into the
            // repository. The copy happens only when the repository holds false and the old file
            // holds true, so it runs at most once. Any failure is logged and onCreate continues.
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "MainActivity",
                    Context.MODE_PRIVATE
            );
            if (!sharedPreferenceRepository.getBoolean("recorded_first_login") && sharedPreferences.getBoolean(
                    "recorded_first_login",
                    false
            )) {
                Logger.tree.info("Migrated first login preference value");
                sharedPreferenceRepository.putBoolean("recorded_first_login", true);
            }
        } catch (Throwable e) {
            Logger.tree.error(e, "Couldn't migrate first login preference value");
        }

        var callback = new BackPressHandler(this);
        // Registering with this activity as lifecycle owner ties the callback's lifetime to the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, callback);

        webView.setOnTouchListener(new WebViewTouchListener(1, this));

        LazyViewModel viewModelLazy = this.viewModelLazy;
        ViewModel model = (ViewModel) viewModelLazy.cached;
        // Performs the resolution LazyViewModel defers: store, factory and extras from the
        // activity, keyed by the default prefix plus the class name. The result is cached so later
        // reads skip the lookup.
        if (model == null) {
            ViewModelStore store = ((ActivityProducer) viewModelLazy.storeProducer).activity.getViewModelStore();
            e0_2 factory = ((ActivityProducer) viewModelLazy.factoryProducer).activity.getDefaultViewModelProviderFactory();
            ModelExtras extras = ((ActivityProducer) viewModelLazy.extrasProducer).activity.getDefaultViewModelCreationExtras();
            TripleHolder viewModelProvider = new TripleHolder(store, factory, extras);
            ClassRef modelClass = (ClassRef) viewModelLazy.modelClass;
            String className = modelClass.qualifiedName();
            if (className == null) {
                throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
            }
            model = viewModelProvider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(className));
            viewModelLazy.cached = model;
        }
        u1.b_2 mainViewModel = (u1.b_2) model;

        ActivityObserver newDisplayedMessageObserver = new ActivityObserver(24, this);
        // Observing with this activity as owner limits message delivery to the activity's active
        // lifecycle.
        mainViewModel.displayedMessage.observe(this, newDisplayedMessageObserver);

        notificationPermissionCheckWorkerStarter.start();

        GoogleBillingPurchaseInfoRetriever purchaseInfoUpdateTask = googleBillingPurchaseInfoRetriever;
        // The retriever is passed both to the client factory and to startConnection on the client
        // it creates.
        purchaseInfoUpdateTask.clientFactory.create(purchaseInfoUpdateTask).startConnection(purchaseInfoUpdateTask);

        Logger.tree.debug("MainActivity onCreate()");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (viewModel != null) {
            // Clearing the extras on the retained builder makes setUpComponent supply fresh ones
            // when the activity is next created.
            viewModel.extras = null;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The following handles the case when a user is already in the app
        // and new intent is received.
        if (webViewReady) {
            loadWebViewUrl(intent);
        }
    }

    @Override
    public final void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 is logged; other codes go to the superclass alone.
        if (requestCode == 1001) {
            // Counts as granted if any entry is granted. An empty result array logs denied.
            var granted = Arrays.stream(grantResults).anyMatch(result -> result == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                Logger.tree.debug("Notification permission granted");
            } else {
                Logger.tree.debug("Notification permission denied");
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Refreshed on every resume, whether or not a WebView exists.
        notificationHelper.refresh();
        // Without the layout, findViewById inside updateEnvironmentLabel would find no label, so
        // the update is skipped.
        if (webViewReady) {
            updateEnvironmentLabel();
        }
        Logger.tree.debug("MainActivity onResume()");
    }

    // Lazily creates the activity's component manager.
    public final ActivityComponentHolder getComponentManager() {
        // Double-checked locking: the lock is taken only while component is still null, and the
        // second check stops two threads from each creating a holder.
        if (component == null) {
            synchronized (lock) {
                if (component == null) {
                    component = new ActivityComponentHolder(this);
                }
            }
        }
        return component;
    }

    @Override
    public final Object getComponent() {
        return getComponentManager().getComponent();
    }

    @Override
    public final e0_2 getDefaultViewModelProviderFactory() {
        // The superclass factory is wrapped in an injecting factory. requireNonNull throws if the
        // superclass returns null.
        e0_2 delegateFactory = super.getDefaultViewModelProviderFactory();
        FactoryEntryPointImpl entryPoint = (FactoryEntryPointImpl) X1_2.g(this, FactoryEntryPoint.class);
        // The key map holds a single entry, set to TRUE.
        CompactImmutableMap keyMap = CompactImmutableMap.create(1, new Object[]{"u1.b", Boolean.TRUE}, null);
        ViewModelKeys keys = new ViewModelKeys(keyMap);
        ComponentBuilder builder = new ComponentBuilder(0, entryPoint.appComponent, entryPoint.retainedComponent);
        return new InjectingViewModelFactory(keys, Objects.requireNonNull(delegateFactory), builder);
    }

    public final void loadWebViewUrl(Intent intent) {
        // The URL comes from webViewUrlBuilder based on the intent. The same method serves the
        // launching intent and any later ones.
        var url = webViewUrlBuilder.build(intent);
        Logger.tree.debug("MainActivity.loadWebViewUrl(%s)", url.url);

        webView.loadUrl(url.url);
    }

    public final void updateEnvironmentLabel() {
        // Needs the layout from setContentView, which is why callers check webViewReady first.
        var environmentNameTextView = (TextView) findViewById(R.id.environment_name);

        // The label shows for every environment except Production.
        var shouldShowWarning = sharedPreferenceRepository.getEnvironment() != Environment.Production;
        environmentNameTextView.setVisibility(shouldShowWarning ? View.VISIBLE : View.GONE);

        var environment = sharedPreferenceRepository.getEnvironment();
        // Dev and Staging get their own string; any other value, including Production while
        // hidden, sets empty text.
        var environmentText = switch (environment) {
            case Dev -> getString(R.string.environment_dev);
            case Staging -> getString(R.string.environment_staging);
            default -> "";
        };
        environmentNameTextView.setText(environmentText);
    }
}
