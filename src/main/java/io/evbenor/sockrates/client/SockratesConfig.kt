/*
 * Mutable, nullable connection settings for automatic reconnect, retry interval and debug mode.
 */
package io.evbenor.sockrates.client

interface SockratesConfig {
  var autoReconnect: Boolean?
  var retryConnectionInterval: Int?
  var debug: Boolean?
}
