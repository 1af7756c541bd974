// Stand-in for the platform's database helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.util;

import java.sql.SQLException;

import com.garvozo.ignition.gateway.datasource.SRConnection;

public final class DBUtilities {
    private DBUtilities() {
    }

    public static void close(SRConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // closing is best effort, as the callers' finally blocks expect
            }
        }
    }
}
