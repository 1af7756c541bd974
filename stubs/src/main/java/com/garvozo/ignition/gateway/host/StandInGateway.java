// Stand-in for the platform's gateway process and its context (not the platform's code): one gateway per process, loopback HTTP only; routes allow every caller (no users or logins), so it serves 127.0.0.1 alone.
package com.garvozo.ignition.gateway.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.datasource.DBTranslator;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.gan.GanServlet;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.HttpGatewayNetworkTransport;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.script.ScriptConsoleServlet;
import com.garvozo.ignition.gateway.model.ExecutionManager;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.LoggingManager;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.PerformanceMonitor;
import com.garvozo.ignition.gateway.model.SystemManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.rpc.RpcServlet;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.tags.TagManager;
import com.garvozo.ignition.gateway.web.NavigationServlet;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.metro.api.ServerId;

/**
 * Usage: --name=SystemName --data=dataFolder --http=port [--connect=127.0.0.1:port]... The data folder
 * holds the internal database (db/), config resources (config/resources/), projects, modules and
 * backups; the gateway's home is its parent.
 */
public class StandInGateway extends IgnitionGateway {
    public static final String MODULE_ID = "com.garvozo.eam";
    public static final String HOOK_CLASS = "com.garvozo.eam.gateway.module.EAMGatewayHook";
    private static final LoggerEx log = LoggerEx.newBuilder().build("StandInGateway");
    private static final String[] BACKUP_FOLDERS = {"config", "projects"};

    private final String name;
    private final File dataDir;
    private final int httpPort;
    private final List<String> peers;
    private final SystemManager systemManager;
    private final DBInterface db;
    private final SchemaUpdater schemaUpdater;
    private final PersistenceInterface persistence;
    private final ExecutionManager executionManager = new ExecutionManager(8);
    private final LoggingManager loggingManager = new LoggingManager(1000);
    private final PerformanceMonitor performanceMonitor = new PerformanceMonitor();
    private final ModuleManagerImpl moduleManager;
    private final SystemPropertiesManager systemPropertiesManager;
    private final DatasourceManager datasourceManager = new DatasourceManager();
    private final ConfigurationManager configurationManager;
    private final ProjectManager projectManager;
    private final SystemEncryptionService encryptionService;
    private final LicenseManagerImpl licenseManager;
    private final GatewayNetworkManagerImpl networkManager;
    private final RedundancyManager redundancyManager = new RedundancyManager("127.0.0.1");
    private final AlarmManager alarmManager = new AlarmManager();
    private final AuditManager auditManager = new AuditManager();
    private final GatewaySessionManager sessionManager = new GatewaySessionManager();
    private final TagManager tagManager = new TagManager();
    private final WebResourceManager webResourceManager;
    private final HealthCheckRegistry healthChecks = new HealthCheckRegistry();
    private final ScriptManager scriptManager = new ScriptManager();
    private Supplier<AbstractGatewayModuleHook> hookFactory;
    private volatile AbstractGatewayModuleHook hook;
    private volatile RouteGroup routes;
    private volatile ModuleState moduleState = ModuleState.LOADED;
    private HttpGatewayNetworkTransport transport;
    private Server server;

    public StandInGateway(String name, File dataDir, int httpPort, List<String> peers) throws IOException, SQLException {
        this.name = name;
        this.dataDir = dataDir.getAbsoluteFile();
        this.httpPort = httpPort;
        this.peers = peers;
        Files.createDirectories(this.dataDir.toPath());
        systemManager = new SystemManager(this.dataDir.getParentFile()) {
            @Override
            public File getDataDir() {
                return StandInGateway.this.dataDir;
            }
        };
        db = new DBInterface("jdbc:h2:" + new File(this.dataDir, "db/config").getPath());
        schemaUpdater = new SchemaUpdater(db);
        persistence = new PersistenceInterface(db);
        moduleManager = new ModuleManagerImpl(new File(this.dataDir, "modules"), new File(this.dataDir.getParentFile(), "user-lib/modules"));
        systemPropertiesManager = new SystemPropertiesManager(name);
        datasourceManager.addDatasource(new Datasource("LocalH2", "jdbc:h2:" + new File(this.dataDir, "db/datasource").getPath(),
            "sa", "", 8, new DBTranslator("\"")));
        configurationManager = new ConfigurationManager(new File(this.dataDir, "config/resources"));
        projectManager = new ProjectManager(new File(this.dataDir, "projects"));
        encryptionService = new SystemEncryptionService(this.dataDir.toPath().resolve(".system-encryption-key"));
        licenseManager = new LicenseManagerImpl(this.dataDir, LicenseManagerImpl.DEFAULT_TRIAL_LENGTH);
        networkManager = new GatewayNetworkManagerImpl(new ServerId(name, ServerId.Role.Unspecified),
            new File(this.dataDir, "temp/gateway-network"), licenseManager);
        webResourceManager = new WebResourceManager(httpPort);
        systemPropertiesManager.addSystemPropsListener(p -> networkManager.setServerName(p.get(GatewaySystemProperties.SystemName)));
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        LogManager.getRootLogger().setLevel(Level.INFO);
        LogManager.getLogger("org.eclipse.jetty").setLevel(Level.WARN);
        String name = null;
        String data = null;
        int http = 8088;
        List<String> peers = new ArrayList<>();
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("--name=")) {
                name = value;
            } else if (arg.startsWith("--data=")) {
                data = value;
            } else if (arg.startsWith("--http=")) {
                http = Integer.parseInt(value);
            } else if (arg.startsWith("--connect=")) {
                peers.add(value);
            } else {
                throw new IllegalArgumentException("Unknown argument " + arg);
            }
        }
        if (name == null || data == null) {
            System.err.println("Usage: --name=SystemName --data=dataFolder --http=port [--connect=127.0.0.1:port]...");
            System.exit(2);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (IgnitionGateway.get() instanceof StandInGateway gateway) {
                gateway.stop();
            }
        }));
        Class<?> hookClass = Class.forName(HOOK_CLASS);
        new StandInGateway(name, new File(data), http, peers).start(() -> {
            try {
                return (AbstractGatewayModuleHook) hookClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Loads the module with a hook from the factory, migrates its old records, sets it up, serves HTTP and starts it. */
    public void start(Supplier<AbstractGatewayModuleHook> hookFactory) throws Exception {
        this.hookFactory = hookFactory;
        setInstance(this);
        hook = hookFactory.get();
        ModuleInfo info = new ModuleInfo(MODULE_ID, "Enterprise Administration", "", "", Version.parse("1.0.0"),
            getVersion(), null, false);
        moduleManager.addModule(new GatewayModule() {
            @Override
            public ModuleInfo getInfo() {
                return info;
            }

            @Override
            public ModuleState getState() {
                return moduleState;
            }

            @Override
            public AbstractGatewayModuleHook getHook() {
                return hook;
            }
        });
        migrateRecords();
        File tags = new File(dataDir, "tags.json");
        if (tags.isFile()) {
            tagManager.getTagProvider("default").importTagsAsync(new BasicTagPath("default"),
                Files.readString(tags.toPath()), "json", CollisionPolicy.Overwrite).get();
        }
        hook.setup(this);
        RouteGroup group = new RouteGroup(this, "/data/" + hook.getMountPathAlias().orElse(MODULE_ID));
        hook.mountRouteHandlers(group);
        routes = group;
        hook.initializeScriptManager(scriptManager);
        startHttp();
        transport = new HttpGatewayNetworkTransport(networkManager, name, httpPort, peers);
        networkManager.setTransport(transport);
        transport.start();
        LicenseState state = licenseManager.getLicenseState(MODULE_ID);
        hook.startup(state);
        moduleState = ModuleState.ACTIVE;
        log.infof("Gateway '%s' running on http://127.0.0.1:%d", name, httpPort);
    }

    /** Shuts the module down and stops serving. */
    public synchronized void stop() {
        if (hook == null) {
            return;
        }
        try {
            hook.shutdown();
        } catch (RuntimeException e) {
            log.error("Module shutdown failed", e);
        }
        hook = null;
        moduleState = ModuleState.STOPPED;
        try {
            if (transport != null) {
                transport.stop();
                server.stop();
            }
            db.close();
        } catch (Exception e) {
            log.error("Gateway shutdown failed", e);
        }
        executionManager.shutdown();
        loggingManager.shutdown();
        log.infof("Gateway '%s' stopped", name);
    }

    // Once per database: the records of every strategy whose tables hold rows become resources.
    private void migrateRecords() throws SQLException {
        schemaUpdater.updateSchema(MODULE_ID, List.of(new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "record-migrations";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                for (IdbMigrationStrategy strategy : hook.getRecordMigrationStrategies()) {
                    for (String table : strategy.getTableNames()) {
                        if (db.tableExists(table) && !db.runQuery("SELECT 1 FROM " + DBInterface.quote(table) + " LIMIT 1").isEmpty()) {
                            log.infof("Migrating records: %s", strategy.getStrategyName());
                            configurationManager.addSystemResources(strategy.migrate(
                                new MigrationContext(persistence.getSession(), systemManager)).resources());
                            break;
                        }
                    }
                }
            }
        }));
    }

    private void startHttp() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(httpPort);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler("/");
        ServletHolder host = new ServletHolder(new HostServlet(this));
        context.addServlet(host, "/data/*");
        context.addServlet(host, "/res/*");
        context.addServlet(host, "/system/gwinfo");
        context.addServlet(new ServletHolder(new GanServlet(networkManager)), "/system/gan/*");
        context.addServlet(new ServletHolder(new RpcServlet(this)), "/system/rpc");
        context.addServlet(new ServletHolder(new NavigationServlet(this)), "/web/*");
        context.addServlet(new ServletHolder(new ScriptConsoleServlet(scriptManager, tagManager)), "/system/console");
        server.setHandler(context);
        server.start();
    }

    /** The running module's hook; null once stopped. */
    public AbstractGatewayModuleHook getHook() {
        return hook;
    }

    RouteGroup getRoutes() {
        return routes;
    }

    public String getName() {
        return name;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public LoggingManager getLoggingManager() {
        return loggingManager;
    }

    @Override
    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    @Override
    public ModuleManagerImpl getModuleManager() {
        return moduleManager;
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return systemPropertiesManager;
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return persistence;
    }

    @Override
    public PersistenceInterface getLocalPersistenceInterface() {
        return persistence;
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return schemaUpdater;
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        return datasourceManager;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    @Override
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public GatewayNetworkManagerImpl getGatewayNetworkManager() {
        return networkManager;
    }

    @Override
    public LicenseManagerImpl getLicenseManager() {
        return licenseManager;
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        return licenseManager.getLicenseState(moduleId);
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    @Override
    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    @Override
    public AuditManager getAuditManager() {
        return auditManager;
    }

    @Override
    public GatewaySessionManager getGatewaySessionManager() {
        return sessionManager;
    }

    @Override
    public TagManager getTagManager() {
        return tagManager;
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    @Override
    public HealthCheckRegistry getHealthCheckRegistry() {
        return healthChecks;
    }

    @Override
    public SystemEncryptionService getSystemEncryptionService() {
        return encryptionService;
    }

    @Override
    public long getInternalDBUpdateCount() {
        try {
            return ((Number) db.runQuery("SELECT COUNT(*) FROM SCHEMA_FEATURES").get(0).get(0)).longValue();
        } catch (SQLException e) {
            log.error("Could not count the schema updates", e);
            return 0;
        }
    }

    /** A zip of backupinfo.xml and the data folder's config resources and projects, in data/backups. */
    @Override
    public String generateGatewayBackup() {
        File backup = new File(dataDir, "backups/" + name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".gwbk");
        try {
            Files.createDirectories(backup.getParentFile().toPath());
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
                zip.putNextEntry(new ZipEntry("backupinfo.xml"));
                zip.write(("<backupinfo><version>" + getVersion().toParseableString() + "</version></backupinfo>")
                    .getBytes(StandardCharsets.UTF_8));
                for (String folder : BACKUP_FOLDERS) {
                    Path root = dataDir.toPath().resolve(folder);
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            zip.putNextEntry(new ZipEntry(dataDir.toPath().relativize(f).toString().replace('\\', '/')));
                            Files.copy(f, zip);
                        }
                    }
                }
            }
            return backup.getAbsolutePath();
        } catch (IOException e) {
            log.error("Gateway backup failed", e);
            return "FAIL: " + e.getMessage();
        }
    }

    /** Replaces the config resources and projects with the backup's, then restarts. There is nothing "disabled" to restore here. */
    @Override
    public String restoreBackup(String path, boolean restoreDisabled, boolean force) {
        File restoring = new File(dataDir, "temp/restore");
        try {
            FileUtils.deleteDirectory(restoring);
            boolean hasInfo = false;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    Path target = restoring.toPath().resolve(e.getName()).normalize();
                    if (!target.startsWith(restoring.toPath())) {
                        return "FAIL: Bad entry " + e.getName();
                    }
                    hasInfo |= e.getName().equals("backupinfo.xml");
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
            if (!hasInfo) {
                return "FAIL: " + path + " is not a gateway backup";
            }
            for (String folder : BACKUP_FOLDERS) {
                FileUtils.deleteDirectory(new File(dataDir, folder));
                File restored = new File(restoring, folder);
                if (restored.exists()) {
                    FileUtils.moveDirectory(restored, new File(dataDir, folder));
                }
            }
        } catch (IOException e) {
            log.error("Gateway restore failed", e);
            return "FAIL: " + e.getMessage();
        }
        restart();
        return "Gateway backup restored";
    }

    /** Stops this gateway and starts it again in this process, with a new hook, two seconds from now. */
    @Override
    public void restart() {
        Thread restart = new Thread(() -> {
            try {
                Thread.sleep(2000);
                stop();
                new StandInGateway(name, dataDir, httpPort, peers).start(hookFactory);
            } catch (Exception e) {
                log.error("Gateway restart failed", e);
            }
        }, "gateway-restart");
        restart.setDaemon(false);
        restart.start();
    }

    @Override
    public void activate(byte[] license) throws Exception {
        licenseManager.activate(license);
    }

    @Override
    public String createOfflineActivation(String licenseKey) throws Exception {
        return licenseManager.createOfflineActivation(licenseKey);
    }

    @Override
    public String sendActivation(String activationRequest) {
        return licenseManager.sendActivation(activationRequest);
    }

    @Override
    public String reloadActivation(String activationRequest) {
        return licenseManager.reloadActivation(activationRequest);
    }

    @Override
    public String sendUnactivation(UnactivationNotice notice) {
        return licenseManager.sendUnactivation(notice);
    }

    @Override
    public String sendOfflineUnactivation() {
        return licenseManager.sendOfflineUnactivation();
    }
}
