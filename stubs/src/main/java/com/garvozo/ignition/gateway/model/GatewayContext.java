// Stand-in for the platform's gateway context: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.sql.SQLException;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.tags.TagManager;
import com.garvozo.ignition.gateway.tasks.TaskManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

public interface GatewayContext {
    ExecutionManager getExecutionManager();

    SystemManager getSystemManager();

    LoggingManager getLoggingManager();

    PerformanceMonitor getPerformanceMonitor();

    ModuleManager getModuleManager();

    SystemPropertiesManager getSystemPropertiesManager();

    PersistenceInterface getPersistenceInterface();

    PersistenceInterface getLocalPersistenceInterface() throws SQLException;

    SchemaUpdater getSchemaUpdater();

    DatasourceManager getDatasourceManager();

    ConfigurationManager getConfigurationManager();

    ProjectManager getProjectManager();

    GatewayNetworkManager getGatewayNetworkManager();

    default GatewayNetworkManager getGatewayAreaNetworkManager() {
        return getGatewayNetworkManager();
    }

    LicenseManagerImpl getLicenseManager();

    LicenseState getLicenseState(String moduleId);

    RedundancyManager getRedundancyManager();

    AlarmManager getAlarmManager();

    AuditManager getAuditManager();

    GatewaySessionManager getGatewaySessionManager();

    TagManager getTagManager();

    WebResourceManager getWebResourceManager();

    HealthCheckRegistry getHealthCheckRegistry();

    /** The older task framework's manager. */
    TaskManager getTaskManager();

    /** The system properties as a record (the older API). */
    default SystemPropertiesRecord getSystemProperties() {
        // This stub builds a new, unsaved record with only the system name filled in. The platform
        // instead returns the stored system-properties record with all of its settings.
        SystemPropertiesRecord record = SystemPropertiesRecord.META.newInstance();
        record.setString(SystemPropertiesRecord.SystemName, getSystemPropertiesManager().getSystemName());
        return record;
    }
}
