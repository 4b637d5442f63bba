package com.garlano.ituner.preference

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.Country
import java.util.Locale

object Preferences {

    private const val DEFAULT_COUNTRY_CODE = "default_country_code"

    /**
     * The code kept in the app preferences, else the device's country (as "US"); lowercase when
     * asked.
     */
    fun getDefaultCountryCode(lowercase: Boolean): String {
        val code = MyApplication.getInstance().preferences.getString(DEFAULT_COUNTRY_CODE, null)
            ?: Locale.getDefault().country
        return if (lowercase) code.lowercase(Locale.ROOT) else code
    }

    /** The station database's id of the default country, -1 if it has none. */
    fun getDefaultCountry(): Long {
        return Country.getByCountryCode(MyApplication.getInstance().daoSession, getDefaultCountryCode(false))?.id ?: -1
    }
}
