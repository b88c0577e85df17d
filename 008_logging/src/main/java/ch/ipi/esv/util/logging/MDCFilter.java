package ch.ipi.esv.util.logging;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Filter putting information of a HTTP servlet request into the SLF4J MDC
 * for the duration of the request. The previous MDC context is restored
 * afterwards.
 */
public class MDCFilter implements Filter
{
    /** The MDC {@code SESSION_ID} key. */
    public static final String MDC_SESSION_ID = "SESSION_ID";

    /** The MDC {@code REMOTE_ADDR} key. */
    public static final String MDC_REMOTE_ADDR = "REMOTE_ADDR";

    public static final String MDC_UID = "UID";

    public static final String MDC_APP_NAME = "APP_NAME";

    public static final String MDC_MODULE_NAME = "MODULE_NAME";

    /**
     * Default header list for remoteAddressOverwrite. It is read once per class load and may hold
     * several comma- or space-separated names.
     */
    private static final String REMOTE_ADDR_OVERWRITE = Tunables.getString(MDCFilter.class,
            "remote_addr_overwrite", "X-Forwarded-For");

    private boolean putSessionId;

    private boolean putRemoteAddress;

    private Set<String> headers;

    private Set<String> remoteAddressOverwriteHeaders;

    /** {@inheritDoc} */
    @Override
    public void init(final FilterConfig conf) throws ServletException
    {
        // With no "headers" init-param, no request headers are copied.
        headers = headerNamesParam(conf, "headers", "");
        putSessionId = booleanParam(conf, "sessionId", true);
        putRemoteAddress = booleanParam(conf, "remoteAddress", true);
        // front-ends may change the remote address, if so, use one of these
        // headers instead
        remoteAddressOverwriteHeaders =
                headerNamesParam(conf, "remoteAddressOverwrite", REMOTE_ADDR_OVERWRITE);
    }

    private Set<String> headerNamesParam(final FilterConfig conf, final String name,
            final String defaultValue)
    {
        final Set<String> h = new HashSet<String>();
        splitByCommaAndWhitespace(stringParam(conf, name, defaultValue), h);
        // An empty result becomes the shared immutable empty set, so callers must not add to it.
        return h.isEmpty() ? Collections.<String>emptySet() : h;
    }

    private String stringParam(final FilterConfig conf, final String name, final String defaultValue)
    {
        final String p = conf.getInitParameter(name);
        return (p == null) ? defaultValue : p;
    }

    private boolean booleanParam(final FilterConfig conf, final String name, final boolean defaultValue)
    {
        final String p = conf.getInitParameter(name);
        // Any value other than a case-insensitive "true" reads as false.
        return (p == null) ? defaultValue : Boolean.valueOf(p);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Puts the following MDC keys for the duration of the chaining of the
     * filter:
     * <ul>
     * <li>SESSION_ID - the session ID, or a request ID if there is no session,
     * will be put only if {@code init-param[sessionId]} is {@code true} (the
     * default)</li>
     * <li>REMOTE_ADDR - the request's remote address, will be put only if
     * {@code init-param[remoteAddress]} is {@code true} (the default)</li>
     * <li>the HTTP headers listed in {@code init-param[headers]}, keyed by
     * header name, upper cased</li>
     * </ul>
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException, ServletException
    {
        // Snapshot taken before any put, so the finally block can restore exactly the caller's
        // context.
        final Map<String, String> pre = MDC.getCopyOfContextMap();
        int numMDCPuts = 0;
        try
        {
            // Non-HTTP requests pass through without MDC changes.
            if (req instanceof HttpServletRequest)
            {
                numMDCPuts = putMdc((HttpServletRequest) req);
            }
            chain.doFilter(req, res);
        }
        finally
        {
            // If nothing was put, the context is left untouched, including anything the chain
            // itself put.
            if (numMDCPuts > 0)
            {
                // A null snapshot means there was no context before, so clearing restores that
                // state.
                if (pre == null)
                {
                    MDC.clear();
                }
                else
                {
                    MDC.setContextMap(pre);
                }
            }
        }
    }

    private int putMdc(final HttpServletRequest req)
    {
        int puts = 0;
        // The returned count only tells doFilter whether a restore is needed.
        puts += putRemoteAddress(req);
        puts += putHeaders(req);
        puts += putSession(req);
        return puts;
    }

    private int putRemoteAddress(final HttpServletRequest req)
    {
        if (!putRemoteAddress)
        {
            return 0;
        }
        MDC.put(MDC_REMOTE_ADDR, findRemoteAddress(req));
        return 1;
    }

    private String findRemoteAddress(final HttpServletRequest req)
    {
        // The first listed header with a non-blank value wins. HashSet order is unspecified when
        // several are present.
        for (final String headerName : remoteAddressOverwriteHeaders)
        {
            final String overwrite = req.getHeader(headerName);
            if (overwrite != null)
            {
                final List<String> addrs = new LinkedList<String>();
                splitByCommaAndWhitespace(overwrite, addrs);
                if (!addrs.isEmpty())
                {
                    // Only the first entry is kept, e.g. "client, proxy1" gives "client".
                    return addrs.get(0);
                }
            }
        }
        // Falls back to the container's address when no overwrite header has a usable value.
        return req.getRemoteAddr();
    }

    private int putHeaders(final HttpServletRequest req)
    {
        if (headers.isEmpty())
        {
            return 0;
        }
        int puts = 0;
        for (final String headerName : headers)
        {
            final String val = req.getHeader(headerName);
            if (val != null)
            {
                // Locale.ENGLISH keeps upper-casing independent of the default locale. The key is
                // the configured name, not the request's spelling.
                MDC.put(headerName.toUpperCase(Locale.ENGLISH), val);
                puts++;
            }
        }
        return puts;
    }

    /**
     * Heuristics to decide whether to put a session ID in the MDC context.
     * Standard behavior is to put the session id taken from the request, unless
     * the request is sessionless. In this case, the hash code, as taken from
     * {@link System#identityHashCode(Object)}, of the
     * {@link javax.servlet.ServletRequest} is put as a psuedo session ID.
     * 
     * @param req the request
     * @return the number of MDC entries put
     */
    private int putSession(final HttpServletRequest req)
    {
        if (!putSessionId)
        {
            return 0;
        }
        // false so logging never creates a session as a side effect.
        final HttpSession session = req.getSession(false);
        if (session == null)
        {
            // without a session, the servlet request identifies the log
            // messages belonging together
            MDC.put(MDC_SESSION_ID, MDCFilter.requestId(req));
            return 1;
        }
        else
        {
            String id = session.getId();
            if (id != null)
            {
                MDC.put(MDC_SESSION_ID, id);
                return 1;
            }
            else
            {
                // A session without an id puts nothing and counts zero.
                return 0;
            }
        }
    }

    /**
     * Creates a request ID useable by {@link MDCFilter} if no session is
     * available.
     * 
     * @param req the request
     * @return the request ID, unique for the given request instance
     */
    private static String requestId(final HttpServletRequest req)
    {
        // "R" prefix plus hex identity hash, e.g. "R1b6d3586". It is stable only for the lifetime
        // of this request object.
        return "R" + Integer.toHexString(System.identityHashCode(req));
    }

    /** {@inheritDoc} */
    @Override
    public void destroy()
    {
    }

    private static void splitByCommaAndWhitespace(final String input, final Collection<String> parts)
    {
        // Each of ',' and ' ' is a separator, and runs collapse, so "a, b,,c" yields a, b, c.
        for (final String part : StringUtils.split(input, ", "))
        {
            // Also strips tabs and other whitespace that the split leaves on a token.
            final String clean = StringUtils.trimToNull(part);
            if (clean != null)
            {
                parts.add(clean);
            }
        }
    }
}
