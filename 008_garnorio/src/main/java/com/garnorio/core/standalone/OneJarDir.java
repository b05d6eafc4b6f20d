/*
 * Lists every entry of a One-Jar archive as Reflections VFS files so class scanning can walk it.
 * The constructor connects to the archive and reads all entries eagerly into a list that getFiles
 * returns as is. Any IOException is wrapped in BlackDuckServerException, so a built instance
 * always has its entries ready. close only closes the connection's input stream.
 */
package com.garnorio.core.standalone;

import com.garnorio.core.exception.BlackDuckServerException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.simontuffs.onejar.OneJarURLConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.reflections.vfs.Vfs;
import org.reflections.vfs.ZipDir;
import org.reflections.vfs.ZipFile;

/**
 * One-Jar-aware VFS directory implementation for use by Reflections.
 */
public class OneJarDir implements Vfs.Dir {

    private final OneJarURLConnection oneJarConnection;

    private final List<Vfs.File> oneJarFileList = Lists.newArrayList();

    public OneJarDir(final OneJarURLConnection oneJarConnectionArg) {
        // Rejects a null connection with IllegalArgumentException before anything is opened.
        Preconditions.checkArgument(oneJarConnectionArg != null, "One-Jar URL connection must be initialized.");
        this.oneJarConnection = oneJarConnectionArg;
        try {
            // connect must run before getJarFile so the archive is available to enumerate.
            this.oneJarConnection.connect();
            final JarFile oneJarJarFile = this.oneJarConnection.getJarFile();
            final Enumeration<JarEntry> oneJarJarEntryEnumeration = oneJarJarFile.entries();
            while (oneJarJarEntryEnumeration.hasMoreElements()) {
                final JarEntry oneJarJarEntry = oneJarJarEntryEnumeration.nextElement();
                // Each entry is paired with a ZipDir over the same JarFile, which ZipFile needs as
                // its parent directory.
                final ZipDir zipDir = new ZipDir(oneJarJarFile);
                final ZipFile zipFile = new ZipFile(zipDir, oneJarJarEntry);
                oneJarFileList.add(zipFile);
            }
        } catch (final IOException e) {
            throw new BlackDuckServerException("Unable to create One-Jar VFS directory.", e);
        }
    }

    @Override
    public String getPath() {
        // Reports the path part of the connection URL, not a filesystem path.
        return oneJarConnection.getURL().getPath();
    }

    @Override
    public Iterable<Vfs.File> getFiles() {
        return oneJarFileList;
    }

    @Override
    public void close() {
        try {
            if (oneJarConnection != null) {
                // A failure here is also rethrown unchecked, so callers of close see
                // BlackDuckServerException rather than IOException.
                oneJarConnection.getInputStream().close();
            }
        } catch (final IOException e) {
            throw new BlackDuckServerException("Unable to close One-Jar VFS JAR stream.", e);
        }
    }

}
