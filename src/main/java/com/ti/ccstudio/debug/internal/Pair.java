/*
 * Holds two values as one object that compares, hashes and prints by both parts, so pairs work as
 * map keys; null parts are allowed throughout.
 */
package com.ti.ccstudio.debug.internal;

import java.util.Objects;

/** An immutable pair of values. */
public class Pair<A, B> {
	public final A fFirst;
	public final B fSecond;

	public Pair(A first, B second) {
		fFirst = first;
		fSecond = second;
	}

	@Override
	public boolean equals(Object o) {
		// Type arguments play no part here, so pairs with equal parts match even when declared
		// with different types; for example, (1, null) equals (1, null).
		return o instanceof Pair && Objects.equals(fFirst, ((Pair<?, ?>) o).fFirst)
				&& Objects.equals(fSecond, ((Pair<?, ?>) o).fSecond);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fFirst, fSecond);
	}

	@Override
	public String toString() {
		return "(" + fFirst + ", " + fSecond + ")";
	}
}
