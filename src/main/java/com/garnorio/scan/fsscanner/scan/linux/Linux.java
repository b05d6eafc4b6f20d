/*
 * Supplies a handler that recognises distribution release and version files and turns their text
 * into a PlatformInfo. The handler drops directories and symbolic links. It then keeps only names
 * ending in "-release" or "_version" whose parent path is exactly /etc or /usr/lib. Finally it
 * reads the content as US-ASCII and hands the file name and text to PlatformInfo.parse.
 */
package com.garnorio.scan.fsscanner.scan.linux;

import com.garnorio.common.value.HID;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

public final class Linux {
    public static final Asset.Key<PlatformInfo> PLATFORM_INFO =
            new Asset.Key<PlatformInfo>("Linux.PLATFORM_INFO") {};

    private static final class PlatformInfoAssetAttributeHandler extends AssetAttributeHandler<PlatformInfo> {
        private PlatformInfoAssetAttributeHandler() {
            super(PLATFORM_INFO);
        }

        @Override
        protected PlatformInfo apply(Resource resource) throws IOException {
            BasicFileAttributes attrs = resource.attributes(BasicFileAttributes.class);
            if (attrs.isDirectory() || attrs.isSymbolicLink()) {
                return null;
            }

            HID hid = resource.attributes(ResourceFileAttributes.class).hierarchicalIdentifier();
            // A resource with no parent gets an empty parent path, so it fails the directory test
            // below without a null dereference.
            String parentPath = Optional.ofNullable(hid.getParent()).map(HID::getPath).orElse("");
            // Both tests must pass: "/etc/os-release" is accepted, while "/etc/hostname" and
            // "/opt/os-release" are not.
            if (!(hid.getName().endsWith("-release") || hid.getName().endsWith("_version")) || !(parentPath.equals("/etc") || parentPath.equals("/usr/lib"))) {
                return null;
            }

            return PlatformInfo.parse(hid.getName(), resource.content().asCharSource(StandardCharsets.US_ASCII).read());
        }
    }

    private Linux() {
    }

    public static Linux create() {
        return new Linux();
    }

    /**
     * Each call returns a new handler instance.
     */
    public AssetAttributeHandler<PlatformInfo> platformInfo() {
        return new PlatformInfoAssetAttributeHandler();
    }
}
