/*
 * Holds plan prices in cents: hourly, unlimited monthly, plus team plans.
 */
package app.obvarel.net

data class Plans(val paygPerHourCents: Int, val unlimitedMonthlyCents: Int, val teams: List<TeamPlan>)
