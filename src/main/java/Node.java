/**
 * Entity with an on/off flag and a {current, max} health bar.
 */
public class Node extends Entity {
	public boolean active = true;

	/** {hp, max}. */
	public int[] bar = { 1, 1 };
}
