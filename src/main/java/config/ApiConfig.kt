/*
 * Holds the server base URL in one process-wide instance; use sets it, and current throws if use
 * was never called.
 */
package config

class ApiConfig(val apiUrl: String) {
    companion object {
        private lateinit var config: ApiConfig

        /**
         * The app gives its settings once at start.
         */
        fun use(config: ApiConfig) {
            this.config = config
        }

        fun current(): ApiConfig = config
    }
}
