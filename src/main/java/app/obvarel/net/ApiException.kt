/*
 * Wraps an HTTP status and response body; message reads "HTTP code: body".
 */
package app.obvarel.net

class ApiException(val code: Int, val bodyText: String) : Exception("HTTP $code: $bodyText")
