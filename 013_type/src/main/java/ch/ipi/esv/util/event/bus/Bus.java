package ch.ipi.esv.util.event.bus;

import com.google.common.eventbus.EventBus;

/** The program's event bus: {@link #post(Object) posts} events to the objects registered with Guava's {@code @Subscribe}. */
public class Bus extends EventBus {
}
