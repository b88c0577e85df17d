package ch.ipi.hello;

/** Local business interface of the hello services, selected by their {@code @Named} name. */
public interface Service {
  /**
   * The return type is Object, so each implementation chooses its own result.
   */
  Object hello();
}
