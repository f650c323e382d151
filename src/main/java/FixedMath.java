/**
 * Fixed-point arithmetic on ints with 8 fraction bits, the same shift RaceCanvas uses.
 */
public final class FixedMath {
	private static final int SHIFT = 8;

	public static int toFixed(int value) {
		return value << SHIFT;
	}

	public static int fromFixed(int value) {
		return value >> SHIFT;
	}

	public static int fixedMul(int a, int b) {
		return (int) (((long) a * b) >> SHIFT);
	}

	public static int fixedDiv(int a, int b) {
		return (int) (((long) a << SHIFT) / b);
	}
}
