// Stand-in for the Velocity API: sent when the proxy has started.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}
