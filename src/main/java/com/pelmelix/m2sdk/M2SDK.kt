package com.pelmelix.m2sdk

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.pelmelix.m2sdk.database.SDKDatabase
import com.pelmelix.m2sdk.database.daos.BadSignalsDao
import com.pelmelix.m2sdk.database.daos.MNSIDao
import com.pelmelix.m2sdk.database.daos.WifiDao
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * Entry of the signal SDK: builds its own Koin container and, on API 31+ with the phone-state and
 * fine-location permissions, listens to the telephony callbacks of every active subscription.
 */
object M2SDK {
    internal var koin: Koin? = null

    fun start(context: Context) {
        val app = context.applicationContext
        val koin = koinApplication {
            modules(
                module(moduleDeclaration = KoinModuleInit),
                module { SpeedTestKoinModule.INSTANCE(this) },
                module {
                    single<Context> { app }
                    single { SDKDatabase(get()) }
                    single { MNSIDao(get()) }
                    single { WifiDao(get()) }
                    single { DataSourceDao(get()) }
                    single<BadSignalsDao> { BadSignalsDaoProvider.INSTANCE(this, it) as BadSignalsDao }
                    single { CellInfoSource() }
                    single<CellDataHandler>(definition = SignalCollectorFactory)
                    factory<CellDataRepository>(definition = DataHandlerFactory.instance)
                    factory<DataSourceAdapter>(definition = DataSourceDefinition)
                    factory<DataStoreDefault>(definition = DataStoreDefaultProvider.INSTANCE)
                    factory<LocationDataSource>(definition = LocationDataSourceProvider.INSTANCE)
                }
            )
        }.koin
        this.koin = koin
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !PermissionChecker.hasPermission(app)) return
        val handler = koin.get<CellDataHandler>()
        val telephonyManager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val subscriptions = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        subscriptions.activeSubscriptionInfoList?.forEach {
            telephonyManager.createForSubscriptionId(it.subscriptionId)
                .registerTelephonyCallback(app.mainExecutor, CellTelephonyListener(handler, it.subscriptionId, app))
        }
    }
}
