public class Entity {
	/** Sprite frames of this entity's sheet: parts {part, x, y, transform}. */
	public short[][][] frames;

	/**
	 * Selects animFrames[kind]; animate wraps frameIndex over that animation's frames.
	 */
	public int kind;

	public int frameIndex;

	/** [0] the current animation. */
	public byte[] animations = new byte[1];

	public int posX;

	public int posY;

	/** 1 faces right, 2 mirrors to face left. */
	public byte facing = 1;
}
