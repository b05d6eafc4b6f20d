package com.garnorio.scan.cli.wrapper;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarFileManager extends URLClassLoader {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Map<ConfigureProps, String> propMap = new HashMap<ConfigureProps, String>();

    enum ConfigureProps {
        SCHEME, HOST, PORT, JARFILENAME, CACHEDIR
    };

    public JarFileManager() {
        super(new URL[0], ClassLoader.getPlatformClassLoader());
    }

    public Map<ConfigureProps, String> configure(String scheme, String remoteHost, String remotePort, String jarFileName, String cacheDir) {

        // Create a map of the properties set by the caller.
        propMap.put(ConfigureProps.SCHEME, scheme);
        propMap.put(ConfigureProps.HOST, remoteHost);
        propMap.put(ConfigureProps.PORT, remotePort);
        propMap.put(ConfigureProps.JARFILENAME, jarFileName);
        propMap.put(ConfigureProps.CACHEDIR, cacheDir);

        return propMap;

    }

    public void runMainClass(String[] launchArgs) throws Exception {

        // Create the remote URL used to fetch implementation jar files.
        String jarName = propMap.get(ConfigureProps.JARFILENAME);
        String remoteUrl = propMap.get(ConfigureProps.SCHEME) + "://"
                + propMap.get(ConfigureProps.HOST) + ":"
                + propMap.get(ConfigureProps.PORT) + "/clientimpl/"
                + jarName;

        // Build the local directory path that will be specified in the search path used to load client impl jars
        File jarFileLoc = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        String libDir = jarFileLoc.getParent() + "/" + propMap.get(ConfigureProps.CACHEDIR);
        Path cacheDir = Paths.get(libDir);

        // Fetch the jar files needed to run the client impl jar file and get back the location of impl jar file.
        Path localUrl = fetchUrl(cacheDir, jarName, remoteUrl);
        URL localJarFileUrl = new URL("jar:file:" + localUrl.toAbsolutePath() + "!/");

        String mainClassName = getMainClassName(localJarFileUrl);
        try {
            invokeClass(mainClassName, launchArgs);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            Throwables.propagate(e);
        } finally {
            close();
        }
    }

    private String getMainClassName(URL jarFileURL) throws IOException {
        JarURLConnection uc = (JarURLConnection) getConnection(jarFileURL);
        Attributes attr = uc.getMainAttributes();

        String mainClassName = attr != null
                ? (String) attr.getValue(Attributes.Name.MAIN_CLASS)
                : null;

        return mainClassName;

    }

    private void invokeClass(String name, String[] args)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException
            {
        Class<?> c = loadClass(name);
        logger.debug("have class c: " + c.getName());
        Method m = c.getMethod("main", new Class[] { args.getClass() });
        logger.debug("have main method m: " + m);
        m.setAccessible(true);
        int mods = m.getModifiers();
        if (m.getReturnType() != void.class || !Modifier.isStatic(mods) ||
                !Modifier.isPublic(mods)) {
            throw new NoSuchMethodException("main");
        }
        try {
            m.invoke(null, new Object[] { args });
        } catch (IllegalAccessException e) {
            Throwables.propagate(e);
        }
    }

    private Path fetchUrl(Path cacheDir, String jarFileName, String remoteUrl) throws Exception {

        // Create the full path of the impl jar cache file.
        Path cacheFile = cacheDir.resolve(jarFileName);

        // Get the md5 checksum of the jar file found on the server.
        String remoteMD5 = getRemoteJarMD5(remoteUrl);

        // Create the URL used to fetch the impl jar files. It is not added to the search path, so classes come from the cache.
        URL url = new URL(remoteUrl);

        // Create a connection to the URL that will be used to fetch the impl jar files.
        createConnection(url);

        // If the impl jar already exists in the local cache, see if it is up to date.
        if (Files.exists(cacheFile)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] existingJarBytes = Files.readAllBytes(cacheFile);
            md.update(existingJarBytes);
            BigInteger calculatedMD5 = new BigInteger(1, md.digest());
            String existingMD5 = calculatedMD5.toString(16);
            existingMD5 = Strings.padStart(existingMD5, 32, '0');
            boolean changed = !existingMD5.equals(remoteMD5);

            logger.debug("Cached implementation found.  Validating checksums");

            // Re-fetch the needed jar files if the local md5 checksum doesn't match the server's jar file md5 checksum.
            if (changed) {
                logger.debug("Re-requesting implementation as remote checksum does not match local checksum. ");
                writeFiles(url, cacheFile);
            }
        } else {

            // Cached impl jar file was not found so go fetch them from the server.
            logger.debug("No cached implementation found.  Fetching from server.");
            writeFiles(url, cacheFile);
        }

        // Add the paths to the locally cached impl jar files so they will be found by the client
        addURL(new URL("file:" + cacheFile.toAbsolutePath()));
        addURL(new URL("jar:file:" + cacheFile.toAbsolutePath() + "!/"));

        // Return the path to the locally cached impl jar file
        return cacheFile;
    }

    private String getRemoteJarMD5(String remoteUrl) throws MalformedURLException, IOException {
        String remoteMD5 = "";
        URL md5Url = new URL(remoteUrl + "_md5");
        URLConnection md5Connection = createConnection(md5Url);
        try (InputStream md5InputStream = md5Connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(md5InputStream))) {

            remoteMD5 = reader.readLine();
        } catch (Exception e) {
            remoteMD5 = "";
        }
        return remoteMD5;
    }

    protected URLConnection createConnection(URL url) throws IOException {
        URLConnection connection;
        String proxyHost = System.getProperty("http.proxyHost", System.getProperty("https.proxyHost", ""));
        if (proxyHost != null && proxyHost.trim().length() > 0) {
            String proxyPortStr = System.getProperty("http.proxyPort", System.getProperty("https.proxyPort", ""));
            Integer proxyPort = proxyPortStr.trim().isEmpty() ? url.getDefaultPort() : Integer.decode(proxyPortStr.trim());
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

            final String proxyUsername = System.getProperty("http.proxyUser", "");
            if (proxyUsername != null && proxyUsername.trim().length() > 0) {
                final String proxyPassword = System.getProperty("http.proxyPassword", "");

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                    }
                });
            }
            connection = url.openConnection(proxy);
        } else {
            connection = url.openConnection();
        }
        return connection;
    }

    private void writeFiles(URL url, Path cacheFile) throws IOException {
        validateCacheFile(cacheFile);
        try {
            FileUtils.copyURLToFile(url, cacheFile.toFile());
        } catch (Exception e) {
            logger.error("Unable to connect to server to get latest Scan Implementation.  Error message: " + e.getMessage());
            logger.error("Trying to connect to: " + url.getHost() + ":" + url.getPort() + " using: " + url.getProtocol());
            logger.error("You may need to add 'host' and 'port' options to initially download the implementation");
        }
    }

    private void validateCacheFile(Path path) throws IOException {
        if (!Files.exists(Files.createDirectories(path.getParent()))) {
            throw new NoSuchFileException(path.getParent().toString(), path.toString(),
                    "Could not locate or create the implementation cache directory");
        } else if (Files.exists(path)) {
            if (!Files.isWritable(path)) {
                throw new AccessDeniedException(path.toString(), null, "Cached implementation file is not writable");
            }
        }
    }

    protected URLConnection getConnection(URL url) throws IOException {
        addURL(url);
        return url.openConnection();
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this)
                .omitNullValues();
        for (ConfigureProps prop: ConfigureProps.values())
            stringHelper.add(prop.toString(), propMap.get(prop));

        return stringHelper.toString();
    }
}
