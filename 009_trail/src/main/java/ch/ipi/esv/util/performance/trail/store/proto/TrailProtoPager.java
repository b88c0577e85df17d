package ch.ipi.esv.util.performance.trail.store.proto;

import ch.ipi.esv.util.io.pager.Pager;
import ch.ipi.esv.util.io.pager.Pagers;
import ch.ipi.esv.util.performance.trail.Milestone;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang3.Validate;

/**
 * Stores {@link Trail}s.
 */
public class TrailProtoPager extends Pagers.QueuedPager<Trail> {
    
    private final Pager<Message> delegate;
    /**
     * Maps each value already given an id on the current page; ids in it may be referenced without
     * repeating their definition.
     */
    private ReferenceInventory pageInventory;
    
    @Inject
    public TrailProtoPager(final Pager<Message> delegate) {
        super();
        
        Validate.notNull(delegate);
        
        this.delegate = delegate;
        
        // Opens the first page before any put.
        newPage();
    }
    
    // beware: be very sure, you know where this method is called
    private void freshInventory() {
        // An empty inventory makes the next message define every environment and milestone it
        // refers to.
        pageInventory = new ReferenceInventory();
    }
    
    protected void internalNewPage() {
        delegate.newPage();
        // Definitions from an earlier page are not reused, so each page carries its own.
        freshInventory();
    }
    
    protected void internalClose() throws IOException {
        delegate.close();
    }

    @Override
    protected void internalPut(final Trail trail) {
        // Visiting assigns ids, marking each value as either newly created or already in the
        // inventory.
        final MessageBuilder visit = MessageBuilder.visit(pageInventory, trail);
        final TrailProtos.TrailMsg.Builder tm = visit.getTrailMsg();
        final TrailProtos.DefinitionsMsg.Builder created = visit.getCreatedDefinitions();
        // The first attempt carries only new definitions, relying on earlier messages on this page
        // for the rest.
        if (created != null) {
            tm.addDefinitions(created);            
        }
        // Building from a clone keeps tm open for the existing definitions added below.
        final TrailProtos.TrailMsg msg = tm.clone().build();
        
        final boolean fit = delegate.putIfFit(msg);
        // If the message does not fit, it is written again carrying the existing definitions too,
        // so it defines every id it uses.
        if (!fit) {
            try {
                final TrailProtos.DefinitionsMsg.Builder existing = visit.getExistingDefinitions();
                if (existing != null) {
                    tm.addDefinitions(existing);
                    delegate.put(tm.build());
                } else {
                    delegate.put(msg);
                }
            } finally {
                // beware: tm might contain references, which are not yet defined on disk
                // these references must be defined at some latter point in time, which is of course
                // too late. For this reason we have to discard all previous definitions.
                // in other words: all existing references must be recreated at the next 'put'
                // but not until next page start, otherwise subsequent pageInventory hits would not
                // be able to reference those (just) created objects - not until the creating
                // message has been physically written to disk.
                // A message that was never written defined nothing either.
                freshInventory();
            }
        }
    }
    
    private static class ReferenceInventory {
        /**
         * Static, so ids keep growing across inventories and pagers and are never reused after the
         * inventory is reset.
         */
        private static AtomicInteger idSequence = new AtomicInteger();
        
        private final Map<String, Map.Entry<String, Integer>> environments = Maps.newHashMap();
        private final Map<Milestone, Map.Entry<Milestone, Integer>> milestones = Maps.newHashMap();
        
        public int getEnvironmentRef(final MessageBuilder visit, final String environmentDescription) {
            final Map.Entry<String, Integer> existing = environments.get(environmentDescription);
            // A hit is recorded as existing so its definition can be repeated if the message must
            // stand alone.
            if (existing != null) {
                visit.existingEnvs.add(existing);
                return existing.getValue();
            }
            final int ref = idSequence.getAndIncrement();
            final Map.Entry<String, Integer> fresh =
                Maps.<String, Integer>immutableEntry(environmentDescription, ref);
            final Map.Entry<String, Integer> previous = environments.put(environmentDescription, fresh);
            // Each value is stored once per inventory; a repeat always takes the lookup branch
            // above.
            assert previous == null;
            visit.createdEnvs.add(fresh);
            return fresh.getValue();
        }
        
        public int getMilestoneRef(final MessageBuilder visit, final Milestone m) {
            final Map.Entry<Milestone, Integer> existing = milestones.get(m);
            if (existing != null) {
                visit.existingMS.add(existing);
                return existing.getValue();
            }
            final int ref = idSequence.getAndIncrement();
            final Map.Entry<Milestone, Integer> fresh =
                Maps.<Milestone, Integer>immutableEntry(m, ref);
            final Map.Entry<Milestone, Integer> previous = milestones.put(m, fresh);
            assert previous == null;
            visit.createdMS.add(fresh);
            return fresh.getValue();
        }
    }
    
    private static class MessageBuilder implements Trail.MilestoneVisitor {
        /**
         * Both sentinels mean nothing is pending for the next hit.
         */
        private static final long NA = -1;
        private static final int NO_REF = -1;
        
        private final TrailProtos.TrailMsg.Builder current = TrailProtos.TrailMsg.newBuilder();
        
        private final ReferenceInventory inventory;
        private final List<Map.Entry<String, Integer>> existingEnvs = Lists.newArrayListWithCapacity(2);
        /**
         * Created entries keep their insertion order, so definitions are written in the order ids
         * were assigned.
         */
        private final List<Map.Entry<String, Integer>> createdEnvs = Lists.newLinkedList();
        private final List<Map.Entry<Milestone, Integer>> existingMS = Lists.newArrayListWithCapacity(32);
        private final List<Map.Entry<Milestone, Integer>> createdMS = Lists.newLinkedList();
        
        private int nextMilestoneEnvRef = NO_REF;
        private long nextMilestoneMillis = NA;
        
        private long previousArrival = NA;
        private long previousCpuTime = NA;
        
        private MessageBuilder(final ReferenceInventory inventory) {
            this.inventory = inventory;
        }
        
        @Nonnull
        TrailProtos.TrailMsg.Builder getTrailMsg() {
            return current;
        }
        
        @CheckForNull
        TrailProtos.DefinitionsMsg.Builder getExistingDefinitions() {
            return buildDefinitonsMessage(existingEnvs, existingMS);
        }
        
        @CheckForNull
        TrailProtos.DefinitionsMsg.Builder getCreatedDefinitions() {
            return buildDefinitonsMessage(createdEnvs, createdMS);
        }
        
        @CheckForNull
        private TrailProtos.DefinitionsMsg.Builder buildDefinitonsMessage(
                final Iterable<Map.Entry<String, Integer>> envs,
                final Iterable<Map.Entry<Milestone, Integer>> milestones) {
            // Returns null when nothing was referenced, so no empty definitions block is added.
            if (Iterables.isEmpty(envs) && Iterables.isEmpty(milestones)) {
                return null;
            }
            final TrailProtos.DefinitionsMsg.Builder defs = TrailProtos.DefinitionsMsg.newBuilder(); 
            for (final Map.Entry<String, Integer> p : envs) {
                final Integer id = p.getValue();
                final String value = p.getKey();
                defs.addDefinition(TrailProtos.DefintionMsg.newBuilder()
                    .setType(TrailProtos.DefinitionType.ENVIRONMENT)
                    .setId(id)
                    .setValue(value));
            }
            for (final Map.Entry<Milestone, Integer> p : milestones) {
                final Integer id = p.getValue();
                final String value = p.getKey().getName();
                defs.addDefinition(TrailProtos.DefintionMsg.newBuilder()
                    .setType(TrailProtos.DefinitionType.MILESTONE)
                    .setId(id)
                    .setValue(value));
            }
            return defs;
        }

        @Override
        public void startSegment(
                final String environmentDescription, final long startMillis) {
            final int envRef = inventory.getEnvironmentRef(this, environmentDescription);
            // The first segment's environment goes on the trail as a whole; later segments put
            // theirs on their first hit.
            if (current.hasEnvironmentRef()) {
                // current message already has an environment set - this segment must
                // be added as artificial hit from this point on
                nextMilestoneEnvRef = envRef;
            } else {
                // current message has no environment set, yet. This will be applied
                // to trail as a whole
                current.setEnvironmentRef(envRef);
            }
            // in any case start time must be remembered and applied to the next
            // milestone
            nextMilestoneMillis = startMillis;
        }

        @Override
        public void visit(final Milestone m, final Long arrival, final Long cpuTime) {
            final int milestoneRef = inventory.getMilestoneRef(this, m);
            final TrailProtos.HitMsg.Builder hit = TrailProtos.HitMsg.newBuilder()
                .setMilestoneRef(milestoneRef);
            
            // check if there is a start time to be set
            if (nextMilestoneMillis != NA) {
                hit.setTimestamp(nextMilestoneMillis);
                nextMilestoneMillis = NA;
                // if there where a timestamp, previous arrival and cpu time must be
                // considered obsolete
                previousArrival = NA;
                previousCpuTime = NA;
            }
            
            if (nextMilestoneEnvRef != NO_REF) {
                hit.setEnvironmentRef(nextMilestoneEnvRef);
                nextMilestoneEnvRef = NO_REF;
            }
            
            // apply delta compression to arrival
            boolean delta = false;
            // With arrivals 100 then 130, the second is stored as 30 with the delta flag set; 120
            // after 130 is stored as 120 without it.
            if (previousArrival != NA) {
                final long arrivalDelta = arrival - previousArrival;
                // only non-negative deltas allow for compression
                if (arrivalDelta >= 0) {
                    hit.setDelta(true).setArrival(arrivalDelta);
                    delta = true;
                }
            }
            if (!delta) {
                // no delta compression applicable
                hit.setDelta(false).setArrival(arrival);
            }
            previousArrival = arrival;
            
            // A cpu time of -1 means none was measured, and the field is left unset.
            if (cpuTime != NA) {
                // Cpu time follows the arrival's flag, since the reader resolves both from that
                // one flag.
                if (delta) {
                    // delta compression is applied, so cpu time has to be delta compressed as well
                    final long cpuDelta = cpuTime - previousCpuTime;
                    hit.setCpuTime(cpuDelta);
                } else {
                    hit.setCpuTime(cpuTime);
                }
            }
            // Stored even when -1, so the next delta is taken from it.
            previousCpuTime = cpuTime;

            current.addHit(hit);
        }
        
        /**
         * Each trail gets its own builder, but ids come from the shared inventory.
         */
        public static MessageBuilder visit(final ReferenceInventory inventory, final Trail trail) {
            final MessageBuilder msgBuilder = new MessageBuilder(inventory);
            trail.visitMilestones(msgBuilder);
            return msgBuilder;
        }
    }
}
