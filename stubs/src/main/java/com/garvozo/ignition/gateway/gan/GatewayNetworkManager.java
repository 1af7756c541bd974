// Stand-in for the platform's gateway network (the links between gateways): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.ServiceManager;

public interface GatewayNetworkManager {
    /** This gateway's own address. */
    ServerId getServerAddress();

    ServiceManager getServiceManager();

    MetroProtobufRegistry getProtobufFactory();

    /** A handle on the server, whether or not it is connected now. */
    ServerInterface getServer(ServerId server);

    /** The handle, or null for a server this gateway has never been connected to. */
    ServerInterface getServerIfKnown(ServerId server);

    ServerState getServerState(ServerId server);

    List<ServerStatus> getServerStatus();

    /** The time of the last message on the current connection; empty while not connected. */
    Optional<Date> getLastCommTime(ServerId server);

    void addServerListener(ServerId server, ServerListener listener);

    void removeServerListener(ServerId server, ServerListener listener);

    void addRouteChangeListener(RouteChangeListener listener);

    void removeRouteChangeListener(RouteChangeListener listener);

    void registerIntent(Intent<?, ?> intent);

    void unregisterIntent(String intentName);

    Optional<Intent> retrieveIntent(String intentName);

    default List<ServerId> getKnownServers() {
        return getServerStatus().stream().map(ServerStatus::getServerId).toList();
    }
}
