package internals

/**
 * The system property [propertyName], or null when it is unset or may not be read.
 */
internal fun systemProp(propertyName: String): String? =
    try {
        System.getProperty(propertyName)
    } catch (e: SecurityException) {
        null
    }
