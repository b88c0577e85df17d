package ch.ipi.esv.util.type;

/**
 * onClose returns C so that registrations can be chained.
 */
public interface WithCloseHandlers<C> {
  /**
   * Run <tt>h</tt> on closing. <tt>h</tt> should not throw an exception.
   *
   * @param h
   *          cleanup performed during close
   * @return the interface this instance implements for convenience
   */
  C onClose(Runnable h);
}
