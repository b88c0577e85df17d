/*
 * Converts XML text to Integer and back with Integer.valueOf and toString, passing null through;
 * malformed or out-of-range text throws NumberFormatException.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IntegerAdapter extends XmlAdapter<String, Integer> {
	@Override
	public Integer unmarshal(String v) throws Exception {
		return v == null
				? null
				: Integer.valueOf(v);
	}

	@Override
	public String marshal(Integer v) throws Exception {
		return v == null
				? null
				: v.toString();
	}
}
