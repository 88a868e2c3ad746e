/*
 * A JERV request that failed with an HTTP status, or whose reply carried an error; the message is
 * readable text for the user.
 */
package com.valrotro.jerv

class NativeApiException(val statusCode: Int, message: String) : Exception(message)
