// Stand-in for the platform's contributor to the status overview page: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

public interface OverviewContributor {
    Iterable<SystemsEntry> getSystemsEntries(GatewayContext context);

    Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context);
}
