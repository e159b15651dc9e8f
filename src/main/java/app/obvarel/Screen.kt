/*
 * Lists five screen identifiers: login, home, pick, account and plans.
 */
package app.obvarel

enum class Screen { LOGIN, HOME, PICK, ACCOUNT, PLANS }
