/*
 * Emits the BDIO entries for one signature scan view, one at a time, through the Emitter
 * callbacks. The constructor wraps the view in a SigGenScanBdioContainer and lays out a lazy
 * sequence: the metadata header first, then the root object, nodes and leaves, partitioned into
 * named graphs. Each emit call pulls the next entry from that sequence, so callers keep calling it
 * until onComplete or onError fires.
 */
package com.garnorio.scan.cli.impl.siggen;

import com.garnorio.bdio2.BdioMetadata;
import com.garnorio.bdio2.Emitter;
import com.garnorio.bdio2.LegacyUtilities;
import com.garnorio.scan.fsscanner.api.SigGenScanContainerView;

import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class SigGenScanContainerViewEmitter implements Emitter {
    /**
     * Single-use cursor over the entries; once advanced past the end it stays exhausted.
     */
    private final Spliterator<Object> entries;

    public SigGenScanContainerViewEmitter(SigGenScanContainerView scanContainerView, String project, String release, String correlationId, Long matchConfidenceThreshold) {
        // No container or graph is built here; the stream pipeline runs only as emit advances the
        // spliterator.
        entries = Stream.of(scanContainerView)
                .map(view -> toLegacyScanContainer(view, project, release, correlationId, matchConfidenceThreshold))
                .flatMap(SigGenScanContainerViewEmitter::toBdioEntries)
                .spliterator();
    }

    /**
     * createdOn is turned into a Date here, and the container turns it back into a UTC time; both
     * versions are passed on as strings.
     */
    private static SigGenScanBdioContainer toLegacyScanContainer(SigGenScanContainerView sigGenScanContainerView, String project, String release, String correlationId,
            Long matchConfidenceThreshold) {
        // @formatter:off
        return new SigGenScanBdioContainer(
                sigGenScanContainerView.getBaseDir(),
                sigGenScanContainerView.getHostName(),
                sigGenScanContainerView.getName(),
                sigGenScanContainerView.getScannerVersion().toString(),
                sigGenScanContainerView.getSignatureVersion().toString(),
                sigGenScanContainerView.getOwnerEntityKeyToken(),
                Date.from(sigGenScanContainerView.getCreatedOn()),
                sigGenScanContainerView.getTimeToScan(),
                sigGenScanContainerView.getScanNodeList(),
                sigGenScanContainerView.getScanLeafList(),
                project,
                release,
                correlationId,
                matchConfidenceThreshold
        );
        // @formatter:on
    }

    /**
     * The metadata graph always comes first, before any file data. Root, nodes and leaves follow
     * in that order and are handed to partitionNodes, and each resulting graph is wrapped with the
     * same metadata.
     */
    private static Stream<Object> toBdioEntries(SigGenScanBdioContainer scanContainer) {
        // Metadata entry
        BdioMetadata metadata = scanContainer.metadata();

        // Graph entries (root object + files)
        // @formatter:off
        Stream<Map<String, Object>> objects = Stream.of(
                Stream.of(scanContainer.rootObject()),
                scanContainer.nodes(),
                scanContainer.leaves()
        ).flatMap(s -> s);
        // @formatter:on

        return Stream.concat(
                Stream.of(metadata.asNamedGraph()),
                LegacyUtilities.partitionNodes(metadata, objects).map(graph -> metadata.asNamedGraph(graph, "@id")));
    }

    @Override
    public void emit(Consumer<Object> onNext, Consumer<Throwable> onError, Runnable onComplete) {
        // All three callbacks are checked before anything is read, so a null one fails even when
        // no entries remain.
        Objects.requireNonNull(onNext);
        Objects.requireNonNull(onError);
        Objects.requireNonNull(onComplete);
        try {
            // At most one entry is delivered per call; when none is left, onComplete runs instead.
            if (!entries.tryAdvance(onNext)) {
                onComplete.run();
            }
        } catch (UncheckedIOException e) {
            // An UncheckedIOException is unwrapped so onError receives the underlying IOException;
            // other runtime failures pass through unchanged.
            onError.accept(e.getCause());
        } catch (RuntimeException e) {
            onError.accept(e);
        }
    }
}
