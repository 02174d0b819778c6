public class PlayerStats {
	/**
	 * [0] now, [1] maximum; a level-up raises [1], from 100 to 120 at level 2.
	 */
	public int[] hp = { 100, 100 };

	/**
	 * [0] now, [1] maximum.
	 */
	public int[] magic = { 50, 50 };

	/** [0] now, [1] needed for the next level. */
	public int[] exp = { 0, 100 };

	/** [0] owned, [1] the price being paid. */
	public int[] gold = { 0, 0 };

	/** [1] the attack power. */
	public int[] attack = { 0, 0 };

	public int[] charLevel = { 1 };

	public int weaponLevel;

	/** Grade of the equipped weapon. */
	public int weaponGrade;

	/** The equipped weapon. */
	public int attackIndex;

	/** The player on screen, in drawFrame's axes: x from the left, y upward from 0. */
	public int posX;

	public int posY;
}
