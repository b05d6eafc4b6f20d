package com.garnorio.nio;

import com.garnorio.scan.core.nio.file.MoreFileSystems;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * README example: opens each archive named on the command line as a file system (the tar or zip
 * provider is chosen by the archive's content) and prints every entry with its contents.
 */
public final class ListArchives {

    private ListArchives() {
    }

    public static void main(String[] archives) {
        for (String archive : archives) {
            try (FileSystem fs = MoreFileSystems.newFileSystem(Paths.get(archive), ImmutableMap.<String, Object> of())) {
                System.out.println("== " + archive + " (" + fs.provider().getScheme() + ")");
                try (Stream<Path> entries = Files.walk(fs.getRootDirectories().iterator().next())) {
                    for (Path entry : (Iterable<Path>) entries::iterator) {
                        if (Files.isDirectory(entry)) {
                            System.out.println(entry + " (directory)");
                        } else {
                            System.out.println(entry + " (" + Files.size(entry) + " bytes)");
                            System.out.print(new String(Files.readAllBytes(entry), StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (IOException e) {
                System.out.println("== " + archive + ": " + e);
            }
        }
    }
}
