/*
 * Receives gzip-compressed tag definitions from a remote gateway and writes them into a local tag
 * provider, either as tag XML or as a JSON document of tag exports. Both import paths pass the
 * same gate in the same order: this redundant node must be active, the named provider must exist,
 * and the caller's gateway-network policy must grant at least ReadWriteEdit on that provider. Only
 * then is the payload decompressed and parsed. Failures are reported as strings starting with
 * "FAIL:" and success as "SUCCESS". The caller's identity is read from a thread-local security
 * context, so the access check must run on the thread handling the remote call.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.importexport.TagXMLImporter;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityPolicy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagAccessMode;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderSecurityDescFactory;
import com.garvozo.ignition.gateway.tags.distributed.server.TagProviderServiceImpl2;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.utils.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

public class SendTagsServiceImpl implements SendTagsService {
    /**
     * Supplies the redundancy manager, tag manager and gateway network manager used by every
     * import.
     */
    private GatewayContext context;
    private LoggerEx logger;

    public SendTagsServiceImpl(GatewayContext context) {
        this.context = context;
        logger = LoggerEx.newBuilder().build("EAM.Services.SendTagsService");
    }

    @Override
    public String importTags(String tagProvider, byte[] tagXml) {
        // Only the active node of a redundant pair accepts imports; a backup node returns a FAIL
        // string without touching any tags.
        if (!context.getRedundancyManager().isActive()) {
            String msg =  "FAIL:This redundant node is not active";
            logger.error(msg);
            return msg;
        }
        TagProvider provider = context.getTagManager().getTagProvider(tagProvider);
        if (provider == null) {
            String msg = String.format("FAIL:Tag provider '%s' not found on this gateway", tagProvider);
            logger.error(msg);
            return msg;
        }
        StringBuffer buffer;
        try {
            // Denial is signalled by a thrown SecurityException, and its message becomes the FAIL
            // text.
            canEditProvider(tagProvider);
        } catch (SecurityException e) {
            logger.error(e.getMessage());
            return "FAIL:" + e.getMessage();
        }

        try {
            // Decompression happens only after the access check passes, so a denied caller's
            // payload is never unpacked. Failures from this point on return "FAIL:: " followed by
            // the exception's toString.
            buffer = uncompress(tagXml);
        } catch (Exception e) {
            logger.error("Could not decompress tag data", e);
            return "FAIL:: " + e.toString();
        }

        // The importer receives a base path built from the provider name.
        TagXMLImporter importer = new TagXMLImporter(new BasicTagPath(tagProvider));
        List<TagConfiguration> tags;
        try {
            tags = importer.importFromString(buffer.toString(), new DummyTaskProgressListener());
        } catch (Exception e) {
            logger.error("Could not parse tagXml", e);
            return "FAIL:: " + e.toString();
        }

        try {
            // join blocks until the asynchronous save finishes, so SUCCESS is returned only after
            // the tags are written. A failed save surfaces as an exception and is caught below.
            provider.saveTagConfigsAsync(tags, CollisionPolicy.Overwrite, SecurityContext.systemContext()).join();
        } catch (Exception e) {
            logger.error("Could not add tags", e);
            return "FAIL:: " + e.toString();
        }
        return "SUCCESS";
    }

    @Override
    public String importJson(String targetProvider, byte[] tagData) {
        // Overwrite is passed by its enum name, so plain JSON imports behave like XML imports when
        // tags collide.
        return importJsonWithCollisionPolicy(targetProvider, tagData, CollisionPolicy.Overwrite.name());
    }

    @Override
    public String importJsonWithCollisionPolicy(String targetProvider, byte[] tagData, String collisionPolicy) {
        CollisionPolicy policy;
        try {
            // valueOf needs the exact constant name; "overwrite" in lower case fails. This check
            // runs before the active-node check, so an unknown policy is rejected even on a backup
            // node.
            policy = CollisionPolicy.valueOf(collisionPolicy);
        } catch (IllegalArgumentException e) {
            return FAIL_MSG + String.format("Unknown tag collision policy '%s'", collisionPolicy);
        }
        if (!context.getRedundancyManager().isActive()) {
            String msg =  "FAIL:This redundant node is not active";
            logger.error(msg);
            return msg;
        }
        TagProvider provider = context.getTagManager().getTagProvider(targetProvider);
        if (provider == null) {
            String msg = String.format("FAIL:Tag provider '%s' not found on this gateway", targetProvider);
            logger.error(msg);
            return msg;
        }
        StringBuffer buffer;
        try {
            canEditProvider(targetProvider);
        } catch (SecurityException e) {
            logger.error(e.getMessage());
            return "FAIL:" + e.getMessage();
        }

        try {
            buffer = uncompress(tagData);
        } catch (Exception e) {
            logger.error("Could not decompress tag data", e);
            return "FAIL:: " + e.toString();
        }

        // The expected shape is an object with a "tag-exports" array, where each element holds a
        // "path" string and a "tag-config" object.
        JsonElement jsonElement = TagUtilities.stringToJson(buffer.toString());
        if (!jsonElement.isJsonObject()) {
            return "FAIL:Tag data could not be formatted to JsonObject";
        }

        Map<TagPath, QualityCode> failedImports = new HashMap<>();
        JsonObject json = jsonElement.getAsJsonObject();
        JsonArray exports = json.getAsJsonArray("tag-exports");
        if (exports == null) {
            return "FAIL:Tag data does not contain a tag-exports array";
        }
        // Each export is imported on its own, so one failure does not stop the rest; failures are
        // collected by path.
        for (JsonElement item : exports) {
            JsonObject export = item.getAsJsonObject();
            String pathStr = export.get("path").getAsString();
            // If parsing yields null, path.getParentPath() throws inside the try below. The error
            // is then stored under a null key, which the report prints as <unparseable path>.
            TagPath path = TagPathParser.parseSafe(pathStr);

            // Wraps the single tag-config in an array under the Tags property name, which gives a
            // one-tag document in the format importTagsAsync receives as "json".
            JsonObject tagsJson = new JsonObject();
            JsonArray editModel = new JsonArray();
            editModel.add(export.get("tag-config"));
            tagsJson.add(EncodingProps.Tags.getName(), editModel);
            String editModelStr = TagUtilities.jsonToString(tagsJson);

            try {
                // get() blocks for each export in turn. Only the first non-good quality code per
                // export is kept.
                List<QualityCode> results = provider.importTagsAsync(
                    path.getParentPath(), editModelStr, "json", policy, SecurityContext.systemContext()).get();
                Optional<QualityCode> failedResult = results.stream().filter(qc -> qc.isNotGood()).findFirst();
                if (failedResult.isPresent()) {
                    // Keyed by path, so duplicate paths, or several unparseable ones sharing the
                    // null key, collapse into one entry and are counted once.
                    failedImports.put(path, failedResult.get());
                }
            } catch (Exception e) {
                QualityCode error = QualityUtils.makeInternalError(e);
                failedImports.put(path, error);
            }

        }
        StringBuffer failedResults = new StringBuffer();
        failedImports.forEach((tagPath, qualityCode) -> {
            failedResults.append(tagPath == null ? "<unparseable path>" : tagPath.toStringFull())
                .append(": ")
                .append(qualityCode.toString())
                .append("\n");
        });
        if (failedImports.isEmpty()) {
            return "SUCCESS";
        }
        logger.error("Tag JSON import operation failed\n" + failedResults.toString());
        // Only the count is returned; the per-path details go to the log. For example, two failing
        // paths give "FAIL:Tag import failed for 2 tag(s), ...".
        return "FAIL:" + String.format("Tag import failed for %d tag(s), see the agent log for more details",
            failedImports.size());
    }

    /**
     * Reads the gzip data as UTF-8 text line by line and rejoins the lines with the platform line
     * separator, adding one after the last line as well. CRLF input read on a host whose separator
     * is \n therefore comes back with \n endings. Data that is not gzip makes the GZIPInputStream
     * constructor throw an IOException.
     */
    protected StringBuffer uncompress(byte[] tagData) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(tagData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPInputStream gzIn = null;
        BufferedReader bufferedReader = null;
        StringBuffer buffer = new StringBuffer();

        try {
            gzIn = new GZIPInputStream(bais);
            bufferedReader = new BufferedReader(new InputStreamReader(gzIn, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
                buffer.append(System.getProperty("line.separator"));
            }
        } finally {
            // Closing the reader also closes the gzip and byte streams beneath it.
            IOUtils.closeQuietly(bufferedReader);
        }
        return buffer;
    }

    /**
     * Looks up the caller's zone policy against the SecuredEntity annotation of
     * TagProviderServiceImpl2, so remote imports follow the same per-provider rules as that
     * service. For provider "default", it searches for the property "provaccess:default".
     */
    private void canEditProvider(String targetProvider) throws SecurityException {
        com.garvozo.metro.api.security.SecurityContext metroCtx =
            (com.garvozo.metro.api.security.SecurityContext) SecurityContextThreadLocal.instance().get();
        GatewayNetworkSecurityManager mgr =
            ((GatewayNetworkManagerImpl)context.getGatewayNetworkManager()).getSecurityManager();
        SecuredEntityPolicy policy = mgr.getPolicyFor(metroCtx, TagProviderServiceImpl2.class.getAnnotation(SecuredEntity.class));
        TagAccessMode accessMode = null;
        Iterator<PropertyValue> values = policy.getValues().iterator();

        PropertyValue pv;
        String providerProp = "provaccess:" + targetProvider;
        while(values.hasNext()) {
            pv = values.next();
            if (pv.getProperty().getName().equals(providerProp)) {
                // The first matching property wins; later duplicates are ignored.
                accessMode = (TagAccessMode)pv.getValue();
                break;
            }
        }

        // A missing or Inherited entry falls back to the policy's default access value.
        if (accessMode == null || TagAccessMode.Inherited == accessMode) {
            accessMode = (TagAccessMode)policy.getOrDefault((Property) TagProviderSecurityDescFactory.DEFAULT_ACCESS);
        }

        // Relies on the declaration order of TagAccessMode, where a lower ordinal means less
        // access; reordering that enum would change who may edit.
        if (accessMode.ordinal() < TagAccessMode.ReadWriteEdit.ordinal()) {
            throw new SecurityException(String.format("Access Denied. Remote tag editing is not allowed for tag provider '%s' in the calculated zone.",
                    targetProvider));
        }
    }
}
