/*
 * Holds the settings of a select filter (invert flag, bank, bit pointer, mask bit count and mask
 * string) and formats them for display. The constructors store these values without checking them.
 */
package unnamed;

public class SelectFilter
{
  private boolean invertSelection;
  private int bankId;
  private int bitPointer;
  private int maskBitCount;
  private String mask;
  
  /**
   * toString on this default gives "Select Filter [Invert selection =false, Bank id =1, Bit
   * pointer =0, Mask bit count =0, Mask =00]".
   */
  public SelectFilter()
  {
    this(false, 1, 0, 0, "00");
  }
  
  public SelectFilter(boolean invertSelection, int bankId, int bitPointer, int maskBitCount, String mask)
  {
    this.invertSelection = invertSelection;
    this.bankId = bankId;
    this.bitPointer = bitPointer;
    this.maskBitCount = maskBitCount;
    // A null mask is accepted here and prints as "Mask =null".
    this.mask = mask;
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Select Filter [");
    buffer.append("Invert selection =");
    buffer.append(this.invertSelection);
    buffer.append(", Bank id =");
    buffer.append(this.bankId);
    buffer.append(", Bit pointer =");
    buffer.append(this.bitPointer);
    buffer.append(", Mask bit count =");
    buffer.append(this.maskBitCount);
    buffer.append(", Mask =");
    buffer.append(this.mask);
    buffer.append("]");
    return buffer.toString();
  }
}
