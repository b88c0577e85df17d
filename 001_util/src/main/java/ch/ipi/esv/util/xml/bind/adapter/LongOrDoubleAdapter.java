/*
 * Converts XML text to a Long or a Double and back with toString, passing null through unchanged.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import static com.google.common.base.Throwables.propagate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LongOrDoubleAdapter extends XmlAdapter<String, Number> {
    @Override
    public Number unmarshal(String v) throws Exception {
        if (v == null) {
            return null;
        }

        try {
            // The choice rests only on a dot: "2.5" becomes a Double and "25" a Long, while "1e5"
            // has no dot, fails as a Long, and its NumberFormatException is rethrown unchecked.
            if (v.contains(".")) {
                return Double.valueOf(v);
            } else {
                return Long.valueOf(v);
            }
        } catch (Exception ex) {
            throw propagate(ex);
        }
    }

    @Override
    public String marshal(Number v) throws Exception {
        return (v == null)
                ? null
                : v.toString();
    }
}
