/*
 * Static helpers for the upgrade assistant. They copy directory trees while keeping symbolic
 * links, detect the host architecture from wrapper native library names, run an external command
 * under a polling timeout, read a local gateway's status page over HTTP, and carry selected lines
 * from one text file into another. runExternalProcess starts an ExecRunnable thread and polls its
 * Process every five seconds, then reads the output the runner buffered. getGatewayState parses
 * the text from getHttpResponse, which hands off to getHttpsResponse once when redirected to an
 * https location. LineTransferUtil needs readValues before apply.
 */
package com.garvozo.eam.upgrader;

import com.garvozo.eam.upgrader.gatewaycontrol.ProcessException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssistantUtils {
    
    /**
     * Labels for the kind of command being run; in runExternalProcess they only appear in log and
     * exception messages.
     */
    public enum ExternalProcessType {
        StartGateway,
        StopGateway,
        LaunchUpgrade,
        ConfFileUpgrader,
        FileOwnerUpdate,
        RunScript
    }
    private static final Logger logger =  LoggerFactory.getLogger("AssistantUtils");

    /* SSLContext */
    private static final TrustManager[] BYPASS_TRUST_MGR = new TrustManager[] { new CustomTrustManager() };
    private static final HostnameVerifier BYPASS_HOSTNAME = new HostnameVerifier() {
        @Override
        public boolean verify( String hostname, SSLSession session )
        {
            return true;
        }
    };
    
    
    /**
     * Replicate given source directory into an identical directory in 
     * the intoDir (everything below the source will also be preserved, including 
     * symbolic links)
     * @param fromDir source directory to copy
     * @param intoDir target directory to be copied into
     * @throws IOException if anything goes wrong
     */
    public static void copyDirectoryNoFollowLinks(Path fromDir, Path intoDir) throws IOException {
        // A missing source is a silent no-op, so nothing is created and no error is raised.
        if(!fromDir.toFile().exists())  return;
        
        // if the source entry is a symbolic link, duplicate it
        if(Files.isSymbolicLink(fromDir)) {
            // When the source itself is a link, only the link is recreated at intoDir with the
            // same target text, and nothing beneath it is copied.
            Files.createSymbolicLink(intoDir, Files.readSymbolicLink(fromDir));
            return;
        }
        
        // if the target dir doesn't exist, create it
        if(!intoDir.toFile().exists()) {
            intoDir.toFile().mkdirs();
        }
        // Files.walk does not follow links by default and yields each parent before its children.
        // So directories exist before files are copied into them, and linked directories arrive as
        // link entries instead of being descended. The first entry is fromDir itself, whose
        // relative path is empty, so it resolves to intoDir.
        try (Stream<Path> pathStream = Files.walk(fromDir)) {
            for (Path path : (Iterable<Path>) pathStream::iterator) {
                Path newPath = intoDir.resolve(fromDir.relativize(path));
                // Unlike files, which overwrite existing copies, createSymbolicLink throws if
                // anything already exists at newPath.
                if(Files.isSymbolicLink(path)) {
                    // if the path is of type SymLink, create the SymLink
                    Files.createSymbolicLink(newPath,Files.readSymbolicLink(path));
                } else {
                    // Either dir or file
                    if(path.toFile().isDirectory())   Files.createDirectories(newPath);
                    else Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
    
    
    private static class CustomTrustManager implements X509TrustManager
    {

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
        {

        }

        @Override
        public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
        {

        }
    }
    
    
    /**
     * Accepts names that contain 'wrapper' and end in .dll, .so or .dylib, e.g.
     * 'libwrapper-linux-x86-64.so'. It also passes names getArchitectureByName does not know;
     * those map to Unknown and the scan continues.
     */
    public static class ArchFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File file, String fileName) {
            if (fileName.contains("wrapper")) {
                if (fileName.endsWith(".dll") || fileName.endsWith(".so") || fileName.endsWith(".dylib")) {
                    return true;
                }
            }
            return false;
        }
    }


        /**
         * Get architecture of gateway host
         * @param libFolder  Library folder
         * @return architecture of gateway host
         */
    public static ArchType getArchitecture(File libFolder) {
        ArchType arch = ArchType.Unknown;
        File[] libFiles = libFolder.listFiles(new ArchFileFilter());
        if (libFiles != null && libFiles.length > 0) {
            for (File theFile : libFiles) {
                arch = getArchitectureByName(theFile.getName());
                if (arch != ArchType.Unknown) return arch;
            }
        }
    
        return arch;
    }

    /**
     * Exact, case-sensitive match on the whole file name. Two names map to OSX and two to
     * Linux_AARCH64; any other name gives Unknown.
     */
    public static ArchType getArchitectureByName(String fileName) {
        ArchType arch;
        switch (fileName) {
            case AssistantConstants.WINDOWS_32:
                arch = ArchType.Windows32;
                break;
            case AssistantConstants.WINDOWS_64:
                arch = ArchType.Windows64;
                break;
            case AssistantConstants.LINUX_32:
                arch = ArchType.Linux32;
                break;
            case AssistantConstants.LINUX_64:
                arch = ArchType.Linux64;
                break;
            case AssistantConstants.OSX:
            case AssistantConstants.OSX_ARM:
                arch = ArchType.OSX;
                break;
            case AssistantConstants.LINUX_ARMHF:
				arch = ArchType.Linux_ARMHF;
				break;
            case AssistantConstants.LINUX_ARMEL:
            	arch = ArchType.Linux_ARMEL;
            	break;
            case AssistantConstants.LINUX_AARCH64_OLD:
            case AssistantConstants.LINUX_AARCH64:
                arch = ArchType.Linux_AARCH64;
                break;
            
            default:
                arch = ArchType.Unknown;
        }
        return arch;
    }

    /**
     * Run an external process and wait for the result for up to 15 minutes
     * The process results are reported in the logs
     *
     * @param paramList       command line parameters
     * @param workingDir      the directory in which the command should be invoked (to locate assistant config and other files)
     * @param processType      a descriptive ID of the invoked process (for logging)
     */
    public static void runExternalProcess(List<String> paramList, File workingDir, ExternalProcessType processType)
            throws ProcessException {
        // The parameters are joined with single spaces only for the log line. The process receives
        // them as separate array elements, so a space inside one parameter does not split it.
        StringBuffer buffer = new StringBuffer();

        String[] params = new String[paramList.size()];

        for (int i = 0; i <paramList.size(); i++) {
            params[i] = paramList.get(i);
            if(buffer.length() > 0) buffer.append(" ");
            buffer.append(params[i]);
        }
        logger.info(String.format("Running external process %s in working directory '%s' with params: %s", processType, workingDir, buffer));

        // Create a runnable thread to run the process and get the exit code
        AssistantUtils.ExecRunnable exec = new AssistantUtils.ExecRunnable(params, workingDir);
        boolean operationComplete = false;
        
        int currentWaitMillis = 0;
        int pollIntervalMillis = 5000;  // poll once per 5 sec
        int maxMinutes = 15;
        // 15 minutes is 900000 ms. The loop runs while the counted wait is at most that, which
        // allows up to 181 polls of 5 s each (about 905 s of sleeping) before the timeout branch.
        int maxMillis = maxMinutes * 60 * 1000;
        // A daemon thread, so a runner blocked on a hung child does not keep the JVM alive.
        exec.setDaemon(true);
        exec.start();
        while (currentWaitMillis <= maxMillis) {
            try {
                // Sleeping before the first check gives the runner time to create the Process; a
                // quick command is then seen as finished on the first poll.
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
                logger.info("ExternalProcess interrupted", e);
                Thread.currentThread().interrupt();
                throw new ProcessException(String.format("External process %s was interrupted", processType));
            }
            Process p = exec.getProcess();
            // A null Process after the sleep means the runner holds no process, as when
            // Runtime.exec threw and ExecRunnable logged it and returned.
            if (p == null) {
                throw new ProcessException(String.format("External process %s could not be started", processType));
            }
            int exitValue = -1;
            boolean exited = false;
            try {
                // exitValue throws IllegalThreadStateException while the child is still running,
                // so this works as a non-blocking check.
                exitValue = p.exitValue();
                exited = true;
            } catch (IllegalThreadStateException e) {
                // process has not exited yet
            }
            if (!exited) {
                // The wait is counted only while the child runs, so the logged elapsed time leaves
                // out the final sleep that saw the exit.
                currentWaitMillis += pollIntervalMillis;
                continue;
            }
            else {
                String consoleOutput = "";
                // Script completed, check the outcome
                try {
                    // The child can exit while the runner is still copying its pipes. Joining for
                    // up to 5 s lets both streams finish draining, so the buffered output is
                    // complete.
                    exec.join(pollIntervalMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                InputStream is = exec.getStdout();
                try {
                    // IOUtils.toString without a charset decodes with the platform default
                    // charset.
                    consoleOutput = IOUtils.toString(is);
                    logger.info(String.format("External process %s returned exit code %d after %d ms, console output=%s", processType, exitValue, currentWaitMillis, consoleOutput));
                } catch (IOException e) {
                    logger.error("IOException when reading console output", e);
                    // If we can't read the output, do not treat this as an error
                } finally {
                    IOUtils.closeQuietly(is);
                }
                // Any non-zero exit code counts as failure, and the exception carries both stderr
                // and stdout. If stderr cannot be read, the message falls back to the exit code
                // and stdout.
                if (exitValue != 0) {
                    // External process failed
                    InputStream eis = exec.getStderr();
                    try {
                        String errResult = IOUtils.toString(eis);
                        throw new ProcessException(String.format("Error reported when running external process %s: error code=%d, err message=%s Console output=%s", processType,
                                exitValue, errResult, consoleOutput));
                    } catch (IOException e) {
                        throw new ProcessException(String.format("Error occurred when running external process %s. Error code %s, console output=%s", processType, p.exitValue(), consoleOutput));
                    } finally {
                        IOUtils.closeQuietly(eis);
                    }
                } else {
                    // External operation completed successfully
                    logger.info(String.format("Completed external process %s", processType));
                    operationComplete = true;
                    break;
                }
            }
        }
        // Reached only when the loop ran out of time; the child is destroyed before the timeout is
        // reported.
        if (!operationComplete) {
            Process p = exec.getProcess();
            p.destroy();
            throw new ProcessException(String.format("External process %s could not be completed in the allotted time", processType));
        }
    }


    /**
     * Retrieves current gateway state
     * @return localhost gateway state
     */
    public static String getGatewayState(int httpPort){
        // This default stays when no element starts with 'ContextStatus', as with any error text
        // returned by getHttpResponse.
        String gatewayStatus = AssistantConstants.UNKNOWN;
        String response = getHttpResponse(httpPort);

        // Expects ';'-separated 'key=value' pairs. For example, 'ContextStatus=RUNNING;Other=x'
        // yields 'RUNNING', taken as the text between the first '=' and the next '=' or the end.
        String[] elements = response.split(";");

        for(String element: elements){
            if(element.startsWith("ContextStatus")){
                gatewayStatus = element.split("=")[1];
                break;
            }
        }

        return gatewayStatus;
    }

    /**
     * Failures come back as text rather than being thrown: 'UNREACHABLE: ...', 'IOERROR: ...', or
     * the FAULTED or STARTING constants for a 503. Otherwise the body is returned with its lines
     * joined without separators.
     */
    private static String getHttpResponse(int httpPort){
        int connectTimeoutMillis = 10000;
        int socketTimeoutMillis = 60000;

        StringBuffer assembledAddr = new StringBuffer();
        // Always targets the loopback address, so only a gateway on this host is queried.
        assembledAddr.append("http://127.0.0.1:");
        assembledAddr.append(httpPort);
        assembledAddr.append("/system/gwinfo");
        String localAddr = assembledAddr.toString();

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(localAddr).openConnection();
            con.setConnectTimeout(connectTimeoutMillis);
            con.setReadTimeout(socketTimeoutMillis);
            con.setUseCaches(false);
            con.setRequestMethod("GET");

            con.connect();
            final int responseCode = con.getResponseCode();
            final String rspMsg = con.getResponseMessage();

            // HttpURLConnection does not follow a redirect that switches from http to https, so
            // such redirects are handled here. Only a Location containing 'https' is followed, and
            // only once.
            if(301 == responseCode || 302 == responseCode) {
                List<String> locationCandidates = con.getHeaderFields().get("Location");
                // When several Location values are present, the last one is used.
                String location = locationCandidates == null ? null : locationCandidates.stream().reduce((first, second) -> second).orElse(null);

                if(location != null && location.contains("https")) {
                    logger.info(String.format("Following redirect to %s", location));
                    return getHttpsResponse(location);
                } else {
                    String msg = String.format("Cannot follow redirect to %s, aborting request", location);
                    logger.error(msg);
                    return "UNREACHABLE: " + msg;
                }
            }
            // If response is 503 (which means the gateway is either STARTING or FAULTED), it throws an exception with IOException
            // Handle here to retrieve the correct state and return back to controller.
            if (responseCode == 503) {
                // The state is taken from the HTTP reason phrase: a phrase containing 'FAULTED'
                // gives FAULTED, and any other 503 gives STARTING.
                if (rspMsg != null && rspMsg.contains("FAULTED")) {
                    return AssistantConstants.FAULTED;
                } else {
                    return AssistantConstants.STARTING;
                }
            }

            StringBuffer stringBuffer = new StringBuffer();
            String inputLine;
            // Line breaks are dropped, so only ';' separates fields for getGatewayState. The
            // connection is disconnected even if reading fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                while ((inputLine = in.readLine()) != null) {
                    stringBuffer.append(inputLine);
                }
            } finally {
                con.disconnect();
            }

            return stringBuffer.toString();
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException thrown", e);
            return AssistantConstants.IOERROR+": "+e.getMessage();
        } catch (IOException e) {
            logger.error("IOException thrown", e);
            return AssistantConstants.IOERROR+": "+e.getMessage();
        } 
    }

    /**
     * Follows exactly one redirect; a second 301 or 302 comes back as 'UNREACHABLE: ...' text. The
     * 503 handling and body reading match getHttpResponse, and any exception becomes 'IOERROR: '
     * plus its message.
     */
    private static String getHttpsResponse(String redirectAddr) {
        int connectTimeoutMillis = 10000;
        int socketTimeoutMillis = 60000;

        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL(redirectAddr).openConnection();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, BYPASS_TRUST_MGR, null);

            con.setConnectTimeout(connectTimeoutMillis);
            con.setReadTimeout(socketTimeoutMillis);
            con.setSSLSocketFactory(sc.getSocketFactory());
            con.setHostnameVerifier(BYPASS_HOSTNAME);
            con.setUseCaches(false);
            con.setRequestMethod("GET");

            con.connect();
            final int responseCode = con.getResponseCode();
            final String rspMsg = con.getResponseMessage();

            if (301 == responseCode || 302 == responseCode) {
                String msg = "Cannot follow a second redirect, aborting request";
                logger.error(msg);
                return "UNREACHABLE: " + msg;
            }
            // If response is 503 (which means the gateway is either STARTING or FAULTED), it throws an exception with IOException
            // Handle here to retrieve the correct state and return back to controller.
            if (responseCode == 503) {
                if (rspMsg != null && rspMsg.contains("FAULTED")) {
                    return AssistantConstants.FAULTED;
                } else {
                    return AssistantConstants.STARTING;
                }
            }

            StringBuffer stringBuffer = new StringBuffer();
            String inputLine;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                while ((inputLine = in.readLine()) != null) {
                    stringBuffer.append(inputLine);
                }
            } finally {
                con.disconnect();
            }

            return stringBuffer.toString();
        } catch (Exception e) {
            logger.error("Exception thrown", e);
            return AssistantConstants.IOERROR + ": " + e.getMessage();
        }
    }

    /**
     * Renders the full printStackTrace output, including any causes, into a string.
     */
    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }


    /**
     * Thread that starts the command and buffers its stdout and stderr in memory.
     * runExternalProcess polls getProcess and reads the buffers once the child has exited.
     */
    public static class ExecRunnable extends Thread {
    
        private String[] parameters = null;
        private File workingDir;
        /**
         * Volatile because run writes it on this thread while the polling thread reads it.
         */
        private volatile Process p;
        private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    
        public ExecRunnable(String[] parameters, File workingDir) {
            this.parameters = parameters;
            this.workingDir = workingDir;
        }
    
        public Process getProcess() {
            return p;
        }

        /**
         * Each call returns a snapshot of the bytes buffered so far; reading it does not consume
         * or clear the buffer.
         */
        public InputStream getStdout() {
            return new ByteArrayInputStream(stdout.toByteArray());
        }

        public InputStream getStderr() {
            return new ByteArrayInputStream(stderr.toByteArray());
        }
    
        @Override
        public void run() {
            try {
                // A null environment makes the child inherit this JVM's environment. If exec
                // fails, p stays null and the poller reports that it could not be started.
                p = Runtime.getRuntime().exec(parameters, null, workingDir);
            } catch (IOException ioe) {
                logger.error("IOException thrown in ExecRunnable", ioe);
                return;
            }
            final Process proc = p;
            // stderr drains on its own daemon thread while this thread drains stdout, so neither
            // pipe fills up and stalls the child.
            Thread errReader = new Thread(() -> drain(proc.getErrorStream(), stderr));
            errReader.setDaemon(true);
            errReader.start();
            drain(proc.getInputStream(), stdout);
            try {
                // run ends only after both streams reach end-of-file, which is what the poller's
                // join waits for.
                errReader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private static void drain(InputStream is, ByteArrayOutputStream target) {
            try {
                IOUtils.copy(is, target);
            } catch (IOException e) {
                logger.error("IOException when reading process output", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    
    } // End ExecRunnable


    /**
     * Copies whole lines from a source file into a target file, replacing each target line whose
     * start matches the same pattern. Call readValues once, then apply; a second readValues that
     * gets lines throws IllegalStateException.
     */
    public static class LineTransferUtil {

        /**
         * Each pattern becomes a named group that must match from the start of the line and takes
         * in the rest of it.
         */
        private static final String REGEX_FORMAT = "(?<%s>^%s.*)";

        /**
         * Maps a group name ('a', 'aa', ...) to the last source line that matched that group.
         */
        private final Map<String, String> groupToLines;

        private final Pattern pattern;

        private volatile boolean sourceSet = false;


        /**
         * Group names are 'a', 'aa', 'aaa' and so on, because the shared builder grows by one 'a'
         * per pattern. For example, ('APP_NAME=', 'X=') compiles to
         * '(?<a>^APP_NAME=.*)|(?<aa>^X=.*)'. Patterns are inserted as raw regex, so their
         * metacharacters keep their meaning.
         */
        public LineTransferUtil(String... pattern) {
            List<String> patterns = Arrays.asList(pattern);

            groupToLines = new HashMap<>(patterns.size());

            StringBuilder group = new StringBuilder();

            this.pattern = Pattern.compile(
                patterns.stream()
                    .map(it -> String.format(REGEX_FORMAT, group.append('a'), it))
                    .collect(Collectors.joining("|"))
            );
        }

        public LineTransferUtil readValues(File sourceFile) throws IOException {
            // A missing source leaves the object unchanged and not marked as read; apply then
            // rewrites the target with the same lines.
            if (sourceFile.exists())
                return readValues(FileUtils.readLines(sourceFile, StandardCharsets.UTF_8.name()));
            return this;
        }

        LineTransferUtil readValues(List<String> lines) {
            if (sourceSet) {
                throw new IllegalStateException("Only a single source file is supported per FileLineTransfer");
            }
            sourceSet = true;

            lines.forEach((line) -> {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    StringBuilder targetGroupName = new StringBuilder();
                    // groupCount also counts capturing groups inside the caller's patterns, such
                    // as '( {0,4}|#)', so some generated names do not exist. matcher.group throws
                    // IllegalArgumentException for those, and the catch below swallows it.
                    for (int i = 0; i < matcher.groupCount(); i++) {
                        targetGroupName.append('a');
                        try {
                            String groupName = targetGroupName.toString();
                            String value = matcher.group(groupName);
                            if (value != null) {
                                // Only the alternative that matched is non-null. A later source
                                // line matching the same pattern overwrites an earlier one.
                                groupToLines.put(groupName, value);
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            });

            return this;
        }

        /**
         * Does nothing when the target is missing; otherwise rewrites it in UTF-8 with the same
         * number of lines.
         */
        public void apply(File targetFile) throws IOException {
            if (targetFile.exists()) {
                FileUtils.writeLines(targetFile, StandardCharsets.UTF_8.name(), updateLines(FileUtils.readLines(targetFile, StandardCharsets.UTF_8.name())));
            }
        }

        /**
         * Example: with 'APP_NAME=foo' read from the source, a target line 'APP_NAME=bar' becomes
         * 'APP_NAME=foo'. Non-matching lines, and lines whose pattern got no source line, are kept
         * as they are.
         */
        List<String> updateLines(List<String> lines) {
            final List<String> newLines = new ArrayList<>(lines.size());

            lines.forEach((line) -> {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    boolean matchFound = false;
                    // Only one alternative can match a line, so the first stored group with a
                    // non-null match is the right one.
                    for (Map.Entry<String, String> entry : groupToLines.entrySet()) {
                        String value = matcher.group(entry.getKey());
                        if (value != null) {
                            matchFound = true;
                            newLines.add(groupToLines.get(entry.getKey()));
                            break;
                        }
                    }

                    if (!matchFound) { // no stored source line for this match, keep the original
                        newLines.add(line);
                    }
                } else {
                    newLines.add(line);
                }
            });

            return newLines;
        }
    }

}
