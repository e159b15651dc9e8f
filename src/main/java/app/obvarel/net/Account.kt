/*
 * Holds account balance, subscription state and hourly price, money in cents.
 */
package app.obvarel.net

data class Account(val balanceCents: Long, val subscriptionActive: Boolean, val pricePerHourCents: Int)
