package com.garlano.ituner;

import android.app.Application;
import android.content.SharedPreferences;

import com.garlano.coreprovider.analytics.FirebaseAnalyticsService;
import com.garlano.coreprovider.billing.BillingModule;
import com.garlano.ituner.ad.stats.CountInterstitialsAdsRatio;
import com.garlano.ituner.analytics2.AnalyticsManager2;
import com.garlano.ituner.analytics2.AnalyticsManager2Impl;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.AppUsageTrackerModule;
import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.List;

/**
 * Creates the parts that the screens, the media service and the repositories read from the
 * application; Kotlin reads the instance both as {@code instance} and as {@code getInstance()}.
 */
public abstract class MyApplication extends Application {

    public static MyApplication instance;

    private DaoSession daoSession;
    private AnalyticsManager2 analyticsManager;
    private BillingModule billingModule;
    private AppUsageTrackerModule appUsageTrackerModule;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The store's public key that purchases are verified with. A blank key leaves billing
     * unconnected, so the app stays free.
     */
    protected abstract String getBillingPublicKey();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        daoSession = new DaoSession(this);
        analyticsManager = new AnalyticsManager2Impl(List.of(new FirebaseAnalyticsService(this)));
        appUsageTrackerModule = new AppUsageTrackerModule(getPreferences());
        appUsageTrackerModule.registerSession();
        CountInterstitialsAdsRatio.INSTANCE.onApplicationCreated(getPreferences(), analyticsManager);
        connectBilling(BillingModule.getComponent(this, List.of("pro_upgrade"), getBillingPublicKey()));
    }

    /**
     * Connects the billing module; the app is paid only once the module reports an unlocking
     * purchase.
     */
    public void connectBilling(BillingModule module) {
        billingModule = module;
        module.addPurchaseListener((appSkuPrice, alreadyOwned) -> AppSettingsManager.setFree(false));
        module.connect(appWasPurchased -> AppSettingsManager.setFree(!appWasPurchased));
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public AnalyticsManager2 getAnalyticsManager() {
        return analyticsManager;
    }

    public BillingModule getBillingModule() {
        return billingModule;
    }

    public AppUsageTrackerModule getAppUsageTrackerModule() {
        return appUsageTrackerModule;
    }
}
