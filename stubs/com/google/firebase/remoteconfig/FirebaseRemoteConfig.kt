// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served:
// answers from the defaults and the fetched values that its caller sets, remote first.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue(private val value: String, val source: Int) {
    fun asString() = value

    /** As the SDK reads booleans; any other text throws. */
    fun asBoolean(): Boolean = when (value.lowercase()) {
        "1", "true", "t", "yes", "y", "on" -> true
        "0", "false", "f", "no", "n", "off", "" -> false
        else -> throw IllegalArgumentException("[Value: $value] cannot be interpreted as a boolean.")
    }
}

class FirebaseRemoteConfig private constructor() {

    @Volatile private var defaults = mapOf<String, String>()
    @Volatile private var fetched = mapOf<String, String>()

    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults = defaults.mapValues { it.value.toString() }
    }

    /** Replaces the fetched-and-activated values. */
    fun setFetchedValues(values: Map<String, String>) {
        fetched = values
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        fetched[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
            ?: defaults[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
            ?: FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
