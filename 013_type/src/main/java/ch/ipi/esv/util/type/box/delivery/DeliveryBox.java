package ch.ipi.esv.util.type.box.delivery;

import ch.ipi.esv.util.type.box.FutureBox;
import ch.ipi.esv.util.type.box.guard.BoxGuard;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * A one shot container used to implement delivering a value to an expecting consumer.
 * 
 * @param <T>
 *            the type of the transferred item
 */
public class DeliveryBox<T> extends FutureBox<T> implements Delivery<T> {

	private static final long serialVersionUID = 2007741391L;

	/**
	 * transiently holds the task that conveys the value
	 */
	@CheckForNull
	@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "#writeRelace will replace this object")
	private transient RunnableFuture<T> delivery = null;

	/**
	 * _can_ be accessed from multiple threads. Happens-before edges are established by the involved {@link RunnableFuture}.
	 */
	@Nullable
	private volatile Object latchedValue;

	/**
	 * when true, then the {@link #latchedValue} holds an exception, otherwise the {@link #latchedValue} holds a value
	 */
	private volatile boolean valueIsException = false;

	private DeliveryBox(RunnableFuture<T> delivery, @Nullable BoxGuard guard) {
		super(delivery, guard);
		this.delivery = delivery;
	}

	/**
	 * @param <T>
	 *            the transfered type
	 * @return an empty delivery box.
	 */
	public static <T> DeliveryBox<T> create() {
		return create(null);
	}

	/**
	 * @param <T>
	 *            the transfered type
	 * @param guard
	 *            the guard that may cancel this boxes value upon timeout
	 * @return an empty delivery box.
	 */
	public static <T> DeliveryBox<T> create(@Nullable BoxGuard guard) {
		// The task must read this box's value, but the box needs the task for its super
		// constructor. The holder breaks that cycle and is filled before create returns, so no
		// delivery can run the task while it is empty.
		AtomicReference<DeliveryBox<T>> boxHolder = new AtomicReference<>();
		DeliveryBox<T> box = new DeliveryBox<>(createDeliverTask(boxHolder), guard);
		boxHolder.set(box);
		return box;
	}

	/**
	 * @see #isDone()
	 */
	@Override
	protected Object writeReplace() {
		// The transient task is not restored on deserialization, so a box that is not yet done,
		// and whose consumer may still wait, must not be serialized.
		if (!isDone()) {
			throw new IllegalStateException("the value was not delivered upon attempted serialization");
		}
		return super.writeReplace();
	}

	@Override
	public void deliverValue(@Nullable T value) {
		deliver(value, false);
	}

	@Override
	public void deliverException(Throwable exception) {
		Validate.notNull(exception);
		deliver(exception, true);
	}

	/**
	 * @param <T>
	 *            the type of the transferred value
	 * @return a new {@link RunnableFuture} that conveys the to be delivered value to clients.
	 */
	private static final <T> RunnableFuture<T> createDeliverTask(final AtomicReference<DeliveryBox<T>> box) {
		return new FutureTask<>(new Callable<T>() {
			@Override
			public T call() throws Exception {
				// This runs inside delivery.run(), so an exception thrown by getLatchedValue
				// becomes the failure of the future rather than of the deliverer.
				return box.get().getLatchedValue();
			}
		});
	}

	/**
	 * establishes a happens-before edge to all access trough {@link #getLatchedValue()} (i.e. access through {@code #isDelivered}
	 * , {@link #getValue()} and other methods that invoke {@link #getLatchedValue()} internally ), by making a call to the
	 * {@link RunnableFuture#run()} method.
	 * 
	 * @param value
	 *            the to be delivered value
	 * @param exception
	 *            whether the value holds an exception or not.
	 */
	private synchronized void deliver(@Nullable Object value, boolean exception) {
		// Only one delivery succeeds: a second call throws IllegalStateException, and a delivery
		// into a cancelled box throws CancellationException after dropping the task.
		if (isDone()) {
			if (isCancelled()) {
				delivery = null; // free memory
				throw new CancellationException("delivering into a canceled box, ignoring the value");
			}
			throw new IllegalStateException("delivery is not allowed in the 'done' state");
		}
		// Both fields are written before run(), so the callable and every reader after the future
		// completes see the value together with its flag.
		latchedValue = value;
		valueIsException = exception;
		assert delivery != null;
		delivery.run();
		delivery = null; // free memory
	}

	/**
	 * @return the latched value in this box.
	 * @throws Exception
	 *             in case this box holds exceptional condition.
	 */
	protected T getLatchedValue() throws Exception {
		Object value = latchedValue;
		if (valueIsException) {
			assert value != null;
			// deliverException accepts any Throwable, but this cast only lets an Exception
			// through.
			throw (Exception) value;
		}

		@SuppressWarnings("unchecked")
		T valueAsT = (T) value;
		return valueAsT;
	}
}
