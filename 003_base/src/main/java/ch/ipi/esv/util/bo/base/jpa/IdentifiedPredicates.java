/*
 * Provides two shared Guava predicates over identified objects, each treating a null object the
 * same as a null ID, so they can filter collections that contain null elements.
 */
package ch.ipi.esv.util.bo.base.jpa;

import com.google.common.base.Predicate;

public interface IdentifiedPredicates {

	/*************************************************************************************************** Static Instances */
	Predicate<? super Identified<?>> ID_NULL = new Predicate<Identified<?>>() {
		@Override
		public boolean apply(final Identified<?> input) {
			return (input == null) || (input.getID() == null);
		}
	};

	Predicate<? super Identified<?>> ID_NOT_NULL = new Predicate<Identified<?>>() {
		@Override
		public boolean apply(final Identified<?> input) {
			return (input != null) && (input.getID() != null);
		}
	};

}
