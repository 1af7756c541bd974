// Stand-in for the platform's settings of an outgoing gateway-network connection: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.util.Properties;

public record WSConnectionSettingsResource(String host, Integer port) {
    /** The settings as init properties of the index-th outgoing connection. */
    public Properties getAllProperties(int index) {
        String prefix = "gateway.network." + index + ".";
        Properties props = new Properties();
        props.setProperty(prefix + "Host", host);
        props.setProperty(prefix + "Port", String.valueOf(port));
        return props;
    }
}
