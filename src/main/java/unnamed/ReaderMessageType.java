/*
 * Message codes 1, 2 and 9, used as handler what values.
 */
package unnamed;

public enum ReaderMessageType
{
	HIGH_LEVEL_MESSAGE(1), STATUS_MESSAGE(2), DEVICE_DISCONNECTED(9);

	private int value;

	ReaderMessageType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
