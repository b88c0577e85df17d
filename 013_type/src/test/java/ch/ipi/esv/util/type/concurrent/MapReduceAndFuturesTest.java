/*
 * Tests the batch map-reduce helpers and the future utilities. MapReduce runs a function over the
 * numbers 1 to 100 in batches of a given size. IPIFutures wraps a future in a callable with a time
 * limit, a fallback value and a compensation callback for late results, and chains callables so
 * each starts after the previous one. Synchronize wraps a list so that calls from several threads
 * are serialized. The threaded tests use their own pools and shut them down in finally, so a
 * failed assertion leaves no threads running.
 */
package ch.ipi.esv.util.type.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class MapReduceAndFuturesTest {

  /**
   * 1 to 100 sums to 5050; batch sizes 7, 3 and 9 leave a partial last batch, while 10 divides the
   * list evenly.
   */
  private static final List<Integer> NUMBERS = IntStream.rangeClosed(1, 100).boxed().collect(Collectors.toList());

  @Test void mapReduceSumsTransformsAndCollectsInBatches() {
    assertEquals(BigInteger.valueOf(5050), MapReduce.sum(NUMBERS, 7, Functions.<Integer>identity()));
    List<Integer> squares = NUMBERS.stream().map(i -> i * i).collect(Collectors.toList());
    // transform keeps input order and is compared as a list; collect is compared only as a
    // multiset, so its order is not checked.
    assertEquals(squares, ImmutableList.copyOf(MapReduce.transform(NUMBERS, 3, i -> i * i)));
    assertEquals(ImmutableMultiset.copyOf(squares), ImmutableMultiset.copyOf(MapReduce.collect(NUMBERS, 9, i -> i * i)));
    AtomicInteger mapped = new AtomicInteger();
    // onlyMap runs for its effect; mapped reaching 100 shows as many calls as there are items.
    MapReduce.onlyMap(NUMBERS, 10, i -> mapped.incrementAndGet());
    assertEquals(100, mapped.get());
    // a batch must hold at least one item
    assertThrows(IllegalArgumentException.class, () -> MapReduce.sum(NUMBERS, 0, Functions.<Integer>identity()));
  }

  @Test void timelimitedFallsBackAndCompensatesLater() throws Exception {
    SettableFuture<String> late = SettableFuture.create();
    List<String> compensated = new ArrayList<>();
    FutureCallback<String> compensation = new FutureCallback<String>() {
      @Override public void onSuccess(String result) { compensated.add(result); }
      @Override public void onFailure(Throwable t) { compensated.add("failed"); }
    };
    // late is still unset when call() runs, so after the 10 ms limit it returns "fallback";
    // setting late afterwards hands "late value" to the compensation, which directExecutor runs at
    // once on the setting thread.
    Callable<String> call = IPIFutures.timelimited(late, 10, TimeUnit.MILLISECONDS, "fallback", compensation, MoreExecutors.directExecutor());
    assertEquals("fallback", call.call());
    late.set("late value");
    assertEquals(Arrays.asList("late value"), compensated);

    // An already completed future gives its own value, not the fallback.
    assertEquals("now", IPIFutures.timelimited(Futures.immediateFuture("now"), 1, TimeUnit.SECONDS, "fallback", compensation, MoreExecutors.directExecutor()).call());
    Callable<String> failing = IPIFutures.timelimited(Futures.<String>immediateFailedFuture(new IllegalStateException("broken")),
        1, TimeUnit.SECONDS, "fallback", compensation, MoreExecutors.directExecutor());
    // A failed future is expected to surface as its IllegalStateException, not as the fallback
    // value.
    assertThrows(IllegalStateException.class, failing::call);
    // a compensation is required
    assertThrows(NullPointerException.class, () -> IPIFutures.timelimited(late, 1, TimeUnit.SECONDS, "x", null, MoreExecutors.directExecutor()));
  }

  @Test void sequencedCallablesRunInOrderAndAbortAfterAFailure() throws Exception {
    ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(4));
    try {
      List<Integer> order = Collections.synchronizedList(new ArrayList<>());
      List<Callable<Integer>> tasks = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
        int n = i;
        // Earlier tasks sleep longer (20, 15, 10 and 5 ms), so run in parallel on four threads
        // they would finish in reverse; order 0 to 3 shows each started only after the previous
        // one finished.
        tasks.add(() -> { Thread.sleep(5 * (4 - n)); order.add(n); return n * 10; });
      }
      assertEquals(Arrays.asList(0, 10, 20, 30), Futures.allAsList(IPIFutures.sequenceCallables(executor, tasks)).get(5, TimeUnit.SECONDS));
      assertEquals(Arrays.asList(0, 1, 2, 3), order);

      order.clear();
      List<ListenableFuture<Integer>> broken = IPIFutures.sequenceCallables(executor, Arrays.<Callable<Integer>>asList(
          () -> { order.add(0); return 0; }, () -> { throw new IllegalStateException("second fails"); }, () -> { order.add(2); return 2; }));
      // The second task fails, so the third never runs and its future fails with a cause whose
      // message is "sequence aborted"; order holds only 0.
      ExecutionException aborted = assertThrows(ExecutionException.class, () -> broken.get(2).get(5, TimeUnit.SECONDS));
      assertEquals("sequence aborted", aborted.getCause().getMessage());
      assertEquals(Arrays.asList(0), order);
    } finally {
      executor.shutdownNow();
    }
  }

  @Test void synchronizedWrapperSerializesCalls() throws Exception {
    // Synchronize.wrap puts a List proxy around a plain ArrayList; four threads of 1000 adds each
    // must give exactly 4000 entries, which unsynchronized ArrayList adds do not guarantee.
    List<Integer> shared = Synchronize.wrap(List.class, new ArrayList<Integer>());
    ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(4));
    try {
      List<ListenableFuture<?>> adds = new ArrayList<>();
      for (int t = 0; t < 4; t++) {
        adds.add(executor.submit(() -> { for (int i = 0; i < 1000; i++) shared.add(i); }));
      }
      Futures.allAsList(adds).get(5, TimeUnit.SECONDS);
    } finally {
      executor.shutdownNow();
    }
    assertEquals(4000, shared.size());
    assertTrue(shared.contains(999));
  }
}
