/*
 * Stand-in for the maker's shaded copy of Guava's Joiner, which no registry serves. It hands on
 * to Guava's own com.google.common.base.Joiner (brought by cassandra-all) and holds only the
 * members that the recovery module calls.
 */
package site24x7.shaded.com.google.common.base;

public final class Joiner {

	private final com.google.common.base.Joiner joiner;

	private Joiner(com.google.common.base.Joiner joiner) {
		this.joiner = joiner;
	}

	public static Joiner on(String separator) {
		return new Joiner(com.google.common.base.Joiner.on(separator));
	}

	public Joiner skipNulls() {
		return new Joiner(joiner.skipNulls());
	}

	public String join(Object[] parts) {
		return joiner.join(parts);
	}

	public String join(Object first, Object second, Object... rest) {
		return joiner.join(first, second, rest);
	}
}
