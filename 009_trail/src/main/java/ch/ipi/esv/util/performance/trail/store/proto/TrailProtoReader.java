/*
 * Rebuilds trails from TrailMsg records read from files or a byte buffer. Each record is parsed by
 * MessageReader and converted by one BuildTrail instance per read. That instance keeps id-to-name
 * tables for environments and milestones, filled from the definitions carried in the records, so
 * ids defined by an earlier record resolve in later ones, also across files. Hits are
 * delta-decoded and split into segments, and records without hits are filtered out.
 */
package ch.ipi.esv.util.performance.trail.store.proto;

import ch.ipi.esv.util.io.ReadableByteBuffer;
import ch.ipi.esv.util.performance.trail.Milestone;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.Trails;
import ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos;
import ch.ipi.esv.util.type.tuple.Triple;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads messages into {@link Trail}s.
 */
public class TrailProtoReader {
    private static final Logger LOG = LoggerFactory.getLogger(TrailProtoReader.class);
    /**
     * Maps a file to a lazy iterator of its TrailMsg records.
     */
    private static final Function<File, Iterator<TrailProtos.TrailMsg>> READ_FROM_FILE =
        MessageReader.readFileFunction(TrailProtos.TrailMsg.class); 
    
    private TrailProtoReader() {
        
    }
    
    /**
     * An exception from the analyzer is logged at debug level and the loop moves on to the next
     * trail.
     */
    public static void runAnalyzer(final Trail.Analyzer analyzer, final Iterable<File> sources) {
        final Iterator<Trail> trails = readTrails(sources);
        while (trails.hasNext()) {
            final Trail trail = trails.next();
            try {
                analyzer.analyzeTrail(trail);
            } catch (Exception e) {
                LOG.debug("analyzer failed", e);
            }
        }
    }
    
    public static Iterator<Trail> readTrails(final Iterable<File> sources) {
        // Files are opened lazily, one after another, as the concatenated iterator advances.
        final Iterator<TrailProtos.TrailMsg> allMessages =
            Iterators.<TrailProtos.TrailMsg>concat(Iterators.transform(sources.iterator(), READ_FROM_FILE));
        // Null results for records without hits are removed by the filter.
        return Iterators.<Trail>filter(
            Iterators.<TrailProtos.TrailMsg, Trail>transform(allMessages, new BuildTrail()), Predicates.notNull());
    }
    
    public static List<Trail> readTrails(final ByteBuffer trails) {
        try (final ReadableByteBuffer in = new ReadableByteBuffer(trails)) {
            @SuppressWarnings("resource")
            final Iterator<TrailProtos.TrailMsg> allMessages =
                MessageReader.readChannelFunction(TrailProtos.TrailMsg.class).apply(in);
            // The list is copied eagerly because the try block closes the buffer reader as soon as
            // this returns.
            return ImmutableList.copyOf(
                Iterators.<Trail>filter(
                    Iterators.<TrailProtos.TrailMsg, Trail>transform(allMessages, new BuildTrail()),
                    Predicates.notNull()));
        }
    }
    
    private static class BuildTrail implements Function<TrailProtos.TrailMsg, Trail> {
        private static final String UNKNOWN_ENVIRONMENT = "NA";
        private static final long NA = -1;
        private final Map<Integer, String> environments = Maps.newHashMap();
        private final Map<Integer, Milestone> milestones = Maps.newHashMap();

        @Override
        public Trail apply(final TrailProtos.TrailMsg msg) {
            assert msg != null;
            final List<TrailProtos.HitMsg> hits = msg.getHitList();
            
            // A record without hits yields null, which the callers' notNull filters drop.
            if (hits.isEmpty()) {
                return null;
            }
            
            // Definitions are applied before refs are resolved, so a record can use ids it defines
            // itself.
            updateDefinitions(msg.getDefinitionsList());
            
            final String trailwideEnv = lookupEnvironment(msg);
            final List<Triple<String, Long, List<Triple<Milestone, Long, Long>>>> segments =
                buildHits(trailwideEnv, hits);
            return Trails.SegmentedTrail.from(segments);
        }

        private List<Triple<String, Long, List<Triple<Milestone, Long, Long>>>> buildHits(
                final String trailwideEnv, final List<TrailProtos.HitMsg> hits) {
            final List<Triple<String, Long, List<Triple<Milestone, Long, Long>>>> segments =
                Lists.newLinkedList();
            if (!hits.isEmpty()) {
                // Both start at zero, so a delta-coded first hit resolves to its raw delta.
                long previousArrival = 0;
                long previousCpuTime = 0;
                List<Triple<Milestone, Long, Long>> segmentHits = null;
                for (final TrailProtos.HitMsg hit : hits) {
                    // An id with no definition yields a null milestone in the hit.
                    final Milestone ms = milestones.get(hit.getMilestoneRef());
                    long arrival = hit.getArrival();
                    // A missing cpu time becomes NA (-1) and is left undecoded.
                    long cpuTime = hit.hasCpuTime() ? hit.getCpuTime() : NA;
                    
                    // Example: arrivals stored as 100 (absolute), then deltas 5 and 3, decode to
                    // 100, 105 and 108; cpu times decode the same way when present.
                    if (hit.getDelta()) {
                        // hit is delta coded. Resolve it from previous hit
                        arrival += previousArrival;
                        if (cpuTime != NA) {
                            cpuTime += previousCpuTime;
                        }
                    }

                    final boolean firstSegment = segmentHits == null;
                    // A new segment opens at the first hit and at every hit carrying a timestamp.
                    if (hit.hasTimestamp() || firstSegment) {
                        final String segmentEnv =
                            firstSegment ? trailwideEnv : lookupHitEnvironment(hit);
                        // A first segment without a timestamp records NA (-1) as its start.
                        final long timestamp = hit.hasTimestamp() ? hit.getTimestamp() : NA;
                        segmentHits = openSegment(segments, segmentEnv, timestamp);
                    }
                    assert segmentHits != null;
                    segmentHits.add(Tuples.triple(ms, arrival, cpuTime));
                    
                    // Previous values carry over segment boundaries, so a delta-coded hit after a
                    // timestamp resolves against the last hit of the earlier segment.
                    previousArrival = arrival;
                    previousCpuTime = cpuTime;
                }
            }
            return segments;
        }
        
        private List<Triple<Milestone, Long, Long>> openSegment(
                final List<Triple<String, Long, List<Triple<Milestone, Long, Long>>>> segments,
                final String segmentEnv, final Long timestamp) {
            final List<Triple<Milestone, Long, Long>> segmentHits = Lists.newLinkedList();
            // The list is returned live, so later hits appended to it land in this segment.
            segments.add(Tuples.triple(segmentEnv, timestamp, segmentHits));
            return segmentHits;
        }

        @Nonnull
        private String lookupHitEnvironment(final TrailProtos.HitMsg hit) {
            return hit.hasEnvironmentRef()
                ? lookupEnvRef(hit.getEnvironmentRef())
                : UNKNOWN_ENVIRONMENT;
        }

        @Nonnull
        private String lookupEnvironment(final TrailProtos.TrailMsg msg) {
            return msg.hasEnvironmentRef()
                ? lookupEnvRef(msg.getEnvironmentRef())
                : UNKNOWN_ENVIRONMENT;
        }
        
        @Nonnull
        private String lookupEnvRef(final int ref) {
            final String env = environments.get(ref);
            // Ids never defined resolve to NA.
            return env == null ? UNKNOWN_ENVIRONMENT : env;
        }

        private void updateDefinitions(final List<TrailProtos.DefinitionsMsg> definitions) {
            // A repeated id overwrites its earlier mapping; definitions of other types are
            // ignored.
            for (final TrailProtos.DefinitionsMsg defs : definitions) {
                for (final TrailProtos.DefintionMsg def : defs.getDefinitionList()) {
                    final TrailProtos.DefinitionType type = def.getType();
                    final int key = def.getId();
                    final String val = def.getValue();
                    if (TrailProtos.DefinitionType.MILESTONE.equals(type)) {
                        milestones.put(key, Milestone.valueOf(val));
                    } else if (TrailProtos.DefinitionType.ENVIRONMENT.equals(type)) {
                        environments.put(key, val);
                    }
                }
            }
        }
    }
}
