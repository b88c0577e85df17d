/*
 * Registers two Counter MBeans under a test domain on a fresh MBeanServer and checks the MBeans
 * helpers that build names, query by pattern, read attributes and invoke operations. Both beans
 * live on one server for the whole test, so later queries see both, and the reset at the end
 * changes bean b's count before the final read.
 */
package ch.ipi.esv.util.type.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.invoke.MBeans.MBeanHelper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;

import org.junit.jupiter.api.Test;

public class MBeansTest {

  /**
   * Standard MBean interface: the getters appear as the attributes Count and Label, and reset as
   * an operation.
   */
  public interface CounterMBean {
    int getCount();

    String getLabel();

    void reset();
  }

  public static class Counter implements CounterMBean {
    private int count;
    private final String label;

    Counter(int count, String label) { this.count = count; this.label = label; }

    @Override public int getCount() { return count; }

    @Override public String getLabel() { return label; }

    @Override public void reset() { count = 0; }
  }

  @Test void findsBeansAndReadsTheirAttributes() throws Exception {
    MBeanServer server = MBeanServerFactory.newMBeanServer();
    server.registerMBean(new Counter(3, "three"), MBeans.name("test:type=Counter,name=a"));
    // The second name is built from a base name and a property map, giving name=b.
    server.registerMBean(new Counter(7, "seven"), MBeans.name("test:type=Counter",
            ImmutableMap.of("name", "b")));

    assertEquals(2, MBeans.findMBeans(server, "test:type=Counter,*").size());
    ObjectInstance b = MBeans.findMBean(server, "test:name=b,*");
    // attributeNames lists only the attributes from the getters, not reset.
    assertEquals(ImmutableSet.of("Count", "Label"), MBeans.attributeNames(server, b).toSet());
    assertEquals(ImmutableMap.of("Count", 7, "Label", "seven"),
            MBeans.getAttributeMap(server, b, Arrays.asList("Count", "Label")));
    assertEquals(2, MBeans.findMBeansWithAttributes(server, "test:*", Arrays.asList("Label")).size());
    // A bean must have every requested attribute; neither has Size, so the result is empty.
    assertTrue(MBeans.findMBeansWithAttributes(server, "test:*", Arrays.asList("Label", "Size")).isEmpty());
    assertEquals(1, MBeans.findMBeansJBossEAPWorkaround(server, "test:name=a,*").size());

    // Bean b is picked by its name property; reset runs through the helper, so the Count read
    // afterwards is 0 instead of 7.
    MBeanHelper helper = MBeanHelper.firstWithNameOrShortName("b",
            MBeanHelper.createAll(server, MBeans.findMBeans(server, "test:*"))).get();
    helper.invoke(MBeans.<Void>operation("reset"));
    assertEquals(0, helper.<Integer>getAttribute("Count"));

    // findMBean throws when the pattern matches no bean.
    assertThrows(NoSuchElementException.class, () -> MBeans.findMBean(server, "test:name=c,*"));
  }
}
