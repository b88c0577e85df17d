/*
 * Converts XML text to Double and back with Double.valueOf and toString, passing null through;
 * malformed text throws NumberFormatException.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoubleAdapter extends XmlAdapter<String, Double> {
	@Override
	public Double unmarshal(String v) throws Exception {
		return (v == null)
				? null
				: Double.valueOf(v);
	}

	@Override
	public String marshal(Double v) throws Exception {
		return (v == null)
				? null
				: v.toString();
	}
}
