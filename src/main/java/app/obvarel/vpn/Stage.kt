package app.obvarel.vpn

/** Lifecycle stage of the VPN tunnel. */
enum class Stage { IDLE, CONNECTING, CONNECTED, ERROR }
