/*
 * Static helpers for varargs hashing through Arrays.hashCode, for null-safe equality, and for
 * building strings of the form SimpleName{key=value, ...}.
 */
package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Objects {
	public static int hashCode(Object... values) {
		return Arrays.hashCode(values);
	}

	public static ToStringHelper toStringHelper(Object holder) {
		return new ToStringHelper(holder);
	}

	/**
	 * True for the same reference, including when both are null. A null first argument against a
	 * non-null second returns false without calling equals.
	 */
	public static boolean equal(Object a, Object b) {
		return (a == b) || (a != null && a.equals(b));
	}

	public static final class ToStringHelper {
		private final Object holder;
		private final List<String> entries;

		private ToStringHelper(Object object) {
			Preconditions.checkNotNull(object);
			this.holder = object;
			this.entries = new ArrayList<>();
		}

		/**
		 * Rejects a null name. A null value is concatenated and prints as "null".
		 */
		public ToStringHelper add(String name, Object value) {
			Preconditions.checkNotNull(name);
			this.entries.add(name + "=" + value);
			return this;
		}

		@Override
		public String toString() {
			// For example, a holder of class Point with add("x", 1) and add("y", null) yields
			// Point{x=1, y=null}. The separator goes only between entries, and with no entries the
			// result is Point{}.
			StringBuilder builder = new StringBuilder(100).append(this.holder.getClass().getSimpleName()).append('{');
			int size = this.entries.size();
			for (int i = 0; i < size; i++) {
				builder.append(this.entries.get(i));
				if (i < size - 1) {
					builder.append(", ");
				}
			}
			return builder.append('}').toString();
		}
	}
}
