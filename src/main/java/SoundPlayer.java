public class SoundPlayer {
	/** Volume bars 0..4 by channel; channel 1 is the music. */
	private static byte[] volumes = { 4, 2 };

	public static byte getVolume(byte channel) {
		return volumes[channel];
	}

	public static void setVolume(byte channel, int volume) {
		// Clamped, so 7 stores 4 and -1 stores 0.
		volumes[channel] = (byte) Math.max(0, Math.min(4, volume));
	}
}
