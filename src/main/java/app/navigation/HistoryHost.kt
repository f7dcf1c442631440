package app.navigation

/**
 * What a history (app.history) pops through: a Navigator's HostImpl.
 */
interface HistoryHost
