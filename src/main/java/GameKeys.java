/**
 * Key codes of the keypad screens. The soft keys are chosen so that each screen's keys match the
 * labels it draws: the actions that also answer '#' sit on the right-hand label.
 */
public final class GameKeys {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	// keypad digits 2, 8, 4, 6 and 5
	public static final int UP_ALT = 50, DOWN_ALT = 56, LEFT_ALT = 52, RIGHT_ALT = 54, FIRE_ALT = 53;
	// another maker's direction and select codes
	public static final int UP_ALT2 = 1, DOWN_ALT2 = 6, LEFT_ALT2 = 2, RIGHT_ALT2 = 5, FIRE_ALT2 = 20;
	// right and left soft keys, then another maker's right and left soft keys
	public static final int SOFT_LEFT = -7, SOFT_RIGHT = -6, SOFT_LEFT_ALT = -22, SOFT_RIGHT_ALT = -21;
	// the back label is drawn on the right
	public static final int backKey = -7, altBackKey = -22;
}
