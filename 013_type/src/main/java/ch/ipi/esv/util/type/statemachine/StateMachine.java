package ch.ipi.esv.util.type.statemachine;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In essence a FSA combined with a filter
 * 
 * @param <S>
 *            The base type of the states
 * @param <R>
 *            The base type of the state-representations, eg {@code String} or {@code URI}
 * @param <T>
 *            The context object type
 * 
 *            For an example see
 *            {@linkplain StateMachines#getSubmissionWorkflow()}
 * 
 */
public interface StateMachine<S, R, T> {

    /**
     * @return The specification this statemachine was built from
     */
    @Nonnull
    Optional<CharSequence> getSpecification();

    /**
     * @return The states represented by this statemachine
     */
    @Nonnull
    Set<S> getStates();

    /**
     * @return The subset of initial states of the state machine.
     */
    @Nonnull
    Set<S> getStartStates();

    /**
     * Map the given instance of a state-representation to the corresponding unique state
     * 
     * @param representation
     * @return The state implied by the representation or {@code Optional.absent()} if none
     */
    @Nonnull
    Optional<S> parseState(R representation);

    /**
     * @param state
     * @return A unique cannonical representations of the given state (ie in canonical notation)
     */
    @Nonnull
    R getDefaultRepresentation(S state);

    /**
     * @param state
     * @return A collection of unique synonyms for the given state (ie in alternate notation)
     */
    @Nonnull
    Collection<R> getSynonyms(S state);

    /**
     * Determine if the given state transition is valid for the given object.
     * 
     * This method should be idempotent if the statemachine-spec is idempotent, ie it should make
     * no difference to the result if the provided context-object changes state in the process.
     * 
     * @param from
     * @param to
     * @param context
     *            The Object to be filtered by the {@code StateMachine}
     * @return True if it is a valid transition, false otherwise
     */
    boolean isValidTransition(S from, S to, @Nullable T context);

}
