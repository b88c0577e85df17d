/*
 * Function that turns one result row, given as a list of column values, into a value.
 */
package ch.ipi.esv.util.dao.queryrunner.handler;

import com.google.common.base.Function;

import java.util.List;

public interface RowHandler<T> extends Function<List<Object>, T> {


}
