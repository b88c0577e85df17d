/*
 * Splits an integer range into work batches and records which parts are reported finished.
 * createBatches queues pieces of whatever part of the total is not yet done, workers poll them
 * with takeNextBatch and pass finished ones to reportDone, which adds them to the done set, so a
 * later createBatches queues only what remains. The done set is guarded by the instance lock,
 * while the queue is a concurrent queue polled without it.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Queues;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

public class IntegerRangeProcessing {

	public static interface RangeCompletedCallback {

		public void onBatchDone(IntegerRangeProcessing process);
	}

	private final Range<Integer> total;
	/**
	 * Canonical ranges coalesce in this set, so adjacent reported batches merge into one range.
	 */
	private final RangeSet<Integer> done = TreeRangeSet.create();
	private final Queue<Range<Integer>> batches = Queues.newConcurrentLinkedQueue();

	private IntegerRangeProcessing(final Range<Integer> total) {
		this.total = canonical(total);
	}

	public static IntegerRangeProcessing over(final int minInclusive, final int maxExclusive) {
		return new IntegerRangeProcessing(IPIRanges.range(minInclusive, maxExclusive));
	}

	@CheckReturnValue
	public IntegerRangeProcessing withCallback(final RangeCompletedCallback callback, final Executor e) {
		return new IntegerRangeProcessingCallbackDelegate(this, callback, e);
	}

	@Nonnull
	public Range<Integer> getTotal() {
		return this.total;
	}

	public synchronized int createBatches(final int maxBatchSize) {

		Validate.isTrue(maxBatchSize > 0, "batchSize");

		// Batches still queued from an earlier call are dropped, so the queue reflects the done
		// set as of this call only.
		this.batches.clear();

		int cnt = 0;

		// Each missing range is the part of total outside done: for total 0..10 with 3..5 done and
		// a batch size of 4 this yields 0..3 and 5..10, queued as 0..3, 5..9 and 9..10, and 3 is
		// returned. An empty or fully done total queues nothing and returns 0.
		for (final Range<Integer> missing : this.done.complement().subRangeSet(this.total).asRanges()) {
			cnt += addBatches(maxBatchSize, missing);
		}

		return cnt;
	}

	private int addBatches(final int batchSize, final Range<Integer> r) {

		int cnt = 0;

		final int from = r.lowerEndpoint();
		final int to = r.upperEndpoint();

		for (int l = from; l < to;) {

			final int u = Math.min(l + batchSize, to);

			final boolean added = this.batches.offer(IPIRanges.range(l, u));
			assert added;

			l = u;

			++cnt;
		}

		return cnt;
	}

	@CheckForNull
	public Range<Integer> takeNextBatch() {
		return this.batches.poll();
	}

	public synchronized void reportDone(final Range<Integer> batch) {
		// The batch is clipped to total so nothing outside it enters done; Guava's intersection
		// throws if the batch is not connected to total.
		this.done.add(canonical(this.total.intersection(batch)));
	}

	@Nonnull
	private static Range<Integer> canonical(final Range<Integer> r) {
		return r.canonical(DiscreteDomain.integers());
	}

	@Nonnull
	public synchronized RangeSet<Integer> getDone() {
		return ImmutableRangeSet.copyOf(this.done);
	}

	/**
	 * Returns the finished prefix, the done range holding total's lower endpoint, or else a range
	 * from start to start. Because done is sorted and clipped to total, only its lowest range can
	 * hold that endpoint; with total 0..100 and done 0..30 and 50..60 the result is 0..30.
	 */
	@Nonnull
	public synchronized Range<Integer> getDoneHead() {

		final int start = this.total.lowerEndpoint();

		final Iterator<Range<Integer>> d = this.done.asRanges().iterator();

		if (d.hasNext()) {
			final Range<Integer> lowestDone = d.next();
			if (lowestDone.contains(start)) {
				return lowestDone;
			}
		}

		return IPIRanges.range(start, start);
	}

	/**
	 * Wrapper returned by withCallback: all public methods but withCallback forward to delegate,
	 * so its own inherited done set and queue stay unused, and reportDone then runs the callback
	 * on the executor with this wrapper as argument, once per report.
	 */
	private static class IntegerRangeProcessingCallbackDelegate extends IntegerRangeProcessing implements Runnable {

		private final Executor exec;
		private final RangeCompletedCallback callback;
		private final IntegerRangeProcessing delegate;

		private IntegerRangeProcessingCallbackDelegate(final IntegerRangeProcessing delegate,
				final RangeCompletedCallback callback,
				final Executor exec) {

			super(delegate.total);
			this.delegate = delegate;

			this.callback = callback;
			this.exec = exec;
		}

		@Override
		public void run() {
			this.callback.onBatchDone(this);
		}

		@Override
		public Range<Integer> getTotal() {
			return this.delegate.getTotal();
		}

		@Override
		public int createBatches(final int maxBatchSize) {
			return this.delegate.createBatches(maxBatchSize);
		}

		@Override
		public Range<Integer> takeNextBatch() {
			return this.delegate.takeNextBatch();
		}

		@Override
		public void reportDone(final Range<Integer> batch) {
			this.delegate.reportDone(batch);
			this.exec.execute(this);
		}

		@Override
		public RangeSet<Integer> getDone() {
			return this.delegate.getDone();
		}

		@Override
		public Range<Integer> getDoneHead() {
			return this.delegate.getDoneHead();
		}
	}
}
