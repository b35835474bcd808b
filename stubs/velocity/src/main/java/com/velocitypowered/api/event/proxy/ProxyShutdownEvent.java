// Stand-in for the Velocity API: sent when the proxy shuts down.
package com.velocitypowered.api.event.proxy;

public class ProxyShutdownEvent {
}
