/*
 * Installs a module file on this gateway. installModule checks and reads the file, records the
 * module's EULA CRC and signing certificate through insertModuleAcceptTables, then hands the file
 * to the gateway's module manager. Each failure is logged and turned into a FAIL_MSG string rather
 * than thrown, so callers learn the outcome only from the returned text. installModuleAndRestart
 * wraps installModule and can schedule a gateway restart. New records go through the context's
 * persistence interface and are announced with notifyRecordAdded right after they are saved.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InternalCertificateRecord;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InternalEulaRecord;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

import simpleorm.dataset.SQuery;

public class ModuleServiceImpl implements ModuleService {
    private GatewayContext context;
    private LoggerEx logger;

    public ModuleServiceImpl(GatewayContext context) {
        this.context = context;
        logger = new LoggerEx(LogManager.getLogger("EAM.Services.InstallModuleService"));
    }

    @Override
    public String installModule(String modulePath, String moduleName) {
        // A missing file is caught here, before any read or database write.
        File moduleFile = new File(modulePath);
        if (!moduleFile.exists()) {
            String errMsg = String.format("Module file could not be found at path '%s', module was not installed", modulePath);
            logger.error(errMsg);
            return FAIL_MSG + ": " + errMsg;
        }

        byte[] fileBytes = null;
        BufferedInputStream bis = null;
        // The whole file is read into memory. An open or read error returns FAIL before the accept
        // tables or the module manager are touched.
        try {
            bis = new BufferedInputStream(new FileInputStream(moduleFile));
            fileBytes = IOUtils.toByteArray(bis);
        } catch (FileNotFoundException e) {
            String errMsg = String.format("Could not locate file '%s': %s", modulePath, e.getMessage());
            logger.error(errMsg, e);
            return FAIL_MSG + ": " + errMsg;
        } catch (IOException e) {
            String errMsg = String.format("IOException when opening '%s': %s", modulePath, e.getMessage());
            logger.error(errMsg, e);
            return FAIL_MSG + ": " + errMsg;
        } finally {
            IOUtils.closeQuietly(bis);
        }

        try {
            // The EULA and certificate records are written before installModule is called. If
            // writing them throws, the module manager is never called and the exception message
            // becomes the FAIL text.
            insertModuleAcceptTables(moduleFile);
            context.getModuleManager().installModule(moduleName, moduleFile);
            return SUCCESS_MSG;
        } catch (Exception e) {
            String errMsg = String.format("Could not install module '%s': %s", moduleName, e.getMessage());
            logger.error(errMsg, e);
            return FAIL_MSG + ": " + errMsg;
        }
    }

    /**
     * The restart runs a few seconds after the install, so the result still reaches the caller.
     */
    @Override
    public String installModuleAndRestart(String modulePath, String moduleName, boolean restartGateway) {
        // The install result is returned unchanged, and the restart is scheduled whenever
        // restartGateway is true, whatever that result says.
        String result = installModule(modulePath, moduleName);
        if (restartGateway) {
            logger.info("Module install finished, the gateway will now restart.");
            context.getExecutionManager().executeOnce(() -> IgnitionGateway.get().restart(), 5000);
        }
        return result;
    }

    /**
     * Records the module's EULA and signing certificate in the accept tables.
     */
    private void insertModuleAcceptTables(File moduleFile) throws Exception {
        ZipFile moduleZip = new ZipFile(moduleFile);
        try {
            boolean licenseAccepted = false;
            // -1 marks "no license bytes". It stays -1 when the module names no license file or
            // when that file is empty.
            long licenseCrc = -1;
            ModuleInfo info = EAMHelper.extractModuleInfo(moduleZip);

            byte[] license = null;
            if (!StringUtils.isEmpty(info.getLicenseFile())) {
                license = GatewayUtils.unzipFile(moduleZip, info.getLicenseFile());
            }
            if ((license != null) && (license.length > 0)) {
                CRC32 crc32 = new CRC32();
                crc32.update(license);
                licenseCrc = crc32.getValue();
            }
            // check to make sure the license has been accepted
            Long storedCrc = getStoredEulaCrc(info);
            // licenseCrc is boxed to Long, so equals compares values. For example, a stored 12345
            // and a computed 12345 count as accepted, while no stored record or any other CRC does
            // not.
            licenseAccepted = (storedCrc != null) && (storedCrc.equals(licenseCrc));
            // A record is added only when license bytes were found and no matching record exists.
            // An empty license file is stored with CRC -1, and a module that names no license file
            // never gets a EULA record.
            if (!licenseAccepted && (license != null)) {
                // record the EULA if it wasn't in the existing license record.
                InternalEulaRecord newEula = context.getPersistenceInterface().createNew(InternalEulaRecord.META);
                newEula.setLong(InternalEulaRecord.Crc, licenseCrc);
                newEula.setString(InternalEulaRecord.ModuleId, info.getId());
                context.getPersistenceInterface().save(newEula);
                context.getPersistenceInterface().notifyRecordAdded(newEula);

            }

            // only do the certificate check if the module seems to be signed new-style,
            // judged by the mere presence of the new-style signature files
            boolean newStyleSignature = (GatewayUtils.zipEntryExists(moduleZip, "signatures.properties") &&
                    GatewayUtils.zipEntryExists(moduleZip, "certificates.p7b"));

            if (newStyleSignature) {
                boolean unseenCert = true;
                byte[] chainBytes = GatewayUtils.unzipFile(moduleZip, "certificates.p7b");
                // parse the certs so we can extract subject name + thumbprint, left null if anything goes awry
                List<X509Certificate> certificates = SecurityUtils.parseX509Certificates(chainBytes);
                byte[] thumbprint = null;
                String subjectName = null;

                // Only the first certificate in the chain supplies the thumbprint and the subject
                // name.
                if (certificates != null && !certificates.isEmpty()) {
                    try {
                        thumbprint = SecurityUtils.getCertificateThumbprintBytes(certificates.get(0));
                        subjectName = GatewayUtils.getCertCommonName(certificates.get(0), false);
                    } catch (Exception ignored) {
                    }

                }

                // Without a thumbprint no lookup is done and unseenCert stays true, so a record is
                // saved with a null thumbprint and possibly a null subject.
                if (thumbprint != null) {
                    SQuery<InternalCertificateRecord> query = new SQuery<InternalCertificateRecord>(InternalCertificateRecord.META).
                            eq(InternalCertificateRecord.Thumbprint, thumbprint);
                    InternalCertificateRecord record = context.getPersistenceInterface().queryOne(query);
                    unseenCert = (null == record);
                }

                if (unseenCert) {
                    InternalCertificateRecord cert = context.getPersistenceInterface().createNew(InternalCertificateRecord.META);
                    cert.setString(InternalCertificateRecord.SubjectName, subjectName);
                    cert.setBytes(InternalCertificateRecord.Thumbprint, thumbprint);
                    context.getPersistenceInterface().save(cert);
                    context.getPersistenceInterface().notifyRecordAdded(cert);
                }

            }
        } finally {
            // The zip is closed even when a lookup or save throws, and the exception still reaches
            // installModule.
            IOUtils.closeQuietly(moduleZip);
        }
    }

    /**
     * Returns the Long CRC stored in the EULA table for the module with given ID.
     */
    private Long getStoredEulaCrc(ModuleInfo moduleInfo) {
        // Returns null when no EULA record exists for the module ID, which
        // insertModuleAcceptTables treats as not accepted.
        Long crc = null;
        SQuery<InternalEulaRecord> query =
                new SQuery<InternalEulaRecord>(InternalEulaRecord.META).eq(InternalEulaRecord.ModuleId, moduleInfo.getId());
        InternalEulaRecord eulaRecord = context.getPersistenceInterface().queryOne(query);
        if (eulaRecord != null) {
            crc = eulaRecord.getCrc();
        }
        return crc;
    }

}
