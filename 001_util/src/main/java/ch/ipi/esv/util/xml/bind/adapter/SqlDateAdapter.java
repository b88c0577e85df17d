/*
 * Converts XML text to java.sql.Date through DateUtil.toSQLDate and back through Date.toString,
 * passing null through in both directions.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import ch.ipi.esv.util.time.DateUtil;

import java.sql.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SqlDateAdapter extends XmlAdapter<String, Date> {
	@Override
	public Date unmarshal(String v) throws Exception {
		return v == null
				? null
				: DateUtil.toSQLDate(v);
	}

	@Override
	public String marshal(Date v) throws Exception {
		return v == null
				? null
				: v.toString();
	}
}
