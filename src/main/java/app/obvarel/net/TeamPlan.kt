/*
 * Describes a team plan; seatCents is nullable, so a plan may lack a per-seat price.
 */
package app.obvarel.net

data class TeamPlan(val id: String, val name: String, val seatCents: Int?, val tagline: String)
