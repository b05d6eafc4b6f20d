/*
 * Walks a directory tree depth-first without recursion, turning entries into begin, entry and end
 * events for a FileVisitor. visit reads an entry's attributes without following links and, for a
 * directory it can open, pushes a DirNode holding the open stream. next pulls the following entry
 * from the directory on top of the stack, or closes and pops that directory and emits its end
 * event. walkFileTree drives this loop and applies the visitor's answers through pop and
 * skipRemainingSiblings. It closes every stream still open when it leaves.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;

public class SigGenScanFileTreeWalker {
    private static final int MAX_DEPTH = Integer.MAX_VALUE;
    /**
     * Open directories from the start path down to the one being read; its size is the depth of
     * the next entry.
     */
    private final ArrayDeque<DirNode> stack;

    public SigGenScanFileTreeWalker() {
        stack = new ArrayDeque<>();
    }

    public Path walkFileTree(final Path start, final FileVisitor<? super Path> visitor) throws IOException {
        FileVisitResult result = FileVisitResult.CONTINUE;
        try {
            SigGenWalkEvent walkEvent = visit(start);
            while (walkEvent != null) {
                switch (walkEvent.getEventType()) {
                    case DIRECTORY_BEGIN:
                        result = visitor.preVisitDirectory(walkEvent.getPath(), walkEvent.getAttributes());
                        // Popping here closes the stream before any entry is read, so the
                        // directory gets no entries and no DIRECTORY_END event. For SKIP_SIBLINGS,
                        // the check after the switch then marks the parent directory as skipped.
                        if (result == FileVisitResult.SKIP_SUBTREE || result == FileVisitResult.SKIP_SIBLINGS) {
                            pop();
                        }
                        break;
                    case DIRECTORY_END:
                        result = visitor.postVisitDirectory(walkEvent.getPath(), walkEvent.getException());
                        // The directory is already popped, so SKIP_SIBLINGS here must not stop the
                        // parent's remaining entries.
                        if (result == FileVisitResult.SKIP_SIBLINGS) {
                            result = FileVisitResult.CONTINUE;
                        }
                        break;

                    case DIRECTORY_ENTRY:
                        IOException ioe = walkEvent.getException();
                        if (ioe == null) {
                            result = visitor.visitFile(walkEvent.getPath(), walkEvent.getAttributes());
                        } else {
                            result = visitor.visitFileFailed(walkEvent.getPath(), ioe);
                        }
                        break;
                    default:
                        throw new AssertionError("Unknown event type: " + walkEvent.getEventType());
                }

                // A visitor returning null fails here with NullPointerException; the finally block
                // still closes the open streams.
                Objects.requireNonNull(result);
                if (result != FileVisitResult.CONTINUE) {
                    if (result == FileVisitResult.TERMINATE) {
                        // Returns at once; the finally block closes every directory still on the
                        // stack.
                        return start;
                    } else if (result == FileVisitResult.SKIP_SIBLINGS) {
                        skipRemainingSiblings();
                    }
                }
                walkEvent = next();
            }
        } finally {
            // Runs on normal end, on TERMINATE and on exceptions, including one rethrown by the
            // visitor, so no DirectoryStream stays open.
            while (!stack.isEmpty()) {
                pop();
            }
        }

        return start;
    }

    /**
     * Builds the event for one path, or returns null when a SecurityException hides it. An entry
     * whose attributes or listing can't be read becomes a DIRECTORY_ENTRY carrying the
     * IOException, which walkFileTree sends to visitFileFailed.
     */
    private SigGenWalkEvent visit(final Path path) {
        BasicFileAttributes attrs;
        try {
            // NOFOLLOW_LINKS makes a symbolic link to a directory count as a non-directory entry,
            // so linked trees are not entered.
            attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException ioe) {
            return new SigGenWalkEvent(SigGenWalkEventType.DIRECTORY_ENTRY, path, ioe);
        } catch (SecurityException se) {
            return null;
        }

        int depth = stack.size();
        if (!attrs.isDirectory() || depth >= MAX_DEPTH) {
            return new SigGenWalkEvent(SigGenWalkEventType.DIRECTORY_ENTRY, path, attrs);
        } else {
            DirectoryStream<Path> stream = null;
            try {
                stream = Files.newDirectoryStream(path);
            } catch (IOException ioe) {
                return new SigGenWalkEvent(SigGenWalkEventType.DIRECTORY_ENTRY, path, ioe);
            } catch (SecurityException se) {
                return null;
            }
            // The stream stays open until next reaches the end of this directory or pop removes
            // it.
            stack.push(new DirNode(path, stream));

            return new SigGenWalkEvent(SigGenWalkEventType.DIRECTORY_BEGIN, path, attrs);
        }
    }

    /**
     * Returns the event after the current one, or null once the stack is empty and the walk is
     * over. The loop repeats only when visit returns null for a hidden entry, moving on to the
     * following entry.
     */
    private SigGenWalkEvent next() {
        DirNode top = stack.peek();
        if (top == null) {
            return null;
        }

        // continue iteration of the directory at the top of the stack
        SigGenWalkEvent walkEvent = null;
        while (walkEvent == null) {
            // get the next entry in this directory
            Path entry = null;
            IOException ioe = null;
            // A directory marked by skipRemainingSiblings reads no further entries and goes
            // straight to its end event.
            if (!top.skipped()) {
                Iterator<Path> iterator = top.iterator();
                try {
                    if (iterator.hasNext()) {
                        entry = iterator.next();
                    }
                } catch (DirectoryIteratorException x) {
                    // An iteration error ends this directory; its cause is passed on in the
                    // DIRECTORY_END event.
                    ioe = x.getCause();
                }
            }

            if (entry != null) {
                walkEvent = visit(entry);
            } else {
                // end of directory
                try {
                    top.stream().close();
                } catch (IOException e) {
                    if (ioe == null) {
                        ioe = e;
                    } else {
                        // If both iterating and closing failed, the close error is attached to the
                        // first one rather than lost.
                        ioe.addSuppressed(e);
                    }
                }
                stack.pop();

                // generate end of directory event
                return new SigGenWalkEvent(SigGenWalkEventType.DIRECTORY_END, top.getPath(), ioe);
            }
        }

        return walkEvent;
    }

    /**
     * Removes and closes the innermost open directory; a close error is ignored because the
     * directory is being abandoned.
     */
    public void pop() {
        if (!stack.isEmpty()) {
            // pop the entry for the current directory from the stack and close its DirectoryStream
            DirNode node = stack.pop();
            try {
                node.stream().close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * After SKIP_SIBLINGS on a file or on an already popped directory, the innermost open
     * directory is the parent, so its remaining entries are not read.
     */
    public void skipRemainingSiblings() {
        if (!stack.isEmpty()) {
            stack.peek().skip();
        }
    }
}
