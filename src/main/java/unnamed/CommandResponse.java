/*
 * Holds the outcome of one reader command: the command code, a success flag, and whichever
 * payloads apply, as string, integer, tag, antenna or select-filter data. Setters and getters
 * store and return the references they are given, so arrays are shared with the caller rather than
 * copied. toString prints the code and flag, then only the payloads that are non-null.
 */
package unnamed;

import java.util.Arrays;

public class CommandResponse
{
  /**
   * The full int is kept and returned, but toString shows only its low 8 bits.
   */
  private int command;
  private SelectFilter selectFilter;
  private boolean success;
  private int[] integerArrayData;
  private AntennaConfig[] antennaConfigurations;
  private TagData[] tagDtoArray;
  private String[] stringArrayData;
  
  public void setCommand(int command)
  {
    this.command = command;
  }
  
  public void setSelectFilter(SelectFilter selectFilterDTO)
  {
    this.selectFilter = selectFilterDTO;
  }
  
  public void setSuccess(boolean success)
  {
    this.success = success;
  }
  
  public void setIntegerArrayData(int[] integerArrayData)
  {
    this.integerArrayData = integerArrayData;
  }
  
  public void setAntennaConfigurations(AntennaConfig[] antennaConfigurations)
  {
    this.antennaConfigurations = antennaConfigurations;
  }
  
  public void setTagDtoArray(TagData[] tagDTOArray)
  {
    this.tagDtoArray = tagDTOArray;
  }
  
  public void setStringArrayData(String[] stringArrayData)
  {
    this.stringArrayData = stringArrayData;
  }
  
  public TagData[] getTagDtoArray()
  {
    return this.tagDtoArray;
  }
  
  public int getCommand()
  {
    return this.command;
  }
  
  public String[] getStringArrayData()
  {
    return this.stringArrayData;
  }
  
  public int[] getIntegerArrayData()
  {
    return this.integerArrayData;
  }
  
  public boolean isSuccess()
  {
    return this.success;
  }
  
  public SelectFilter getSelectFilter()
  {
    return this.selectFilter;
  }
  
  public AntennaConfig[] getAntennaConfigurations()
  {
    return this.antennaConfigurations;
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // Masking with 0xFF and formatting with %02X gives two uppercase hex digits: command 0x1A5
    // prints as "Command=0xA5", and 7 prints as "Command=0x07".
    buffer.append("Command=0x").append(String.format("%02X", new Object[] { Integer.valueOf(this.command & 0xFF) }));
    buffer.append(", success=").append(this.success);
    // A null payload is skipped, so a response with no data prints only the command and success;
    // an empty array still prints as "[]".
    if (this.stringArrayData != null) {
      buffer.append(", resultStringArrayData=").append(Arrays.toString(this.stringArrayData));
    }
    if (this.integerArrayData != null) {
      buffer.append(", resultIntegerArrayData=").append(Arrays.toString(this.integerArrayData));
    }
    if (this.tagDtoArray != null) {
      // Arrays.toString calls each element's toString, so each tag appears in the format
      // TagData.toString builds.
      buffer.append(", tagDTOArray=").append(Arrays.toString(this.tagDtoArray));
    }
    if (this.selectFilter != null) {
      buffer.append(", selectFilterDTO=").append(this.selectFilter.toString());
    }
    if (this.antennaConfigurations != null) {
      buffer.append(", antennaConfigurations=").append(Arrays.toString(this.antennaConfigurations));
    }
    return buffer.toString();
  }
}
