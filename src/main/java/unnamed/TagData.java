/*
 * Carries one tag read: type, EPC, RSSI and optional memory-bank strings, all filled through
 * setters. toString always prints the EPC and type, adds RSSI only when it is negative, and adds
 * each bank string only when it is non-null.
 */
package unnamed;

public class TagData
{
  private String type;
  private String epc;
  /**
   * Defaults to 0, which toString treats as absent. Only negative values print, so -62 gives ",
   * RSSI=-62", while 0 or any positive value is omitted.
   */
  private int rssi;
  private String reservedBankData;
  private String epcBankData;
  private String tidData;
  private String userMemoryData;
  
  public String getEpc()
  {
    return this.epc;
  }
  
  public void setRssi(int rssi)
  {
    this.rssi = rssi;
  }
  
  public void setTidData(String tidData)
  {
    this.tidData = tidData;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public void setReservedBankData(String reservedBankData)
  {
    this.reservedBankData = reservedBankData;
  }
  
  public void setUserMemoryData(String userMemoryData)
  {
    this.userMemoryData = userMemoryData;
  }
  
  public void setEpcBankData(String epcBankData)
  {
    this.epcBankData = epcBankData;
  }
  
  public void setEpc(String epc)
  {
    this.epc = epc;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The EPC and type are appended unconditionally, so an unset one prints as "null".
    buffer.append("EPC=").append(this.epc);
    if (this.rssi < 0) {
      buffer.append(", RSSI=").append(this.rssi);
    }
    buffer.append(", type=").append(this.type);
    if (this.reservedBankData != null) {
      buffer.append(", Reserved Bank Data=").append(this.reservedBankData);
    }
    if (this.epcBankData != null) {
      buffer.append(", EPC Bank Data=").append(this.epcBankData);
    }
    if (this.tidData != null) {
      buffer.append(", TID data =").append(this.tidData);
    }
    if (this.userMemoryData != null) {
      buffer.append(", User Memory Data=").append(this.userMemoryData);
    }
    return buffer.toString();
  }
}
