package com.elvelin.inventory.renderer.utils.intent.resolvers.model

/**
 * URI schemes used when handling intent links.
 */
enum class Schemes(val value: String) {
    HTTP("http"),
    HTTPS("https"),
    JAVASCRIPT("javascript"),
    TEL("tel"),
    SMS("sms"),
    DEEPLINK("deeplink+"),
    AMAZON("amzn"),
    HUAWEI("appmarket"),
    GOOGLE_PLAY("market");

    /**
     *  if scheme's value is equal the given value.
     *  @param inputValue to compare
     */
    fun isEqualTo(inputValue: String?): Boolean = this.value.equals(inputValue, ignoreCase = true)

    /**
     * if scheme value is the starting string for the given url.
     * @param inputValue to compare
     */
    fun isStartOf(inputValue: String?): Boolean = inputValue?.startsWith(this.value + ":") == true

    companion object {
        // Lazily built lookup from scheme value to entry
        private val schemeMap by lazy {
            entries.associateBy { it.value }
        }

        /**
         * Returns the scheme whose value matches [value], or null.
         */
        @JvmStatic
        fun getSchemeForValue(value: String?): Schemes? {
            return value?.let { schemeMap[it] }
        }

        /**
         * Check if the URL starts with an app market scheme (e.g., "market", "amzn", "appmarket")
         */
        @JvmStatic
        fun isAppMarketScheme(url: String): Boolean {
            return url.startsWith(GOOGLE_PLAY.value) ||
                    url.startsWith(AMAZON.value) ||
                    url.startsWith(HUAWEI.value)
        }
    }
}
