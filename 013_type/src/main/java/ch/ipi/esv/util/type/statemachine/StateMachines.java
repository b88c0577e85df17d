/*
 * Builds and queries finite state machines whose transitions can also be filtered by a context
 * object. Text specs are parsed line by line: text after // is cut, lines are split into phrases
 * at ';' and phrases into state sequences at '->'. Each sequence registers its states and the
 * arrows between neighbours on a StateMachineBuilder, with _START marking start states and a
 * leading _ANY letting every state enter the next one. The builder collects representations, start
 * states and transitions keyed by target, expands implied transitions at build time and hands
 * everything to StateMachineImpl. StateMachineImpl copies these into immutable indexes and checks
 * that every referenced state has a representation. Static helpers check transitions by
 * representation, tabulate all valid transitions, derive initial and terminal states from that
 * table and cache parsed machines by spec text.
 */
package ch.ipi.esv.util.type.statemachine;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.bridge.function.Consu;
import ch.ipi.esv.util.type.builder.Builder;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.IPILists;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.io.CharSource;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//CHECKSTYLE:OFF Utility class
public class StateMachines {

    private static final Logger LOG = LoggerFactory.getLogger(StateMachines.class);

    private StateMachines() {
        // utility class
    }

    /**
     * Check a transition given by the representations of its states
     * 
     * @param stateMachine
     * @param from
     *            The representation of the initial state.
     * @param to
     *            The representation of the target state.
     * @param context
     *            The Object to be filtered by the state machine.
     * @return True if it is a valid transition, false otherwise
     */
    public static <S, R, T> boolean isValidTransition(StateMachine<S, R, T> stateMachine, R from,
            R to, @Nullable T context) {

        // Both representations are parsed before either is checked, and an unknown one makes
        // Validate throw IllegalArgumentException naming it rather than returning false.
        Optional<S> f = stateMachine.parseState(from);
        Optional<S> t = stateMachine.parseState(to);

        Validate.isTrue(f.isPresent(), "from state unknown for representation: %s", from);
        Validate.isTrue(t.isPresent(), "to state unknown for representation: %s", to);

        return stateMachine.isValidTransition(f.get(), t.get(), context);
    }

    /**
     * Keeps self-transitions; a cell holds TRUE for each valid from/to pair and is absent
     * otherwise, so callers test with contains rather than for FALSE.
     */
    public static <S, T> Table<S, S, Boolean> buildTransitionTable(StateMachine<S, ?, T> stateMachine,
            @Nullable T context) {
        return buildTransitionTable(stateMachine, false, context);
    }

    private static <S, T> Table<S, S, Boolean> buildTransitionTable(StateMachine<S, ?, T> stateMachine,
            boolean ignoreIdempotentTransitions, @Nullable T context) {

        // Only TRUE cells are ever put, so the table stays sparse, and each ordered pair is
        // visited once, so the immutable builder never receives the same cell twice.
        ImmutableTable.Builder<S, S, Boolean> fromToTable = ImmutableTable.builder();

        Set<S> states = stateMachine.getStates();

        // Asks the machine about every ordered pair with the same context, so n states cost n*n
        // isValidTransition calls: 3 states give 9 checks, or 6 when self-transitions are skipped.
        for (S from : states) {
            for (S to : states) {
                // Skipping from == to leaves self-loops out, so a state whose only incoming or
                // outgoing arrow points to itself still counts as initial or terminal in the
                // caller.
                if (ignoreIdempotentTransitions && from.equals(to)) {
                    continue;
                }
                if (stateMachine.isValidTransition(from, to, context)) {
                    fromToTable.put(from, to, Boolean.TRUE);
                }
            }
        }

        return fromToTable.build();
    }

    /**
     * @param stateMachine
     * @param ignoreIdempotentTransitions
     * @param context
     * @return A tuple of initial and terminal states
     */
    @Nonnull
    public static <S, T> Tuple2<Set<S>, Set<S>> determineInitialAndTerminalStates(StateMachine<S, ?, T> stateMachine,
            boolean ignoreIdempotentTransitions, @Nullable T context) {

        Set<S> states = stateMachine.getStates();
        // Any empty Set equals ImmutableSet.of() under Set.equals, so the filters below test
        // fan-in and fan-out sets for emptiness.
        Set<S> emptySet = ImmutableSet.of();
        // Built once and shared by both fan functions; each filter then looks up one column or row
        // per state.
        Table<S, S, Boolean> tt = buildTransitionTable(stateMachine, ignoreIdempotentTransitions, context);

        // Initial states have an empty fan-in and terminal states an empty fan-out: for states A
        // and B with A->B and B->B, A is initial, and B is terminal only when idempotent
        // transitions are ignored, since otherwise B's fan-out is {B}.
        Set<S> initial = FluentIterable.from(states)
                .filter(Predicates.compose(Predicates.equalTo(emptySet), fanIn(tt))).toSet();
        Set<S> terminal = FluentIterable.from(states)
                .filter(Predicates.compose(Predicates.equalTo(emptySet), fanOut(tt))).toSet();

        return Tuples.pair(initial, terminal);
    }

    /**
     * states that can transit to the given state
     * 
     * @param transitionTable
     */
    @Nonnull
    @VisibleForTesting
    static <S> Function<S, Set<S>> fanIn(final Table<S, S, Boolean> transitionTable) {
        // Reads column 'to', which maps each source state to its cell value; a state never used as
        // a target yields an empty column and so an empty set, and the copy detaches the result
        // from the table.
        return new Function<S, Set<S>>() {

            @Override
            public Set<S> apply(S to) {
                assert to != null;
                return ImmutableSet.copyOf(Maps.filterValues(
                        transitionTable.column(to), Predicates.equalTo(Boolean.TRUE)).keySet());
            }
        };
    }

    /**
     * states that the given state can transit to
     * 
     * @param transitionTable
     */
    @Nonnull
    @VisibleForTesting
    static <S> Function<S, Set<S>> fanOut(final Table<S, S, Boolean> transitionTable) {
        // Mirror of fanIn using row 'from', the targets stored under this source; a state with no
        // outgoing cells yields an empty set.
        return new Function<S, Set<S>>() {

            @Override
            public Set<S> apply(S from) {
                assert from != null;
                return ImmutableSet.copyOf(Maps.filterValues(
                        transitionTable.row(from), Predicates.equalTo(Boolean.TRUE)).keySet());
            }
        };
    }

    /**
     * @param duration
     * @param unit
     * @param configurator Configurator for StateMachineBuilder of value-type {@link String}
     * @return A loading cache, using the char-seq-spec as key type
     * @see #loadSpecFromResource(Class, String)
     */
    @Nonnull
    public static <T> LoadingCache<String, StateMachine<String, String, T>> cacheBySpec(
            long duration, TimeUnit unit,
            @Nullable final Consu<StateMachineBuilder<String, String, T>> configurator) {

        // The spec text itself is the key, so two specs differing only in whitespace or comments
        // are parsed and cached separately; entries are configured to expire after the given time
        // without access.
        return IPICaches.<String, StateMachine<String, String, T>> builder()
                .expireAfterAccess(duration, unit)
                .build(new CacheLoader<String, StateMachine<String, String, T>>() {

                    @Override
                    public StateMachine<String, String, T> load(String spec) throws Exception {
                        // Parses the spec, then lets the optional configurator adjust the builder,
                        // e.g. withIdempotentTransitions or extra transitions, before build
                        // expands implied transitions and validates.
                        StateMachineBuilder<String, String, T> b = builderFromSpec(CharSource.wrap(spec));
                        if (configurator != null) {
                            configurator.accept(b);
                        }
                        return b.build();
                    }
                });
    }

    /**
     * @return A builder ready to accept states and their representations along with transitions
     *         between these states
     */
    @Nonnull
    public static <S, R, T> StateMachineBuilder<S, R, T> builder() {
        // Starts empty; states must be added before any start or transition refers to them.
        return new StateMachineBuilder<>();
    }

    /**
     * Build a statemachine state-machine with states represented by their {@code toString()}
     * representation.
     * 
     * Note: Each phrase defines its states and the transitions between them in order. Parallel
     * branches can be defined by repeating the prior.
     * 
     * @param spec the DOT-file (without the <tt>digraph dot{</tt> and <tt>}</tt>)
     */
    @Nonnull
    public static <T> StateMachineBuilder<String, String, T> builderFromSpec(CharSource spec) {

        try {

            StateMachineBuilder<String, String, T> b = builder();
            // The pipeline runs lazily over the lines: cut '//' comments, split on ';' into
            // phrases, split each phrase on '->' into states. A line 'a -> b; _START -> a // x'
            // yields [a, b] and [_START, a].
            for (List<String> stateSeq : buildStateSequences(
                    splitPhrases(removeComments(spec.readLines())))) {

                // Sequences are added in spec order; a state named in several phrases is
                // registered each time, but its representation stays single because the multimap
                // ignores a repeated pair.
                addStateSeq(b, stateSeq);
            }

            // Runs after all sequences so every _START arrow exists: with _START -> a, a becomes a
            // start state and _START leaves the known states. spec.read() reads the source a
            // second time to keep the raw text as the specification.
            return b.startsAsTransitionsFrom("_START").specification(spec.read());

        } catch (IOException e) {
            // An IOException from reading the source is rethrown unchecked.
            throw Throwables.propagate(e);
        }

    }

    /**
     * Registers the states of one phrase and an arrow from each state to its successor; a leading
     * _ANY makes the state after it reachable from every state.
     */
    private static <T> void addStateSeq(StateMachineBuilder<String, String, T> b, List<String> stateSeq) {

        int n = stateSeq.size();

        // indexOf gives -1 when _ANY is absent and 0 when it leads, so any later position fails
        // the check below with IllegalArgumentException.
        int anyIndex = stateSeq.indexOf("_ANY");
        Validate.isTrue(anyIndex < 1, "_ANY state is only allowed in first position");

        if (anyIndex == 0) {

            // For [_ANY, x, y], x is registered with itself as representation before
            // transitionAnyTo, since that call requires a known state, then [x, y] is processed
            // normally, adding y and x -> y.
            List<String> remaining = stateSeq.subList(anyIndex + 1, n);
            // A lone _ANY phrase has nothing after it and falls through, so '_ANY' is then
            // registered as an ordinary state.
            if (!remaining.isEmpty()) {
                // Allow for dynamic states (in addition to static ones)
                String to = remaining.get(0);
                addStateSeq(b.state(to, to).transitionAnyTo(to), remaining);
                // Returning here keeps _ANY itself from being registered as a state.
                return;
            }

        }

        // statically defined state sequence

        b.statesWithToStringRepresentation(stateSeq);

        // The preceding call has already registered the states, which transition requires. Each
        // state is paired with its successor: [a, b, c] gives a -> b and b -> c, while a one-state
        // phrase only declares the state.
        if (n > 1) {
            // also generate transitions in order
            b.transitions(IPILists.zip(stateSeq.subList(0, n - 1), stateSeq.subList(1, n)));

        }

    }

    private static FluentIterable<String> removeComments(Iterable<String> lines) {
        return FluentIterable.from(lines).transform(new Function<String, String>() {

            @Override
            public String apply(String line) {
                assert line != null;
                // substringBefore returns the whole line when it has no '//' and an empty string
                // when the line starts with it; such empty text is dropped later by splitPhrases.
                return StringUtils.substringBefore(line, "//");

            }
        });
    }

    private static FluentIterable<String> splitPhrases(FluentIterable<String> lines) {
        return lines.transformAndConcat(new Function<String, Iterable<String>>() {

            @Override
            public Iterable<String> apply(String line) {
                assert line != null;
                // Phrases are split per line, so a phrase cannot continue on the next line; blank
                // lines and trailing ';' produce empty pieces that omitEmptyStrings discards.
                return Splitter.on(';')
                        .trimResults()
                        .omitEmptyStrings()
                        .split(line);

            }
        });
    }

    private static FluentIterable<List<String>> buildStateSequences(FluentIterable<String> phrases) {
        return phrases.transform(new Function<String, List<String>>() {

            @Override
            public List<String> apply(String phrase) {
                assert phrase != null;
                // 'a -> b -> c' becomes [a, b, c]; a phrase without an arrow yields a single
                // state, and empty pieces, as in 'a -> -> b', are dropped, giving [a, b].
                return Splitter.onPattern("->")
                        .trimResults()
                        .omitEmptyStrings()
                        .splitToList(phrase);
            }
        });
    }

    /**
     * @return The default state-machine for the submission-process
     */
    @Nonnull
    public static <T> StateMachineBuilder<String, String, T> getSubmissionWorkflow() {
        // Returns the unbuilt builder so callers can add configuration before build; the resource
        // path is resolved relative to this class.
        return builderFromSpec(fromResource(StateMachines.class, "/statemachines/submission.dot"));
    }

    /**
     * @param contextClass
     * @param resourceName
     * @return The CharSeq-spec for the corresponding state-machine
     * 
     * @see #builderFromSpec(CharSource)
     * @see #cacheBySpec(long, TimeUnit, Consu)
     */
    @Nonnull
    public static CharSource loadSpecFromResource(Class<?> contextClass, String resourceName) {
        try {
            // Reads the whole resource now and wraps the text, so the returned source no longer
            // touches the resource and its read() text can serve as a cacheBySpec key.
            return CharSource.wrap(fromResource(contextClass, resourceName).read());
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * @param contextClass
     * @param resourceName
     * @return The CharSource representing the state-machine spec
     */
    @Nonnull
    private static CharSource fromResource(Class<?> contextClass, String resourceName) {
        // Resources.getResource throws IllegalArgumentException when the resource is not found;
        // the returned source is lazy and decodes UTF-8 on each read.
        return Resources.asCharSource(Resources.getResource(contextClass, resourceName), Charsets.UTF_8);
    }

    /**
     * Mutable collector of states, representations, start states and transitions; every start
     * state and transition endpoint must be registered as a state first, and build freezes a copy
     * into a StateMachineImpl.
     */
    public static class StateMachineBuilder<S, R, T> extends PrettyPrintObject implements Builder<StateMachine<S, R, T>> {

        /**
         * Null until specification is called; build wraps it with Optional.fromNullable.
         */
        private CharSequence specification;
        /**
         * Insertion-ordered and free of repeated pairs; the first representation added for a state
         * becomes its default, the rest its synonyms, and the keys are the known states.
         */
        private final Multimap<S, R> representationsByState = LinkedHashMultimap.create();
        private final Set<S> startStates = Sets.newLinkedHashSet();
        /**
         * Keyed by target state with the allowed source states as values, matching the lookup in
         * StateMachineImpl.isValidTransition.
         */
        private final SetMultimap<S, S> validFromsByTo = HashMultimap.create();
        /**
         * Targets reachable from every state; expanded into concrete transitions only in build, so
         * states added later are covered too.
         */
        private final Set<S> validTosFromAny = Sets.newLinkedHashSet();
        /**
         * When set, build adds s -> s for each known state.
         */
        private boolean addIdempotentTransitions = false;

        /**
         * @return The names of known states, ie snapshot of previously added states
         */
        @Nonnull
        public Set<S> getKnownStates() {
            // A state counts as known once it has at least one representation; knownState and
            // knownStates check against this set.
            return representationsByState.keySet();
        }

        /**
         * Add implicit idempotent transitions to the builder-result of {@link #build()}
         * 
         * @return this builder
         */
        @Nonnull
        public StateMachineBuilder<S, R, T> withIdempotentTransitions() {
            addIdempotentTransitions = true;
            return this;
        }

        /**
         * @param spec The representation of the state-machine (eg a DOT-file)
         */
        @Nonnull
        public StateMachineBuilder<S, R, T> specification(CharSequence spec) {
            specification = spec;
            return this;
        }

        /** Add a state with the given alias */
        @Nonnull
        public StateMachineBuilder<S, R, T> state(S state, R representation) {
            this.representationsByState.put(state, validRepresentation(state, representation));
            return this;
        }

        /** Add states with the given representations */
        @Nonnull
        public StateMachineBuilder<S, R, T> states(Multimap<? extends S, ? extends R> reprsByState) {
            // Each pair is put directly; a pair already present is ignored by the multimap.
            this.representationsByState.putAll(reprsByState);
            return this;
        }

        /**
         * @param representationBuilder Used to generate representations that will be used to annotate diagrams
         */
        @Nonnull
        public StateMachineBuilder<S, R, T> states(
                Function<? super S, ? extends R> representationBuilder, Iterable<? extends S> states) {
            for (S s : states) {
                // The function is applied once per state, and its result must be non-null.
                representationsByState.put(s, validRepresentation(s, representationBuilder.apply(s)));
            }
            return this;
        }

        /** Add states where the representation is created by calling {@code toString} on the states */
        @SuppressWarnings("unchecked")
        @Nonnull
        public StateMachineBuilder<S, String, T> statesWithToStringRepresentation(Iterable<? extends S> states) {

            // Guards the unchecked cast below: the builder can only be retyped to String
            // representations if every representation already present is a String.
            Validate.isTrue(Iterables.all(representationsByState.values(), Predicates.instanceOf(String.class)),
                    "all representations must be strings before");

            // Same instance under the String representation type; the returned builder and this
            // one share all fields.
            StateMachineBuilder<S, String, T> thisWithStringReps =
                    (StateMachineBuilder<S, String, T>) Casting.cast(this);
            thisWithStringReps.states(Functions.toStringFunction(), states);

            return thisWithStringReps;
        }

        @Nonnull
        public StateMachineBuilder<S, R, T> start(S state) {
            // Unknown states are rejected with IllegalArgumentException, so states must be added
            // first.
            startStates.add(knownState(state));
            return this;
        }

        @Nonnull
        public StateMachineBuilder<S, R, T> starts(Collection<S> states) {
            startStates.addAll(knownStates(states));
            return this;
        }

        /**
         * Turns arrows leaving a pseudo-state into start states, then drops the pseudo-state's
         * representations so it is no longer known; call it after every arrow from it has been
         * added, because adding one later would fail the known-state check.
         */
        @Nonnull
        public StateMachineBuilder<S, R, T> startsAsTransitionsFrom(S state) {

            // entries() is a live view, so removing from it removes the transition from the
            // multimap; looping over a copy avoids changing the view while iterating it.
            Set<Map.Entry<S, S>> transitions = validFromsByTo.entries();

            for (Map.Entry<S, S> toAndFrom : Lists.newArrayList(transitions)) {
                // Entries are to -> from, so a value equal to the pseudo-state marks an arrow
                // leaving it, and its key becomes a start state.
                if (toAndFrom.getValue().equals(state)) {
                    start(toAndFrom.getKey());
                    transitions.remove(toAndFrom);
                }
            }

            // remove the START state representation
            representationsByState.removeAll(state);
            return this;
        }

        @Nonnull
        public StateMachineBuilder<S, R, T> transition(S from, S to) {
            // Stored as to -> from; both ends must be known, and repeating a pair has no effect in
            // the set multimap.
            validFromsByTo.put(knownState(to), knownState(from));
            return this;
        }

        @Nonnull
        public StateMachineBuilder<S, R, T> transitions(Iterable<? extends Tuple2<? extends S, ? extends S>> fromTos) {
            for (Tuple2<? extends S, ? extends S> fromTo : fromTos) {
                transition(fromTo.getFirst(), fromTo.getSecond());
            }
            return this;
        }

        /**
         * Allow transition to the given state from any other state.
         * 
         * In particular this means that any state can preceed the given state.
         */
        @Nonnull
        public StateMachineBuilder<S, R, T> transitionAnyTo(S to) {
            // Records only the target, which must be known; build later adds s -> to for each
            // known state s, including to itself.
            validTosFromAny.add(knownState(to));
            return this;
        }

        @SuppressWarnings("unused")
        @Nonnull
        protected R validRepresentation(S state, R representation) {
            // Validate.notNull throws NullPointerException naming the state; protected so
            // subclasses can tighten the rule.
            return Validate.notNull(representation, "representation for %s cannot be null", state);
        }

        @SuppressWarnings("unused")
        @Nonnull
        protected S knownState(S state) {
            // Throws IllegalArgumentException for a state without a representation and returns the
            // argument for inline use.
            Validate.isTrue(getKnownStates().contains(state), "state must be introduced first");
            return state;
        }

        @SuppressWarnings("unused")
        @Nonnull
        protected <C extends Collection<S>> C knownStates(C states) {
            Validate.isTrue(getKnownStates().containsAll(states), "states must be introduced first");
            return states;
        }

        /**
         * Known states a, b and any-target x, with idempotent transitions on, give a->a, a->x,
         * b->b, b->x and x->x, repeats collapsing in the set multimap. Only states known at build
         * time take part, so a _START pseudo-state already removed gets none.
         */
        protected void addImpliedTransitions() {

            Set<S> knownsStates = getKnownStates();

            for (S s : knownsStates) {
                if (addIdempotentTransitions) {
                    transition(s, s);
                }
                for (S validToFromAny : validTosFromAny) {
                    transition(s, validToFromAny);
                }
            }
        }

        @Override
        public StateMachine<S, R, T> build() {
            // Implied transitions are written into this builder itself; building again adds
            // nothing new unless states were added in between. The representation copy keeps
            // insertion order, which fixes default and synonym order.
            addImpliedTransitions();
            return create(Optional.fromNullable(specification), ImmutableListMultimap.copyOf(representationsByState),
                    startStates, validFromsByTo);
        }

        @Nonnull
        protected StateMachine<S, R, T> create(Optional<CharSequence> spec,
                ListMultimap<S, R> repsByState, Set<S> starts, SetMultimap<S, S> transitionsFromsByTo) {
            // Protected factory hook; subclasses can return a StateMachineImpl subtype that
            // overrides the context filter.
            return new StateMachineImpl<>(spec, repsByState, starts, transitionsFromsByTo);
        }

    }

    /**
     * Immutable machine holding representations per state, a reverse index from representation to
     * state, start states and transitions keyed by target; subclasses can filter transitions by
     * context through the protected isValidTransition overload.
     */
    protected static class StateMachineImpl<S, R, T> extends PrettyPrintObject
            implements StateMachine<S, R, T> {

        private final Optional<CharSequence> specification;
        private final ListMultimap<S, R> representationsByState;
        private final Set<S> startStates;
        /**
         * Reverse index; each representation maps to exactly one state.
         */
        private final Map<R, S> statesByRepresentation;
        private final SetMultimap<S, S> validFromsByTo;

        protected StateMachineImpl(Optional<CharSequence> specification,
                ListMultimap<S, R> representationsByState, Set<S> startStates, SetMultimap<S, S> validFromsByTo) {

            this.specification = specification;
            this.representationsByState = ImmutableListMultimap.copyOf(representationsByState);

            Set<S> states = this.representationsByState.keySet();

            // Every state with a representation is interned first, so equal states coming from
            // start states and transitions are replaced by these canonical instances.
            Interner<S> unique = Interners.newStrongInterner();
            for (S s : states) {
                unique.intern(s);
            }

            // intern start-states
            this.startStates = ImmutableSet.copyOf(Iterables.transform(startStates, Interners.asFunction(unique)));

            // index transitions and ensure no dangling or duplicates on FROM/TOs
            ImmutableSetMultimap.Builder<S, S> fByT = ImmutableSetMultimap.builder();
            // Rebuilding into an immutable set multimap drops repeated arrows; a state without a
            // representation still gets interned here but is caught by checkComplete.
            for (Map.Entry<S, S> toAndFrom : validFromsByTo.entries()) {
                fByT.put(unique.intern(toAndFrom.getKey()), unique.intern(toAndFrom.getValue()));
            }
            this.validFromsByTo = fByT.build();

            // create representation->state-map
            ImmutableMap.Builder<R, S> sByR = ImmutableMap.builder();
            // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so one
            // representation used by two states, e.g. 'x' for both A and B, makes construction
            // fail.
            for (Map.Entry<S, R> e : this.representationsByState.entries()) {
                sByR.put(e.getValue(), unique.intern(e.getKey()));
            }

            this.statesByRepresentation = sByR.build();

            // Runs after indexing; every start state and transition endpoint must have a
            // representation, or the constructor throws IllegalArgumentException.
            checkComplete(states, this.startStates, this.validFromsByTo);

            LOG.debug("statemachine with states: {}", states);
        }

        private static <S> void checkComplete(Set<S> stateWithRepresentations, Set<S> startStates, SetMultimap<S, S> validFromsByTo) {

            Set<S> tos = validFromsByTo.keySet();
            Collection<S> froms = validFromsByTo.values();

            Validate.isTrue(stateWithRepresentations.containsAll(startStates),
                    "missing representation for some state mentioned in STARTs");
            Validate.isTrue(stateWithRepresentations.containsAll(tos),
                    "missing representation for some state mentioned in transition TOs");
            Validate.isTrue(stateWithRepresentations.containsAll(froms),
                    "missing representation for some state mentioned in transition FROMs");

        }

        @Nonnull
        protected List<R> lookupRepresentations(S state) {

            // ListMultimap.get returns an empty list for an unknown state, which is turned into an
            // exception below.
            List<R> reps = representationsByState.get(state);

            if (reps.isEmpty()) {
                // illegalState throws IllegalArgumentException itself; this throw only matters if
                // a subclass returns the exception instead.
                throw illegalState(state);
            }

            return reps;

        }

        @Override
        public Optional<CharSequence> getSpecification() {
            return specification;
        }

        @Override
        public Set<S> getStates() {
            // States in the order their first representation was added.
            return representationsByState.keySet();
        }

        @Override
        public Set<S> getStartStates() {
            return startStates;
        }

        @Override
        public Optional<S> parseState(R representation) {
            // Absent when no state has this representation.
            return Optional.fromNullable(statesByRepresentation.get(representation));
        }

        @Override
        public R getDefaultRepresentation(S state) {
            // The first representation added for the state; unknown states throw
            // IllegalArgumentException.
            return lookupRepresentations(state).get(0);
        }

        @Override
        public List<R> getSynonyms(S state) {

            List<R> reps = lookupRepresentations(state);
            int n = reps.size();

            // For representations [a, A, alpha] this returns [A, alpha]; a state with one
            // representation has no synonyms.
            return n < 2
                    ? ImmutableList.<R> of()
                    : reps.subList(1, n);

        }

        @Override
        public boolean isValidTransition(S from, S to, T context) {

            // get on an unknown target gives an empty set, so unknown states yield false here
            // rather than an exception.
            boolean hasArrow = validFromsByTo.get(to).contains(from);

            return isValidTransition(hasArrow, from, to, context);
        }

        /**
         * Extension point receiving whether an arrow exists plus the context; the default ignores
         * the context and returns the arrow check.
         */
        @SuppressWarnings("unused")
        protected boolean isValidTransition(boolean hasArrow, S from, S to, @Nullable T context) {
            return hasArrow;
        }

        @SuppressWarnings("unused")
        protected RuntimeException illegalState(S state) {
            throw new IllegalArgumentException("not a valid state: " + state);
        }

    }

}
