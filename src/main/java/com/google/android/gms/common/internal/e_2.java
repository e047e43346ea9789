package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class e_2 {
	/**
	 * Order matters and null elements are allowed; the same values in the same order give the same
	 * hash.
	 */
	public static int a(Object... values) {
		return Arrays.hashCode(values);
	}

	public static b_2 a(Object holder) {
		return new b_2(holder);
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	public static boolean a(Object a, Object b) {
		return (a == b) || (a != null && a.equals(b));
	}

	public static final class b_2 {
		private final Object b;
		private final List<String> a;

		private b_2(Object object) {
			Preconditions.checkNotNull(object);
			this.b = object;
			this.a = new ArrayList<>();
		}

		/**
		 * Entries keep insertion order; a null value prints as "null".
		 */
		public b_2 a(String name, Object value) {
			Preconditions.checkNotNull(name);
			this.a.add(name + "=" + value);
			return this;
		}

		@Override
		public String toString() {
			// For example, a holder of class Foo with x=1 and y=2 prints "Foo{x=1, y=2}".
			StringBuilder holder = new StringBuilder(100).append(this.b.getClass().getSimpleName()).append('{');
			int size = this.a.size();
			for (int i = 0; i < size; i++) {
				holder.append(this.a.get(i));
				if (i < size - 1) {
					holder.append(", ");
				}
			}
			return holder.append('}').toString();
		}
	}
}
