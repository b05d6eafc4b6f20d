package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.scan.fsscanner.scan.android.DexFile;
import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Expands a parsed dex file into a synthetic archive of class-file leaves, one per referenced
 * type.
 */
public class SigGenScanDexFileReader {

    private static final String DEX_SCHEME = "dex";

    private SigGenScanContext context;

    public SigGenScanDexFileReader(SigGenScanContext context) {
        this.context = Objects.requireNonNull(context, "Sig gen scan context must be initialized");
    }

    public boolean processDexFile(HID dexFileHid, long size, ResourceByteSource byteSource) {
        DexFile dexFile = null;
        try {
            dexFile = DexFile.parse(byteSource);
        } catch (IOException ex) {
            // if this file cannot be parsed as a dex file we only record the problem here
            context.addScanProblem(ex);
        }

        if (dexFile == null) {
            // Returning false lets the caller record the entry as a plain file instead.
            return false;
        }

        boolean isAdded = context.addArchiveNode(dexFileHid, size);

        if (!isAdded) {
            // Returns true when a node with this name already exists under the parent, so the
            // caller does not add the file again.
            return true;
        }

        Set<String> seenPathNames = new HashSet<>();

        String ssp = dexFileHid.toUriString();
        for (String symbol : dexFile.getTypes()) {
            // Array descriptors lose their leading '['. Only object descriptors of the form
            // Lpkg/Name; become paths, for example "[Lcom/x/Y;" becomes "/com/x/Y.class".
            String pathName = CharMatcher.is('[').trimLeadingFrom(symbol);
            if (pathName.isEmpty() || pathName.charAt(0) != 'L' || pathName.charAt(pathName.length() - 1) != ';') {
                // if we have a primitive type/unknown array go to the next symbol
                continue;
            }
            pathName = "/" + pathName.substring(1, pathName.length() - 1) + ".class";
            if (!seenPathNames.add(pathName)) {
                // if we have already added this pathname we don't add it again
                continue;
            }
            if (pathName.startsWith("/java/") || pathName.startsWith("/javax/")
                    || pathName.startsWith("/sun/") || pathName.startsWith("/sunw/")
                    || pathName.startsWith("/org/w3c/dom/") || pathName.startsWith("/org/xml/sax/")
                    || pathName.startsWith("/org/omg/") || pathName.startsWith("/org/ietf/jgss/")
                    || pathName.startsWith("/org/jcp/xml/dsig/internal/") || pathName.startsWith("/com/sun/")
                    || pathName.startsWith("/com/oracle/") || pathName.startsWith("/oracle/")) {
                // if we have a class from Java core libraries we do not add it
                continue;
            }

            HID symbolHid;
            try {
                symbolHid = HID.from(new URI(DEX_SCHEME, ssp, pathName));
            } catch (URISyntaxException e) {
                // this should never happen because buildIdentifier does essentially the same
                throw new RuntimeException(e);
            }
            context.addAncestorDirectoriesNodes(DEX_SCHEME, symbolHid);
            // Leaves get size 0 and no content, so they carry no hash signatures.
            context.addArchiveFileNode(DEX_SCHEME, symbolHid, 0, null);
        }

        // Closes the node opened by addArchiveNode above, keeping the context stacks balanced.
        context.calculateArchiveSignatures(dexFileHid);

        return true;
    }
}
