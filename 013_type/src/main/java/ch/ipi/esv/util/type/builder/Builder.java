package ch.ipi.esv.util.type.builder;

import javax.annotation.Nonnull;

/**
 * The {@link Builder} interface is intended to prepare the creation of an
 * immutable object (and in the ideal case avoid mutation whatsoever). For
 * example an interface {@code SomeData} can have a static subinterface
 * {@code SomeData.Builder} and a static method to handle the state
 * {@code SomeData.builder()} that builds an implementation of
 * {@link SomeData.Builder}. For best results in {@code SomeData.Builder} all
 * {@code with*} and {@code add*} methods return {@code SomeData.Builder} ( or a
 * subtype) to allow for method chaining. The {@code build} method should lock
 * the {@link SomeData.Builder} against changes and return the immutable
 * {@link SomeData} object. A different implementation can be returned also.
 * <p>
 * With this approach you also get a way to prepare data for {@link SomeData} by
 * storing information with builder and encapsulate that information by the
 * {@link SomeData.Builder} subinterface. The {@code with*}-method family should
 * then take a plain {@code String} and set that as the {@code username}. At the
 * {@link SomeData} level you only have the fixed object available, but the
 * {@link SomeData.Builder}-interface exposes the mutators for the data, without
 * having to reproduce the copy-constructor of {@link SomeData} (just implement
 * {@link SomeData#toBuilder()}).
 */
public interface Builder<T> {

  /**
   * Build an instance of the target type that holds the data absorbed from
   * method calls. This can be multiple calls, where earlier calls build the
   * basic object and later calls only mutate that data. Data for creation of
   * the target can come out of the calls which changed the state of the
   * object. A call to build may freeze the builder against further changes,
   * but is not required to do so (for example multiple calls to build can
   * share data when that data itself is immutable which comes out naturally
   * for data types).
   *
   * @return value of type {@link T}, never {@code null}
   */
  @Nonnull
  T build();

}
