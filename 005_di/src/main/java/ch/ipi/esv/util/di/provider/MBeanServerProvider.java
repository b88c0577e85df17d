/*
 * Chooses an MBeanServer by one of four preset strategies. The platform strategy skips selection
 * and returns the default server from MBeans. The others ask MBeans.selectMBeanServer with the
 * agent id and filter. When nothing matches, they fall back to the default server, unless
 * onlyAgent is set, in which case get throws. Selection runs again on every get call.
 */
package ch.ipi.esv.util.di.provider;

import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.invoke.MBeans;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import javax.annotation.Nullable;
import javax.management.MBeanServer;

/**
 * {@link IPIProvider} für {@link MBeanServer} wird durch {@link MBeans} bereitgestellt.
 */
public class MBeanServerProvider extends PrettyPrintObject implements IPIProvider<MBeanServer>
{
    private final boolean                   platformServer;
    private final boolean                   onlyAgent;
    private final Predicate<MBeanServer>    filter;
    @Nullable
    private final String                    agentId;

    private MBeanServerProvider(boolean platformServer, boolean onlyAgent, @Nullable String agentId, @Nullable Predicate<MBeanServer> filter)
    {
    	super();
    	
        this.platformServer = platformServer;
        this.onlyAgent      = onlyAgent;
        this.agentId        = agentId;
        // A null filter is replaced by an always-true predicate, so selection never receives null;
        // agentId may stay null.
        this.filter         = filter == null ? Predicates.<MBeanServer>alwaysTrue()
                                             : filter;
    }

    public static MBeanServerProvider defaultServer()
    {
        return new MBeanServerProvider(false, false, null, null);
    }
    /**
     * With onlyAgent true, get throws if no server matches serverAgentId, instead of falling back.
     */
    public static MBeanServerProvider forAgent(boolean onlyAgent, String serverAgentId)
    {
        return new MBeanServerProvider(false, onlyAgent, serverAgentId, null);
    }
    /**
     * Filters with IS_JBOSS and no agent id; if none matches, the default server is used.
     */
    public static MBeanServerProvider preferJBoss()
    {
        return new MBeanServerProvider(false, false, null, MBeans.IS_JBOSS);
    }
    public static MBeanServerProvider platformServer()
    {
        return new MBeanServerProvider(true, false, null, null);
    }

    

    @Override
    public MBeanServer get()
    {
        Predicate<MBeanServer> selector = filter;
        
        // Checked first, so agentId, filter and onlyAgent are ignored by platformServer().
        if (platformServer)
        {
            return MBeans.getDefaultMBeanServer();
        }
        else
        {
            Optional<MBeanServer> mbs = MBeans.selectMBeanServer(agentId, selector);

            if (mbs.isPresent())
            {
                return mbs.get();
            }

            else if (onlyAgent)
            {
                throw new RuntimeException("no JMX server found");
            }
            else
            {
                return MBeans.getDefaultMBeanServer();
            }
        }
    }
}
